/*
 * Draws a square sky plot: a grey grid of crosshairs and two rings, then one marker per satellite
 * placed by azimuth and elevation, coloured by whether its PRN is highlighted and shaped by its
 * constellation. Every constructor calls initPaints, so both paints exist before any draw.
 * configure stores the satellite and highlight arrays and calls invalidate, which schedules onDraw
 * to read them.
 */
package lannolor.usbnmea.datahandlers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.common.math.util.PolarMath;

public class SkyplotView extends View {
    public final int highlightColor = Color.argb(255, 0, 255, 0);
    public final int normalColor = Color.argb(255, 255, 0, 0);
    public Paint gridPaint;
    public Paint satellitePaint;
    /**
     * May be null, which draws only the grid; null entries in the array are skipped.
     */
    public NmeaParser.Satellite[] satellites;
    /**
     * Must be non-null whenever satellites is non-null, because onDraw loops over it for every
     * satellite.
     */
    public Integer[] highlightedIds;

    public SkyplotView(Context context) {
        super(context);
        initPaints();
    }

    public SkyplotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public SkyplotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public final void initPaints() {
        gridPaint = new Paint();
        gridPaint.setARGB(255, 171, 171, 171);
        gridPaint.setStrokeWidth(1);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);

        // A single paint shared by all markers; onDraw resets its colour for each satellite before
        // drawing.
        satellitePaint = new Paint();
        satellitePaint.setStyle(Paint.Style.FILL);
        satellitePaint.setAntiAlias(true);
        satellitePaint.setStrokeWidth(1.5f);
    }

    /**
     * Both arrays are kept by reference, not copied, so later changes to them appear on the next
     * redraw.
     */
    public final void configure(NmeaParser.Satellite[] satellites, Integer[] highlightedIds) {
        this.satellites = satellites;
        this.highlightedIds = highlightedIds;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is forced to equal the measured width, so onDraw can use the width as the
        // diameter on both axes.
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float diameter = getWidth();
        float centerX = diameter / 2;
        float centerY = diameter / 2;

        // Draw grid
        canvas.drawLine(centerX, 0, centerX, diameter, gridPaint);
        canvas.drawLine(0, centerY, diameter, centerY, gridPaint);
        // Shrinking the outer radius by one pixel keeps the one-pixel stroke inside the view
        // bounds.
        canvas.drawCircle(centerX, centerY, diameter / 2 - 1, gridPaint);
        // The inner ring at a quarter of the diameter marks 45° elevation.
        canvas.drawCircle(centerX, centerY, diameter / 4, gridPaint);

        // Draw satellites
        if (satellites != null) {
            for (NmeaParser.Satellite satellite: satellites) {
                if (satellite == null) {
                    continue;
                }

                int elevation = satellite.elevation;
                int azimuth = satellite.azimuth;

                float halfWidth = getWidth() / 2.0f;

                // Azimuth 0 points up.
                double azimuthRadians = Math.toRadians(azimuth - 90);

                // Zenith lies at the centre, the horizon on the outer circle and 45° on the inner one.
                double distance = (90 - elevation) * (halfWidth / 90.0f);

                // With azimuth 90, azimuthRadians is 0, so x = 133.3 + 200 ≈ 333.3, placing an
                // east satellite right of centre. With azimuth 0, the cosine is 0, so x stays at
                // the centre.
                double x = Math.cos(azimuthRadians) * distance + halfWidth;
                double y = PolarMath.projectY(azimuthRadians, distance, halfWidth);

                // Truncating to int puts each marker on whole-pixel coordinates.
                int[] coordinates = new int[] { (int) x, (int) y };

                // The colour is reset here because the shared paint may still hold the highlight
                // colour from the previous satellite.
                satellitePaint.setColor(this.normalColor);

                // Highlighted satellites are drawn in green.
                for (Integer highlightId: this.highlightedIds) {
                    if (highlightId == satellite.prn) {
                        // Set the color.
                        satellitePaint.setColor(this.highlightColor);
                        break;
                    }
                }

                // The marker shape depends on the satellite type; unknown types get a cross.
                switch (satellite.constellation) {
                    case NmeaParser.Constellation.GPS:
                        canvas.drawCircle(coordinates[0], coordinates[1], 4, satellitePaint);
                        break;
                    case NmeaParser.Constellation.GLONASS:
                        // An 8×8 square is centred on the satellite position.
                        Rect rect = new Rect(coordinates[0] - 4, coordinates[1] - 4, coordinates[0] + 4, coordinates[1] + 4);
                        canvas.drawRect(rect, satellitePaint);
                        break;
                    case NmeaParser.Constellation.GALILEO:
                        Path diamondPath = new Path();
                        diamondPath.moveTo(coordinates[0]        , coordinates[1] - 4.5f);
                        diamondPath.lineTo(coordinates[0] + 4.5f , coordinates[1] );
                        diamondPath.lineTo(coordinates[0]        , coordinates[1] + 4.5f);
                        diamondPath.lineTo(coordinates[0] - 4.5f , coordinates[1]);
                        diamondPath.close();

                        canvas.drawPath(diamondPath, satellitePaint);
                        break;
                    case NmeaParser.Constellation.BEIDOU:
                        Path trianglePath = new Path();
                        // The triangle's points lie about 5.3 pixels from the centre, so it is
                        // roughly the same size as the other markers.
                        trianglePath.moveTo(coordinates[0]        , coordinates[1] - 5.3f);
                        trianglePath.lineTo(coordinates[0] + 4.6f , coordinates[1] + 2.7f);
                        trianglePath.lineTo(coordinates[0] - 4.6f , coordinates[1] + 2.7f);
                        trianglePath.close();
                        canvas.drawPath(trianglePath, satellitePaint);
                        break;
                    default:
                        // The two diagonal strokes use the stroke width of 1.5 set in initPaints.
                        canvas.drawLine(coordinates[0] - 3.5f, coordinates[1] - 3.5f,
                                coordinates[0] + 3.5f, coordinates[1] + 3.5f, satellitePaint);
                        canvas.drawLine(coordinates[0] - 3.5f, coordinates[1] + 3.5f,
                                coordinates[0] + 3.5f, coordinates[1] - 3.5f, satellitePaint);
                        break;
                }
            }
        }
    }
}

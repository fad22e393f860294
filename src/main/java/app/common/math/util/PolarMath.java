package app.common.math.util;

/**
 * Holds only static helpers, so the private constructor blocks instances.
 */
public final class PolarMath {
    private PolarMath() {
    }

    /**
     * The y of the point at angle (radians) and distance from an origin at offset.
     */
    public static double projectY(double angle, double distance, double offset) {
        return Math.sin(angle) * distance + offset;
    }
}

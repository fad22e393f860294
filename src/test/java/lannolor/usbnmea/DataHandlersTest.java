/*
 * Drives the app through UsbHost to check each data handler end to end: the logger writing
 * received bytes to a file, the mock location handler feeding the location service, the skyplot
 * drawing satellites, and the empty handler ignoring everything. Most tests inject bytes with
 * receive, so they need no device; the detach test adds a real detach and attach cycle. Each test
 * gets a fresh host and a temporary document that already holds "old,", so a passing test shows
 * that the logger appends rather than overwrites.
 */
package lannolor.usbnmea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lannolor.usbnmea.datahandlers.EmptyHandler;
import lannolor.usbnmea.datahandlers.Logger;
import lannolor.usbnmea.datahandlers.LoggerFragment;
import lannolor.usbnmea.datahandlers.MockLocation;
import lannolor.usbnmea.datahandlers.Skyplot;
import lannolor.usbnmea.datahandlers.SkyplotView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataHandlersTest {
    /**
     * One fix as three sentences sharing the time 123519.00, so the parser treats them as one
     * batch: GGA gives position and altitude, RMC speed, course and date, and ZDA the date again.
     * The expected time is 12h35m19s, 45319000 ms after midnight of that date.
     */
    static final String FIX = UsbHost.nmea("GPGGA,123519.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,")
            + UsbHost.nmea("GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W")
            + UsbHost.nmea(String.format(NmeaParserTest.ZDA, "123519.00"));

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private UsbHost host;
    private File document;

    @Before
    public void setUp() throws Exception {
        host = new UsbHost();
        document = folder.newFile();
        // The prefix lets a test tell appended output from a rewritten file: logging "$GPGGA,1"
        // must leave "old,$GPGGA,1".
        Files.write(document.toPath(), "old,".getBytes());
    }

    /** Launches with Logger as the saved choice and starts USB. */
    private Logger startWithLogger() {
        // activity.getPreferences stores under the activity's local class name, so writing to
        // "MainActivity" sets the choice the launched activity reads back; commit writes it before
        // the launch.
        host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("dataHandler", "File logger").commit();
        host.launch();
        host.startUsb();
        // The service builds its handler from the saved choice, so this cast fails if the
        // preference was not honoured.
        return (Logger) host.service.dataHandler;
    }

    private void receive(String data) {
        // Lets a test inject data without a device attached; emptyHandlerIgnoresDataAndIntents
        // expects these bytes to end up in lastData.
        host.service.dataListener.a(data.getBytes());
    }

    private String written() throws Exception {
        return new String(Files.readAllBytes(document.toPath()));
    }

    private Intent loggerIntent(String action, File output) {
        // The action suffix picks start_logging or stop_logging, and outputFileUri names the
        // target as a file URI.
        return new Intent("exampledev.usbnmea.datahandlers.logger." + action)
                .putExtra("outputFileUri", Uri.fromFile(output));
    }

    @Test
    public void chosenHandlerIsSavedSetAndShown() {
        host.launch();
        host.startUsb();
        // The handler spinner stays locked until this box is ticked.
        host.click(R.id.chkDataHandlerChangingEnabled);
        assertTrue(host.activity.findViewById(R.id.spnDataHandler).isEnabled());

        // One selection must do three things: save the label, switch the service's handler class
        // and swap in the matching settings fragment.
        host.select(R.id.spnDataHandler, "File logger");
        assertEquals("File logger", host.activity.getPreferences(Context.MODE_PRIVATE).getString("dataHandler", null));
        assertEquals(Logger.class, host.service.getDataHandlerClass());
        assertTrue(host.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_datahandler_settings)
                instanceof LoggerFragment);
        // The swapped-in settings show the handler's state at once
        File output = new File(host.text(R.id.tvOutputDynamic));
        assertEquals(host.activity.getExternalFilesDir(null), output.getParentFile());
        // The default name is log_ followed by year, month, day, hour, minute and second joined by
        // underscores, then .nmea.
        assertTrue(output.getName(), output.getName().matches("log_\\d{4}(_\\d{2}){5}\\.nmea"));
        assertEquals("Not logging", host.text(R.id.tvLogStatusDynamic));
        assertTrue(host.activity.findViewById(R.id.btnChangeOutput).isEnabled());
        assertTrue(host.activity.findViewById(R.id.btnStartLogging).isEnabled());
        assertFalse(host.activity.findViewById(R.id.btnStopLogging).isEnabled());
        // idle lets the queued status update reach the fragment before its text is read.
        host.click(R.id.btnStartLogging);
        UsbHost.idle();
        assertEquals("Logging", host.text(R.id.tvLogStatusDynamic));
        assertTrue(output.exists());

        // A second host launches a new activity against the same saved preferences, so the spinner
        // and the service must restore the logger by themselves.
        UsbHost fresh = new UsbHost();
        MainActivity relaunched = fresh.launch();
        assertEquals("File logger", ((Spinner) relaunched.findViewById(R.id.spnDataHandler)).getSelectedItem());
        assertEquals(Logger.class, fresh.service.getDataHandlerClass());

        // Without a service the logger's buttons are all disabled
        host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("usbConnectionEnabled", false).commit();
        MainActivity unbound = new UsbHost().launch();
        assertFalse(unbound.findViewById(R.id.btnChangeOutput).isEnabled());
        assertFalse(unbound.findViewById(R.id.btnStartLogging).isEnabled());
        assertFalse(unbound.findViewById(R.id.btnStopLogging).isEnabled());

        // A detached fragment takes a status that has no output yet
        new LoggerFragment().onDeviceStateChanged(UsbConnection.DeviceState.Connected, new Logger.Status());
    }

    @Test
    public void loggerFragmentChoosesOutputAndLogsReceivedBytes() throws Exception {
        // The name takes the clock during startup, so stamps taken before and after bracket it;
        // either second is accepted when startup crosses a second boundary.
        SimpleDateFormat seconds = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String before = seconds.format(new Date());
        Logger logger = startWithLogger();
        String after = seconds.format(new Date());
        File output = new File(host.text(R.id.tvOutputDynamic));
        assertEquals(host.activity.getExternalFilesDir(null), output.getParentFile());
        assertTrue(output.getName(), Arrays.asList("log_" + before + ".nmea", "log_" + after + ".nmea").contains(output.getName()));

        host.click(R.id.btnChangeOutput);
        // The output button opens the create-document picker; feeding its result back points the
        // logger at the temporary document.
        Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals(document.getPath(), host.text(R.id.tvOutputDynamic));

        // Sent to the background twice, the fragment still hears the handler's status
        host.controller.pause().stop().restart().start().resume().pause().stop().restart().start().resume();
        host.click(R.id.btnStartLogging);
        UsbHost.idle();
        assertEquals("Logging", host.text(R.id.tvLogStatusDynamic));
        // While logging, the output can't be changed and only the stop button is enabled.
        assertFalse(host.activity.findViewById(R.id.btnStartLogging).isEnabled());
        assertFalse(host.activity.findViewById(R.id.btnChangeOutput).isEnabled());
        assertTrue(host.activity.findViewById(R.id.btnStopLogging).isEnabled());
        receive("$GPGGA,1");

        host.click(R.id.btnStopLogging);
        UsbHost.idle();
        // Data arriving after the stop must not reach the file, as the final contents show.
        receive("dropped");
        assertEquals("Not logging", host.text(R.id.tvLogStatusDynamic));
        assertTrue(host.activity.findViewById(R.id.btnStartLogging).isEnabled());
        // logging is read straight from the handler to confirm the service side, not only the
        // fragment's text.
        assertFalse(logger.logging);
        assertEquals("old,$GPGGA,1", written());
    }

    @Test
    public void loggerClosesOnDetachAndReopensOnAttach() throws Exception {
        UsbDevice device = UsbHost.cdcDevice();
        // Permission is granted up front and a chunk is queued before the logger starts, so the
        // connection is live when logging begins.
        host.attach(device, true);
        host.send(UsbHost.chunk('a'));
        Logger logger = startWithLogger();
        // Logging starts through the service intent rather than the fragment's button.
        host.service.onStartCommand(loggerIntent("start_logging", document), 0, 2);
        receive("x,");
        // Kept to show that the reattach opens a new stream rather than reusing this one.
        OutputStream first = logger.outputStream;

        // On detach the logger is expected to close its file, so "lost" is dropped and LogError
        // follows the UsbDisconnected message.
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
        receive("lost");
        UsbHost.idle();
        assertTrue(host.shownMessages().endsWith("UsbDisconnected\nLogError\n"));

        // A chunk starting with 'A' is queued so that the first read after reattaching can be
        // recognised.
        host.send(UsbHost.chunk('A'));
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
        // The first read after the attach races the resume; wait until the worker has handed it on
        UsbHost.waitFor(() -> host.service.lastData[0] == 'A' && host.service.driver.d.getState() == Thread.State.WAITING);
        // Sent after the reopen, so it must land at the end of the same file, after the data
        // written before the detach.
        receive(",y");

        assertNotSame(first, logger.outputStream);
        String written = written();
        // Only the two ends and the absence of "lost" are checked, since chunks read from the
        // device may also be logged in between.
        assertTrue(written.startsWith("old,x,") && written.endsWith(",y") && !written.contains("lost"));
    }

    @Test
    public void loggerFollowsServiceIntentsAndReportsUnopenableOutput() throws Exception {
        Logger logger = startWithLogger();
        // Stopping before any start changes nothing
        host.service.onStartCommand(loggerIntent("stop_logging", document), 0, 1);
        host.service.onStartCommand(loggerIntent("start_logging", document), 0, 2);
        receive("a");
        // Each intent carries a rising startId, as successive service starts would.
        host.service.onStartCommand(loggerIntent("stop_logging", document), 0, 3);
        receive("b");
        // Only "a", sent between start and stop, follows the old contents; the stop before any
        // start left the file untouched.
        assertEquals("old,a", written());

        // The parent folder does not exist, so opening fails; the logger must report LogError,
        // stay off and let the fragment show Not logging.
        host.service.onStartCommand(loggerIntent("start_logging", new File(folder.getRoot(), "no/such.nmea")), 0, 4);
        UsbHost.idle();
        assertFalse(logger.logging);
        assertTrue(host.shownMessages().endsWith("LogError\n"));
        assertEquals("Not logging", host.text(R.id.tvLogStatusDynamic));
    }

    @Test
    public void mockLocationSetsFixesOnGpsTestProvider() {
        // Each entry holds a method name and its first two arguments, or nulls for a call without
        // arguments.
        List<Object[]> calls = new ArrayList<>();
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // Replaces the LocationManager's service with a proxy, so every platform call the handler
        // makes is captured in order; boolean methods answer false and all others null.
        ReflectionHelpers.setField(locationManager, "mService", Proxy.newProxyInstance(
                ILocationManager.class.getClassLoader(), new Class<?>[] {ILocationManager.class},
                (proxy, method, args) -> {
                    calls.add(new Object[] {method.getName(), args == null ? null : args[0], args == null ? null : args[1]});
                    return method.getReturnType() == boolean.class ? false : null;
                }));

        // Installing the handler alone must add and enable the gps test provider, before any data
        // arrives.
        host.service.setDataHandler(MockLocation.class);
        assertEquals(Arrays.asList("addTestProvider gps", "setTestProviderEnabled gps true"), names(calls));

        receive(FIX);
        // The batch is emitted only once the parser flushes it, which idleForFlush waits for.
        UsbHost.idleForFlush();
        // The third call carries the fix; its second argument is the Location given to the
        // provider.
        Location location = (Location) calls.get(2)[2];
        assertEquals("setTestProviderLocation gps", names(calls).get(2).substring(0, 27));
        // 4807.038 means 48 degrees 7.038 minutes, 48 + 7.038/60 = 48.1173; 01131.000 gives 11 +
        // 31/60 = 11.516667.
        assertEquals(48.1173, location.getLatitude(), 1e-6);
        assertEquals(11.516667, location.getLongitude(), 1e-6);
        // The GGA altitude 545.4 plus the geoid separation 46.9 gives 592.3.
        assertEquals(592.3, location.getAltitude(), 1e-6);
        assertEquals(4.23f, location.getAccuracy(), 1e-4f);
        // 22.4 knots times 0.514444 m/s per knot gives 11.5235; the bearing is the RMC course
        // 84.4.
        assertEquals(11.523546f, location.getSpeed(), 1e-4f);
        assertEquals(84.4f, location.getBearing(), 1e-4f);
        // The date of the batch plus 12:35:19 as 45319000 ms.
        assertEquals(NmeaParserTest.MARCH_23_1994 + 45319000L, location.getTime());

        receive(UsbHost.nmea("GPGGA,123520.00,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"));
        UsbHost.idleForFlush();
        // A lone GGA with a new time is expected to add no fourth call.
        assertEquals(3, calls.size());

        // Stopping USB must disable the test provider and then remove it, in that order.
        host.service.onStartCommand(new Intent("lannolor.usbnmea.usb.request.stop_usb"), 0, 2);
        assertEquals(Arrays.asList("setTestProviderEnabled gps false", "removeTestProvider gps"),
                names(calls).subList(3, 5));
    }

    /**
     * Renders each call as "method provider" and appends the second argument only when it is a
     * Boolean, so setTestProviderEnabled reads "... gps true" while the Location of
     * setTestProviderLocation is left out.
     */
    private static List<String> names(List<Object[]> calls) {
        List<String> names = new ArrayList<>();
        for (Object[] call : calls) {
            names.add(call[0] + " " + call[1] + (call[2] instanceof Boolean ? " " + call[2] : ""));
        }
        return names;
    }

    @Test
    public void skyplotDrawsSatellitesOfGsaAndGsv() throws Exception {
        host.launch();
        host.startUsb();
        // Unlocks the spinner before choosing Skyplot.
        host.click(R.id.chkDataHandlerChangingEnabled);
        host.select(R.id.spnDataHandler, "Skyplot");

        List<String> ages = new ArrayList<>();
        ((TextView) host.activity.findViewById(R.id.tvSkyplotAgeDynamic)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                ages.add(s.toString());
            }
        });
        // The GSA lists only satellite 02 as used; the GSV gives 01 at elevation 0 and azimuth
        // 180, and 02 at elevation 45 and azimuth 90.
        receive(UsbHost.nmea(NmeaParserTest.gsa("GP", "02")) + UsbHost.nmea("GPGSV,1,1,02,01,00,180,40,02,45,090,35"));
        UsbHost.idleForFlush();
        SkyplotView view = host.activity.findViewById(R.id.skyplotView);
        assertArrayEquals(new Integer[] {2}, view.highlightedIds);
        assertEquals(2, view.satellites.length);
        assertEquals("0", ages.get(0));

        // The horizon lies on the outer circle, 45 degrees on the inner one
        List<String> drawn = new ArrayList<>();
        // A 200 by 200 layout puts the centre at 100,100.
        view.layout(0, 0, 200, 200);
        // The Canvas subclass records each circle's centre, radius and colour instead of drawing
        // it.
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                drawn.add(String.format(Locale.ROOT, "%.0f,%.0f,%.0f %08X", x, y, radius, paint.getColor()));
            }
        });
        // The distance from the centre grows with 90 minus the elevation: 01 at elevation 0 lies
        // 100 below for azimuth 180, and 02 at 45 lies 50 to the right for azimuth 90. Only 02,
        // which is in the GSA list, takes the second colour.
        assertEquals(Arrays.asList("100,100,99 FFABABAB", "100,100,50 FFABABAB",
                "100,200,4 FFFF0000", "150,100,4 FF00FF00"), drawn);

        // After 20 ms the next update must show a positive age.
        Thread.sleep(20);
        UsbHost.idleForFlush();
        assertTrue(Long.parseLong(host.text(R.id.tvSkyplotAgeDynamic)) > 0);

        // The replaced settings stop listening
        host.select(R.id.spnDataHandler, "Empty");
        // No receiver may remain for the skyplot's data broadcast once its fragment is replaced.
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent(Skyplot.REPLIES.RECEIVED_DATA)).isEmpty());
    }

    @Test
    public void emptyHandlerIgnoresDataAndIntents() {
        // Set directly on the service, with no activity launched.
        host.service.setDataHandler(EmptyHandler.class);
        receive("$GPGGA,1\r\n");
        host.service.onStartCommand(new Intent("any.action"), 0, 1);
        // The service still keeps the last bytes itself; only the handler must not react.
        assertArrayEquals("$GPGGA,1\r\n".getBytes(), host.service.lastData);
        assertTrue(host.service.messages.isEmpty());
        // The handler must produce neither an error message nor any broadcast.
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
    }
}

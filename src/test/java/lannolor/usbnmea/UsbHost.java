package lannolor.usbnmea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in the tests: the screen, devices, the service that MainActivity binds, and the
 * bytes a device sends.
 */
final class UsbHost {
    /**
     * Equals the read length of the stub driver in i, so one chunk fills exactly one read buffer.
     */
    static final int CHUNK = 16384;

    final Application app = RuntimeEnvironment.getApplication();
    final UsbConnection service = Robolectric.buildService(UsbConnection.class).create().get();

    ActivityController<MainActivity> controller;
    MainActivity activity;

    UsbHost() {
        // MainActivity's bindService gets this binder, so the activity and the tests drive the
        // same service object; this has to happen before launch().
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UsbConnection.class), service.onBind(new Intent()));
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The message list on the screen, without timestamps. */
    String shownMessages() {
        // Drops every "(digits) " prefix, so "(1234) GGA" becomes "GGA".
        return text(R.id.tvMessagesDynamic).replaceAll("\\(\\d+\\) ", "");
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
    }

    void startUsb() {
        click(R.id.btnStartUsb);
        handOnStartedIntent();
    }

    void select(int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int n = 0; n < spinner.getCount(); n++) {
            // There is no break, so with duplicate items the last match is selected; with no match
            // the selection stays as it was.
            if (spinner.getItemAtPosition(n).equals(item)) spinner.setSelection(n);
        }
        // The selection listener runs on the main looper, so it only runs here.
        idle();
    }

    void broadcast(Intent intent, UsbDevice device) {
        app.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** A device with one interface of the given class, holding a bulk IN and a bulk OUT endpoint. */
    static UsbDevice device(String name, int vendorId, int productId, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        // 0x81 has the direction bit set and is endpoint 1 IN; 0x02 is endpoint 2 OUT; both carry
        // 64-byte packets.
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "receiver", "1.0",
                new UsbConfiguration[] {configuration}, "serial", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
    }

    static UsbDevice cdcDevice() {
        // The CDC data interface class is what makes i.a, and so i.b, accept this device.
        return device("/dev/bus/usb/001/002", 0x1546, 0x01A8, UsbConstants.USB_CLASS_CDC_DATA);
    }

    static UsbDevice unsupportedDevice() {
        // It has a vendor-specific class and an id pair in none of the lists, so i.b rejects it.
        return device("/dev/bus/usb/001/003", 0x1234, 0x5678, UsbConstants.USB_CLASS_VENDOR_SPEC);
    }

    void attach(UsbDevice device, boolean permission) {
        // With permission false the device is listed, but the app may not open it.
        shadowOf(service.usbManager).addOrUpdateUsbDevice(device, permission);
    }

    /** Hands the intent that the activity started to the service, as the system does. */
    void handOnStartedIntent() {
        Intent intent;
        // If no intent has an action, the queue runs out and getAction throws
        // NullPointerException.
        do { // the host lists the intents of bindService among them
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getAction() == null);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Sends the chunk from the next device connection that the service opens, on a thread of its
     * own: the first read blocks until its bytes arrive.
     */
    Thread send(byte[] chunk) {
        // Taken now, so only a connection opened after this call gets the bytes. Call send before
        // the step that opens the connection.
        UsbDeviceConnection previous = service.deviceConnection;
        Thread sender = new Thread(() -> {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                UsbDeviceConnection connection = service.deviceConnection;
                if (connection != null && connection != previous) {
                    try {
                        // This is retried every 5 ms until a read is queued. After 10 seconds the
                        // thread ends without sending.
                        shadowOf(connection).writeIncomingData(chunk);
                        return;
                    } catch (IllegalStateException notOpenYet) {
                        // the read request is not set up yet
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A sender that is still waiting does not keep the test JVM alive.
        sender.setDaemon(true);
        sender.start();
        return sender;
    }

    static byte[] chunk(char first) {
        byte[] chunk = new byte[CHUNK];
        // With 'a', the bytes run "ab…z" over and over: 630 full alphabets plus "abcd".
        for (int n = 0; n < CHUNK; n++) chunk[n] = (byte) (first + n % 26);
        return chunk;
    }

    /** An NMEA sentence with its checksum and line end. */
    static String nmea(String body) {
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        // The checksum is the XOR of the characters between '$' and '*'. For example, body "A"
        // gives "$A*41\r\n".
        return String.format("$%s*%02X\r\n", body, checksum);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails after 10 seconds. A condition that is already true passes without sleeping.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void idle() {
        // This runs only the tasks that are due now. Delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets NmeaParser's batch flush, 100 ms after the last sentence. */
    static void idleForFlush() {
        // Advances the paused clock by 150 ms, so the flush due at 100 ms runs with 50 ms to
        // spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }
}

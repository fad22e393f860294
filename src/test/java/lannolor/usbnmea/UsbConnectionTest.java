/*
 * Checks the USB service with a recording handler: starting with no device, an unsupported one or
 * one still awaiting permission, connecting at a chosen baud rate, pausing and resuming on detach
 * and attach, stopping, changing the rate and saving the message log. The Recorder gets a label
 * and is set on the service before the activity launches, so the screen can show it. connect
 * queues a chunk on a fake device and waits until the handler receives it, because the data
 * arrives asynchronously.
 */
package lannolor.usbnmea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.widget.CheckBox;

import core.handlers.DataHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectionTest {
    /** A data handler that records what the service does with it. */
    public static class Recorder extends DataHandler {
        public final List<String> calls = new ArrayList<>();
        /**
         * volatile because it is written outside the test thread, which polls it in waitFor.
         */
        public volatile byte[] data;

        @Override
        public void onData(byte[] data) {
            this.data = data;
        }

        @Override
        public void handleIntent(Intent intent) {
        }

        @Override
        public void pause() {
            calls.add("pause");
        }

        @Override
        public void resume() {
            calls.add("resume");
        }

        @Override
        public void stop() {
            calls.add("stop");
        }
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private UsbHost host;
    private MainActivity activity;

    @Before
    public void launch() {
        // The recorder gets a label so that the screen can show it
        MainActivity.handlerLabelIds.put(Recorder.class, android.R.string.ok);
        host = new UsbHost();
        host.service.setDataHandler(Recorder.class);
        activity = host.launch();
    }

    @After
    public void forgetRecorder() {
        // handlerLabelIds is static, so the entry is removed to keep Recorder out of other tests.
        MainActivity.handlerLabelIds.remove(Recorder.class);
    }

    private Recorder recorder() {
        return (Recorder) host.service.dataHandler;
    }

    private String status() {
        return host.text(R.id.tvUsbStatusDynamic);
    }

    /** Starts USB with a connected CDC device that sends one chunk. */
    private UsbDevice connect() throws InterruptedException {
        UsbDevice device = UsbHost.cdcDevice();
        host.attach(device, true);
        // Queued before the start, so the first read after connecting returns it.
        host.send(UsbHost.chunk('a'));
        host.startUsb();
        // The data arrives asynchronously; once it has arrived, the connection is fully up.
        UsbHost.waitFor(() -> recorder().data != null);
        return device;
    }

    @Test
    public void startReportsMissingAndUnsupportedDevices() {
        host.startUsb();
        // With nothing attached the service reports that and still starts, waiting on a device.
        assertEquals("NoUsbDevicesConnected\nUsbStarted\n", host.shownMessages());
        assertEquals("waiting on device", status());

        host.click(R.id.btnStopUsb);
        // Hands the stop request on to the service before the next start.
        host.handOnStartedIntent();
        host.attach(UsbHost.unsupportedDevice(), true);
        host.startUsb();
        assertTrue(host.shownMessages().endsWith("UsbStopped\nNoSupportedUsbDevicesConnected\nUsbStarted\n"));
    }

    @Test
    public void startConnectsSupportedDeviceAtChosenRate() throws InterruptedException {
        // Chosen before connecting, so the driver is opened at 9600 from the start.
        host.select(R.id.spnBaudrate, "9600");
        connect();

        assertTrue(host.service.driver.g);
        // CDC line coding: 9600 is 0x2580, sent low byte first as 80 25 00 00, then 0 for one stop
        // bit, 0 for no parity and 8 data bits.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, host.service.driver.lineCoding);
        assertEquals("connected", status());
        assertTrue(activity.findViewById(R.id.btnTestBaud).isEnabled());
        assertTrue(activity.findViewById(R.id.btnStopUsb).isEnabled());
        assertFalse(activity.findViewById(R.id.btnStartUsb).isEnabled());
        // The handler and the service both get the queued chunk unchanged.
        assertArrayEquals(UsbHost.chunk('a'), recorder().data);
        assertArrayEquals(UsbHost.chunk('a'), host.service.lastData);
        assertEquals("UsbStarted\nUsbConnected\n", host.shownMessages());
    }

    @Test
    public void permissionAnswerConnectsOrReportsDenial() throws InterruptedException {
        UsbDevice device = UsbHost.cdcDevice();
        host.attach(device, false);
        host.startUsb();
        // Without permission the device is not opened.
        assertNull(host.service.driver);

        // The answer lacks EXTRA_PERMISSION_GRANTED, which reads as false, so it counts as a
        // denial.
        host.broadcast(new Intent("sampledev.usbnmea.usb.USB_PERMISSION"), device);
        assertTrue(host.shownMessages().endsWith("UsbPermissionDenied\n"));

        host.send(UsbHost.chunk('a'));
        host.broadcast(new Intent("sampledev.usbnmea.usb.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), device);
        UsbHost.waitFor(() -> recorder().data != null);
        assertTrue(host.shownMessages().endsWith("UsbConnected\n"));
        assertEquals("connected", status());
    }

    @Test
    public void detachPausesAndAttachResumes() throws InterruptedException {
        UsbDevice device = connect();

        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), device);
        assertFalse(host.service.driver.g);
        // Detaching pauses the handler exactly once; it is not stopped.
        assertEquals(Arrays.asList("pause"), recorder().calls);
        assertTrue(host.shownMessages().endsWith("UsbDisconnected\n"));
        assertEquals("waiting on device", status());

        // An unsupported device attaching leaves the session paused and only adds a message.
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), UsbHost.unsupportedDevice());
        assertTrue(host.shownMessages().endsWith("NewDeviceNotSupported\n"));

        host.send(UsbHost.chunk('A'));
        // Reattaching the same device resumes the handler and reads the new chunk.
        host.broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), device);
        UsbHost.waitFor(() -> recorder().data[0] == 'A');
        assertEquals(Arrays.asList("pause", "resume"), recorder().calls);
        assertTrue(host.shownMessages().endsWith("UsbConnected\n"));
        assertEquals("connected", status());
    }

    @Test
    public void stopClosesDeviceAndEndsTheSession() throws InterruptedException {
        connect();
        CheckBox checkBox = activity.findViewById(R.id.chkBaudrateChangingEnabled);
        checkBox.performClick();
        // Kept here because the service may no longer expose this handler after the stop.
        Recorder recorder = recorder();
        // A second start while connected keeps the device, so that the stop closes it
        host.service.onStartCommand(new Intent("lannolor.usbnmea.usb.request.start_usb"), 0, 2);

        host.click(R.id.btnStopUsb);
        host.handOnStartedIntent();

        assertFalse(host.service.driver.g);
        // Only stop is recorded, so the repeated start caused no pause or resume.
        assertEquals(Arrays.asList("stop"), recorder.calls);
        assertEquals(UsbConnection.UsbStatus.UsbStopped,
                ((UsbConnection.StatusMessage) host.service.messages.get(host.service.messages.size() - 1)).status);
        // The service stops itself, and the saved flag below keeps later launches from
        // reconnecting.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        assertEquals("not connected", status());
        assertTrue(activity.findViewById(R.id.btnStartUsb).isEnabled());
        assertFalse(activity.findViewById(R.id.btnStopUsb).isEnabled());
        assertFalse(activity.findViewById(R.id.btnTestBaud).isEnabled());
        assertFalse(checkBox.isEnabled());
        assertFalse(checkBox.isChecked());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("usbConnectionEnabled", true));

        Robolectric.setupActivity(MainActivity.class);
        // A new activity after the stop does not bind to the service, following the saved flag.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void newBaudRateIsSavedAndGivenToTheDriver() throws InterruptedException {
        connect();
        // Ticking the box unlocks the rate spinner.
        host.click(R.id.chkBaudrateChangingEnabled);
        assertTrue(activity.findViewById(R.id.spnBaudrate).isEnabled());

        host.select(R.id.spnBaudrate, "57600");
        assertEquals(57600, activity.getPreferences(Context.MODE_PRIVATE).getInt("baudrate", 0));
        // 57600 is 0xE100, so the rate bytes read 00 E1 00 00 low byte first; only these four are
        // compared.
        assertArrayEquals(new byte[] {0x00, (byte) 0xE1, 0, 0}, Arrays.copyOf(host.service.driver.lineCoding, 4));
    }

    @Test
    public void testBaudShowsTheFirst64Bytes() throws InterruptedException {
        connect();
        host.click(R.id.btnTestBaud);
        // Only the first 64 bytes of the longer chunk are shown.
        assertEquals("Test data: " + new String(UsbHost.chunk('a'), 0, 64), ShadowToast.getTextOfLatestToast());

        // A short chunk with nothing after it is shown once the wait ends
        host.service.dataListener.a("$GPGGA,1\r\n".getBytes());
        host.click(R.id.btnTestBaud);
        assertEquals("Test data: $GPGGA,1\r\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messagesAreClearedAndSaved() throws Exception {
        host.startUsb();
        // Taken after the start, so it holds the start messages that saving must reproduce.
        String shown = host.text(R.id.tvMessagesDynamic);

        activity.onSaveErrorClick(null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested name is errors_, the time to the second joined by underscores, a further
        // number, then .txt.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("errors_\\d{4}(_\\d\\d){5}_\\d+\\.txt"));
        File document = folder.newFile();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        // Saving writes exactly the text on screen.
        assertEquals(shown, new String(Files.readAllBytes(document.toPath())));
        assertEquals("Messages saved", ShadowToast.getTextOfLatestToast());

        File unwritable = new File(folder.getRoot(), "missing/errors.txt");
        // A path inside a missing folder can't be opened, so saving reports failure.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unwritable)));
        assertEquals("Saving the messages failed", ShadowToast.getTextOfLatestToast());

        activity.onClearErrorClick(null);
        // Clearing empties both the service's list and the shown text.
        assertTrue(host.service.messages.isEmpty());
        assertEquals("", host.text(R.id.tvMessagesDynamic));
    }
}

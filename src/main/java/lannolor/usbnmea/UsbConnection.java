package lannolor.usbnmea;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import c.b.b.p;

import core.handlers.DataHandler;
import core.handlers.DataHandlerCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class UsbConnection extends Service {
    public UsbManager usbManager;
    public UsbDeviceConnection deviceConnection;
    public c.b.b.i driver;

    public final ArrayList<Message> messages = new ArrayList<>();

    public static abstract class Message implements Serializable {
        public final long timestamp;

        public Message() {
            // Wall-clock milliseconds at construction, so messages keep their creation order even
            // if broadcasts arrive late.
            this.timestamp = Calendar.getInstance().getTimeInMillis();
        }
    }

    public static class StatusMessage extends Message {
        public final UsbStatus status;

        public StatusMessage(final UsbStatus status) {
            super();
            this.status = status;
        }
    }

    public static class ErrorMessage extends Message {
        public final ErrorCode error;
        public final DataHandler.ErrorType dataError;

        public ErrorMessage(final ErrorCode error) {
            super();
            this.error = error;
            this.dataError = null;
        }

        public ErrorMessage(final ErrorCode error, final DataHandler.ErrorType dataError) {
            super();
            this.error = error;
            this.dataError = dataError;
        }
    }

    public enum ErrorCode {
        LogError,
        DataHandlerNotSet,
        ActionNull,
        NoUsbDevicesConnected,
        NoSupportedUsbDevicesConnected,
        UsbPermissionDenied,
        UsbAlreadyAttached,
        NewDeviceNotSupported
    }

    public enum UsbStatus {
        UsbStarted,
        UsbStopped,
        UsbConnected,
        UsbDisconnected
    }

    public final void reportError(final ErrorCode code) {
        final ErrorMessage error = new ErrorMessage(code);
        Log.d("usbNmeaDebugging", "Handle error: " + error.error);
        // messages is only ever appended to in this class, so it keeps the full history of errors
        // and status changes for the service's lifetime.
        this.messages.add(error);
        // The error object travels in the broadcast as a Serializable extra, with its timestamp.
        // The same object is also kept in messages.
        this.sendBroadcast(new Intent("lannolor.usbnmea.usb.reply.error").putExtra("error", error));
    }

    /**
     * Sets-up and establishes connection with USB device.
     * @param newDevice USB device to attach.
     */
    public final void connectDevice(UsbDevice newDevice) {
        // A second supported device found during start_usb, or granted later, must not replace a
        // driver that is already attached.
        if (this.driver != null && this.driver.g) {
            this.reportError(ErrorCode.UsbAlreadyAttached);
            return;
        }

        this.deviceConnection = this.usbManager.openDevice(newDevice);

        // Pick the serial driver matching the device's vendor and product id.
        int vendorId = newDevice.getVendorId();
        int productId = newDevice.getProductId();
        c.b.b.i newDriver;
        if (c.b.a.c_2.a(newDevice)) {
            newDriver = new c.b.b.e_2(newDevice, this.deviceConnection, -1);
        } else if (a.a.a.a.a_2.a(c.b.a.b_2.a_5, vendorId, productId)) {
            newDriver = new c.b.b.d_2(newDevice, this.deviceConnection, -1);
        } else if (a.a.a.a.a_2.a(c.b.a.d_2.a_5, vendorId, productId)) {
            newDriver = new c.b.b.f_2(newDevice, this.deviceConnection, -1);
        } else if (a.a.a.a.a_2.a(c.b.a.a_2.a_5, vendorId, productId)) {
            newDriver = new c.b.b.c_2(newDevice, this.deviceConnection, -1);
        } else if (c.b.b.i.a(newDevice)) {
            newDriver = new c.b.b.b_2(newDevice, this.deviceConnection, -1);
        } else {
            newDriver = null;
        }
        this.driver = newDriver;

        // This call comes first, then the baud rate and the three fixed values below, in this
        // order. The baud rate comes from the last start_usb request, 115200 by default.
        this.driver.d();

        this.driver.setBaudRate(this.baudRate);
        this.driver.b(8);
        this.driver.d(1);
        this.driver.c(0);

        // Register the data listener and queue the first read request.
        c.b.b.i currentDriver = this.driver;
        if (currentDriver.f) {
            c.b.b.i.b_2 readWorker = currentDriver.d;
            if (readWorker != null) {
                readWorker.f = this.dataListener;
                // Hands the listener to the read worker before the first read is queued, so no
                // incoming data arrives without a listener. 16384 is the length passed with that
                // first queued read.
                readWorker.g.queue(currentDriver.c_4.c(), 16384);
            }
        }

        // Connected is set only after the driver and read worker are set up, and the detach and
        // stop paths rely on that.
        this.state = DeviceState.Connected;
    }

    /**
     * Define how serial data should be handled by the app.
     */
    public byte[] lastData = { 0 };
    /**
     * Called with each chunk of serial data. lastData starts as a one-byte array, so readers never
     * see null before the first read.
     */
    public final p dataListener = data -> {
        this.lastData = data;

        // With no handler set, data is still kept in lastData but goes nowhere else. The handler
        // is read once, as the main thread may replace it meanwhile.
        DataHandler handler = this.dataHandler;
        if (handler != null) {
            handler.onData(data);
        }
    };

    /**
     * Define how to handle errors when processing data.
     */
    public final DataHandlerCallback handlerCallback = new DataHandlerCallback() {
        @Override
        public void reportError(final DataHandler.ErrorType e, final Intent sourceIntent) {
            final ErrorMessage error = new ErrorMessage(ErrorCode.LogError, e);
            UsbConnection.this.messages.add(error);

            // The error is only recorded in the message list. The intent supplied by the handler
            // is broadcast unchanged, so the handler decides what listeners receive.
            UsbConnection.this.sendBroadcast(sourceIntent);
        }

        @Override
        public void reportStatusUpdate(final Intent statusIntent) {
            UsbConnection.this.sendBroadcast(statusIntent);
        }
    };

    /**
     * Previously specified baudrate parameter for newly attached cables.
     */
    public int baudRate = 115200;

    /**
     * Dispatched when device is detached or attached.
     */
    public final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) {
                return;
            }

            switch(action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Attaching devices is only allowed when specifically waiting for one.
                    if (UsbConnection.this.state != DeviceState.WaitingOnDevice) {
                        return;
                    }

                    // Fetch plugged-in device from intent.
                    UsbDevice newDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (newDevice == null) {
                        return;
                    }

                    // Ensure plugged in device is supported.
                    if (!c.b.b.i.b(newDevice)) {
                        UsbConnection.this.reportError(ErrorCode.NewDeviceNotSupported);
                        return;
                    }

                    // Request permission if unavailable.
                    if (!UsbConnection.this.usbManager.hasPermission(newDevice)) {
                        // Request code 0 with the same action gives every device the same
                        // permission broadcast. The connection then completes in
                        // permissionReceiver, which also resumes the handler and reports
                        // UsbConnected.
                        final PendingIntent permissionIntent = PendingIntent.getBroadcast(UsbConnection.this.getApplicationContext(), 0, new Intent("sampledev.usbnmea.usb.USB_PERMISSION"), 0);
                        UsbConnection.this.usbManager.requestPermission(newDevice, permissionIntent);
                        // Ends this attach without connecting; the grant result arrives later as a
                        // separate broadcast.
                        break;
                    }

                    // Connect device and ensure data handler is ready.
                    UsbConnection.this.connectDevice(newDevice);

                    // Resumes only when a pause happened on an earlier detach. A handler set after
                    // that detach was never paused and is left alone.
                    if (UsbConnection.this.handlerPaused) {
                        if (UsbConnection.this.dataHandler != null) {
                            UsbConnection.this.dataHandler.resume();
                            UsbConnection.this.handlerPaused = false;
                        }
                    }

                    UsbConnection.this.reportStatus(UsbStatus.UsbConnected);
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // Detaching devices is only handled when specifically connected.
                    if (UsbConnection.this.state != DeviceState.Connected) {
                        return;
                    }

                    // Retrieve detached device from intent.
                    UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (detachedDevice == null) {
                        return;
                    }

                    // Ensure the currently connected device is the one detached.
                    if (detachedDevice.getDeviceId() != UsbConnection.this.driver.a_5.getDeviceId()) {
                        return;
                    }

                    // Relinquish control from device, closing connection in the process.
                    UsbConnection.this.state = DeviceState.WaitingOnDevice;
                    if (UsbConnection.this.dataHandler != null) {
                        UsbConnection.this.dataHandler.pause();
                        // Set only when a handler exists, so a later attach resumes exactly the
                        // handler that was paused.
                        UsbConnection.this.handlerPaused = true;
                    }

                    UsbConnection.this.driver.a();
                    UsbConnection.this.deviceConnection.close();

                    UsbConnection.this.reportStatus(UsbStatus.UsbDisconnected);
                    break;
            }
        }
    };

    /**
     * Dispatched when user selects whether to allow device to connect.
     */
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("sampledev.usbnmea.usb.USB_PERMISSION")) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        UsbConnection.this.connectDevice(device);
                    } else {
                        return;
                    }

                    if (UsbConnection.this.handlerPaused) {
                        if (UsbConnection.this.dataHandler != null) {
                            UsbConnection.this.dataHandler.resume();
                            UsbConnection.this.handlerPaused = false;
                        }
                    }

                    UsbConnection.this.reportStatus(UsbStatus.UsbConnected);
                } else {
                    UsbConnection.this.reportError(ErrorCode.UsbPermissionDenied);
                }
            }
        }
    };

    public class LocalBinder extends Binder {
        public final UsbConnection connection = UsbConnection.this;
    }

    /**
     * Reports any changes to the UsbStatus enum
     * @param status the new status to report
     */
    public final void reportStatus(final UsbStatus status) {
        Log.d("usbNmeaDebugging", "Handle status change");
        final StatusMessage newStatus = new StatusMessage(status);
        this.messages.add(newStatus);
        // This broadcast carries no extra; receivers read the new status from the end of messages.
        this.sendBroadcast(new Intent("lannolor.usbnmea.usb.reply.status_change"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action == null) {
            this.reportError(ErrorCode.ActionNull);
        } else {
            Log.d("usbNmeaDebugging", "onStartCommand: " + action);

            switch (action) {
                case "lannolor.usbnmea.usb.request.start_usb":
                    // A device that is already connected stays so, and is closed on stop.
                    if (this.state != DeviceState.Connected) this.state = DeviceState.WaitingOnDevice;

                    // Set desired baudrate.
                    this.baudRate = intent.getIntExtra("baudrate", 115200);

                    // Get list of attached USB devices.
                    HashMap<String, UsbDevice> deviceMap = this.usbManager.getDeviceList();
                    if (deviceMap.isEmpty()) {
                        this.reportError(ErrorCode.NoUsbDevicesConnected);
                    } else {
                        // Loop through all USB devices, connecting any supported ones found.
                        boolean foundSupportedDevice = false;
                        // Every supported device is tried. Devices that need permission each get a
                        // request, and their grant results arrive separately.
                        for (Map.Entry<String, UsbDevice> entry : deviceMap.entrySet()) {
                            UsbDevice device = entry.getValue();
                            if (c.b.b.i.b(device)) {
                                foundSupportedDevice = true;

                                // Request permission to connect if not already obtained.
                                if (this.usbManager.hasPermission(device)) {
                                    this.connectDevice(device);
                                } else {
                                    final PendingIntent permissionIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, new Intent("sampledev.usbnmea.usb.USB_PERMISSION"), 0);
                                    this.usbManager.requestPermission(device, permissionIntent);
                                }
                            }
                        }

                        // If no supported devices were detected, alert
                        if (!foundSupportedDevice) {
                            this.reportError(ErrorCode.NoSupportedUsbDevicesConnected);
                        }
                    }

                    // Reported even after an error above; the session is now waiting for a device,
                    // or connected to one, which is reported next.
                    this.reportStatus(UsbStatus.UsbStarted);
                    if (this.state == DeviceState.Connected) this.reportStatus(UsbStatus.UsbConnected);
                    break;
                case "lannolor.usbnmea.usb.request.stop_usb":
                    // Close open connections
                    if (this.state == DeviceState.Connected) {
                        this.driver.a();
                        this.deviceConnection.close();
                    }

                    // Stop the data handler
                    if (this.dataHandler != null) {
                        this.dataHandler.stop();
                    }

                    this.state = DeviceState.Disconnected;
                    this.reportStatus(UsbStatus.UsbStopped);

                    // Kill USB service
                    this.stopSelf();
                    break;
                default:
                    // Any other action is handed to the current data handler, and is dropped if
                    // none is set.
                    if (this.dataHandler != null) {
                        this.dataHandler.handleIntent(intent);
                    }
                    break;
            }
        }

        // Asks the system to restart the service after its process is killed and hand the last
        // start intent back. A start_usb request is then replayed and device discovery runs again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("usbNmeaDebugging", "onBind");
        return new LocalBinder();
    }

    public UsbConnection() {
        super();
    }

    @Override
    public void onCreate() {
        Log.d("usbNmeaDebugging", "Creating UsbConnection");

        super.onCreate();

        // Get the android USB manager.
        this.usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        // Listen for user grant result.
        IntentFilter filter = new IntentFilter();
        filter.addAction("sampledev.usbnmea.usb.USB_PERMISSION");
        // Registered before any start command can request permission, so no grant result is
        // missed.
        this.registerReceiver(this.permissionReceiver, filter);

        // Listen for disconnects and reconnects
        IntentFilter deviceFilter = new IntentFilter();
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        deviceFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        this.registerReceiver(this.deviceReceiver, deviceFilter);
    }

    /**
     * Cleanly shutdown USB service.
     */
    @Override
    public void onDestroy() {
        Log.d("usbNmeaDebugging", "onDestroy");

        // Stopped is reported only when a session was started or connected. This keeps the status
        // history from getting a second UsbStopped after a stop_usb request has already set the
        // state to Disconnected.
        if (this.state == DeviceState.Connected || this.state == DeviceState.WaitingOnDevice) {
            if (this.state == DeviceState.Connected) {
                this.driver.a();
                this.deviceConnection.close();
            }

            this.reportStatus(UsbStatus.UsbStopped);
            this.state = DeviceState.Disconnected;
        }

        if (this.dataHandler != null) {
            this.dataHandler.stop();
        }

        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        this.unregisterReceiver(this.deviceReceiver);
        this.unregisterReceiver(this.permissionReceiver);

        super.onDestroy();
    }

    /*
    Begin section for accessing data handlers.
     */

    /**
     * @return Presently assigned data handler.
     */
    public Class<? extends DataHandler> getDataHandlerClass() {
        // Returns null when no handler is set.
        return this.dataHandler == null ? null : this.dataHandler.getClass();
    }

    /**
     * Sets the data handler to the specified class.
     * @param handlerClass Class of handler to set or null to disable handling of incoming data.
     */
    public void setDataHandler(final Class<? extends DataHandler> handlerClass) {
        if (handlerClass == null) {
            // Passing null stops incoming data from reaching any handler; lastData still updates.
            this.dataHandler = null;
        } else {
            try {
                // The handler class needs an accessible no-argument constructor. If it cannot be
                // created, DataHandlerNotSet is reported and the previous handler stays in place.
                final DataHandler newHandler = handlerClass.newInstance();
                // The handler is initialised before it is assigned, so incoming data never reaches
                // a handler that has not been initialised.
                newHandler.init(this.getApplicationContext(), this.handlerCallback);
                this.dataHandler = newHandler;
                Log.d("usbNmeaDebugging", "DataHandler: " + handlerClass);
            } catch (IllegalAccessException | InstantiationException e) {
                this.reportError(ErrorCode.DataHandlerNotSet);
            }
        }
    }

    /*
    Begin section for use of SerialDriver.
     */
    public enum DeviceState {
        Connected,
        Disconnected,
        WaitingOnDevice
    }

    public DeviceState state = DeviceState.Disconnected;

    /**
     * Indicates whether data handler has stopped receiving data.
     */
    public boolean handlerPaused = false;

    public DataHandler dataHandler = null;
}

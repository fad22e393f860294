// Stand-in for the USB serial driver library (not served by any registry here): the serial device.
// Every chip is driven with the CDC line coding; the chips' own requests are not rebuilt.
package c.b.b;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * A serial device on a USB connection: d() opens it and starts reading, a() closes it.
 */
public abstract class i {
    private static final int READ_LENGTH = 16384;

    /** The device. */
    public final UsbDevice a_5;
    /** Open. */
    public boolean g;
    /** Reading. */
    public volatile boolean f;
    /** The read worker, once open. */
    public b_2 d;
    /** Holds the read buffer. */
    public final ReadBuffer c_4 = new ReadBuffer();

    /** CDC line coding: baud rate (little endian), stop bits, parity, data bits. */
    public final byte[] lineCoding = new byte[7];

    private final UsbDeviceConnection connection;
    private final int interfaceIndex;
    private UsbInterface dataInterface;

    public i(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        this.a_5 = device;
        this.connection = connection;
        this.interfaceIndex = interfaceIndex;
    }

    /** True for a device with a CDC data interface. */
    public static boolean a(UsbDevice device) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            if (device.getInterface(n).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    /** True for any device that one of the drivers takes. */
    public static boolean b(UsbDevice device) {
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        return a(device)
                || c.b.a.c_2.a(device)
                || a.a.a.a.a_2.a(c.b.a.a_2.a_5, vendorId, productId)
                || a.a.a.a.a_2.a(c.b.a.b_2.a_5, vendorId, productId)
                || a.a.a.a.a_2.a(c.b.a.d_2.a_5, vendorId, productId);
    }

    /**
     * Opens the device: claims the data interface, sets up the read request on its bulk IN
     * endpoint and starts the read worker. The first read is queued by the caller.
     */
    public boolean d() {
        UsbEndpoint inEndpoint = null;
        for (int n = 0; n < a_5.getInterfaceCount() && inEndpoint == null; n++) {
            UsbInterface candidate = a_5.getInterface(n);
            if (interfaceIndex >= 0 && n != interfaceIndex) continue;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    dataInterface = candidate;
                    inEndpoint = endpoint;
                    break;
                }
            }
        }
        if (inEndpoint == null || connection == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        d = new b_2();
        if (!d.g.initialize(connection, inEndpoint)) {
            connection.releaseInterface(dataInterface);
            d = null;
            return false;
        }
        g = true;
        f = true;
        d.start();
        return true;
    }

    /** Closes the device and ends the read worker. */
    public void a() {
        f = false;
        if (d != null) {
            d.interrupt();
            d.g.close();
        }
        if (g) {
            connection.releaseInterface(dataInterface);
        }
        g = false;
    }

    public boolean setBaudRate(int baudRate) {
        lineCoding[0] = (byte) baudRate;
        lineCoding[1] = (byte) (baudRate >> 8);
        lineCoding[2] = (byte) (baudRate >> 16);
        lineCoding[3] = (byte) (baudRate >> 24);
        return sendLineCoding();
    }

    /** Data bits. */
    public boolean b(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        return sendLineCoding();
    }

    /** Stop bits: 1, 2, or 3 for one and a half. */
    public boolean d(int stopBits) {
        lineCoding[4] = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
        return sendLineCoding();
    }

    /** Parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public boolean c(int parity) {
        lineCoding[5] = (byte) parity;
        return sendLineCoding();
    }

    private boolean sendLineCoding() {
        // SET_LINE_CODING, class request to the interface
        return g && connection.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.length, 0) == lineCoding.length;
    }

    /** The read buffer. */
    public static final class ReadBuffer {
        private final ByteBuffer buffer = ByteBuffer.allocate(READ_LENGTH);

        public ByteBuffer c() {
            return buffer;
        }
    }

    /**
     * The read worker: hands each completed read to f and queues the next one on g.
     */
    public class b_2 extends Thread {
        /** The callback. */
        public p f;
        /** The read request. */
        public final UsbRequest g;
        // One permit for each read that queue() accepted
        private final Semaphore queued = new Semaphore(0);

        b_2() {
            g = new UsbRequest() {
                @Override
                public boolean queue(ByteBuffer buffer, int length) {
                    boolean accepted = super.queue(buffer, length);
                    if (accepted) queued.release();
                    return accepted;
                }
            };
        }

        @Override
        public void run() {
            try {
                while (i.this.f) {
                    queued.acquire();
                    if (!i.this.f || connection.requestWait() != g) return;
                    ByteBuffer buffer = c_4.c();
                    byte[] data = new byte[buffer.position()];
                    buffer.flip();
                    buffer.get(data);
                    buffer.clear();
                    if (f != null) f.a(data);
                    g.queue(buffer, READ_LENGTH);
                }
            } catch (InterruptedException closed) {
                // closed by a()
            }
        }
    }
}

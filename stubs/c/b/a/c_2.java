// Stand-in for the USB serial driver library (not served by any registry here): FTDI vendor and product ids.
package c.b.a;

import android.hardware.usb.UsbDevice;

public final class c_2 {
    public static final int[][] a_5 = {{0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015}};

    private c_2() {
    }

    /** True for an FTDI device. */
    public static boolean a(UsbDevice device) {
        return a.a.a.a.a_2.a(a_5, device.getVendorId(), device.getProductId());
    }
}

// Stand-in for the USB serial driver library (not served by any registry here): a chip's serial device,
// driven with the CDC line coding of i.
package c.b.b;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class f_2 extends i {
    public f_2(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        super(device, connection, interfaceIndex);
    }
}

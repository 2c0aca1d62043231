// Stand-in for the USB-serial library's CDC device (felhr UsbSerial's CDCSerialDevice, kept under the
// obfuscated name T0.b_2 that com.mellelor.pos.marking.SerialUsbService tests for). It behaves as T0.j_2.
package T0;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

public class b_2 extends j_2 {
    b_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }
}

// Stand-in for the USB-serial library's serial device (felhr UsbSerial's UsbSerialDevice, kept under the
// obfuscated name T0.j_2 that com.mellelor.pos.marking.SerialUsbService imports). The library is served by no
// registry reachable here. The device does no USB transfers: it delivers the bytes queued with feed(...) to
// its input stream, and answers every write to its output stream with the reply set by answer(...), so one
// stand-in serves a barcode scanner (feed a scan) and a scale (answer the read command with a weight line).
package T0;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import flags.PairSet;

import java.util.concurrent.LinkedBlockingQueue;

public class j_2 {
    static final LinkedBlockingQueue<Integer> incoming = new LinkedBlockingQueue<>();
    static volatile byte[] reply;

    final UsbDevice device;
    final UsbDeviceConnection connection;
    volatile boolean open;
    int baudRate;
    int dataBits;
    int stopBits;
    int parity;
    int flowControl;
    private final h_2 input = new h_2(this);
    private final i_2 output = new i_2(this);

    j_2(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /** Queues bytes that the device sends, as a scanner does when a code is scanned. */
    public static void feed(byte[] bytes) {
        for (byte b : bytes) {
            incoming.add(b & 0xff);
        }
    }

    /** Sets the bytes the device sends back for every write (a scale's weight line); null for none. */
    public static void answer(byte[] bytes) {
        reply = bytes;
    }

    /** A device for a supported USB device, CDC-kind when it has a CDC interface; null if unsupported. */
    public static j_2 f(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || !k(device)) {
            return null;
        }
        return isCdc(device) ? new b_2(device, connection) : new j_2(device, connection);
    }

    /** Supported: a vendor/product pair of the app's table, or a CDC device. */
    public static boolean k(UsbDevice device) {
        return device != null && (PairSet.contains(device.getVendorId(), device.getProductId()) || isCdc(device));
    }

    static boolean isCdc(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                return true;
            }
        }
        return false;
    }

    /** Opens the device; fails without a connection. */
    public boolean u() {
        open = connection != null;
        return open;
    }

    public void n(int baudRate) {
        this.baudRate = baudRate;
    }

    public void o(int dataBits) {
        this.dataBits = dataBits;
    }

    public void r(int stopBits) {
        this.stopBits = stopBits;
    }

    public void q(int parity) {
        this.parity = parity;
    }

    public void p(int flowControl) {
        this.flowControl = flowControl;
    }

    public h_2 h() {
        return input;
    }

    public i_2 i() {
        return output;
    }

    /** Closes the device (on detach). */
    public void t() {
        open = false;
    }

    /** Closes the device (on the service's end). */
    public void e() {
        open = false;
    }
}

// Stand-in for the USB-serial library's output stream (felhr UsbSerial's SerialOutputStream, kept under the
// obfuscated name T0.i_2 of com.mellelor.pos.marking.SerialUsbService). A write to an open device is answered
// with the reply set by T0.j_2.answer, as a scale answers its read command.
package T0;

import java.io.OutputStream;

public class i_2 extends OutputStream {
    private final j_2 device;

    i_2(j_2 device) {
        this.device = device;
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    @Override
    public void write(byte[] bytes, int off, int len) {
        byte[] answer = j_2.reply;
        if (device.open && answer != null) {
            j_2.feed(answer);
        }
    }
}

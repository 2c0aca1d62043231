// Stand-in for the USB-serial library's input stream (felhr UsbSerial's SerialInputStream, kept under the
// obfuscated name T0.h_2 that com.mellelor.pos.marking.SerialUsbService reads). It hands out the bytes queued
// with T0.j_2.feed/answer while its device is open.
package T0;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class h_2 extends InputStream {
    private final j_2 device;

    h_2(j_2 device) {
        this.device = device;
    }

    /** The next byte (0-255), or -1 when none came within 100 ms or the device is closed. */
    @Override
    public int read() {
        try {
            if (!device.open) {
                Thread.sleep(100);
                return -1;
            }
            Integer b = j_2.incoming.poll(100, TimeUnit.MILLISECONDS);
            return b == null ? -1 : b;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}

/*
 * Checks PrinterState against a LAN printer listener started in the test. A printer saved with
 * that listener's address passes the state check with nothing printed, and the same printer with
 * its address cleared fails with CODE_UNREACHABLE and counts as disconnected. check() runs one
 * asynchronous state check and waits on the main looper for its result.
 */
package printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.model.Printer;
import connection.ConnectionConfig;
import connection.ConnectionType;
import java.net.InetSocketAddress;
import lanprinter.LanPrinter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import w0.AppSettings;
import w0.CacheManager;

@RunWith(RobolectricTestRunner.class)
public class PrinterStateTest {

    private static PrinterResult check() throws InterruptedException {
        // A one-slot array lets the lambda store the result, because a local variable it captures
        // must be effectively final.
        PrinterResult[] result = new PrinterResult[1];
        PrinterState.checkState(RuntimeEnvironment.getApplication(), r -> result[0] = r);
        // Up to 500 passes of about 10 ms each, roughly 5 s, before the assertion reports no
        // answer.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", result[0]);
        return result[0];
    }

    @Test
    public void printerThatAnswersPassesTheCheckAndOneWithoutAnAddressFailsWith990() throws Exception {
        LanPrinter lanPrinter = LanPrinter.start();
        CacheManager.init(RuntimeEnvironment.getApplication(), "printer-check");
        Printer printer = new Printer();
        printer.setAddress(new InetSocketAddress(lanPrinter.host(), lanPrinter.port()));
        printer.setConnection(new ConnectionConfig(ConnectionType.LAN));
        printer.setEnabled(true);
        AppSettings.savePrinter(printer);
        assertTrue(PrinterState.isEnabled());

        // A successful check also marks the printer as connected.
        assertTrue(check().isSuccess());
        assertTrue(PrinterState.isConnected());
        // A check sends nothing to print.
        assertEquals(0, lanPrinter.printouts().size());

        // A printer whose address was cleared (a new one is being picked) does not answer.
        AppSettings.setPrinterAddress(null);
        PrinterResult off = check();
        assertFalse(off.isSuccess());
        // The failure carries CODE_UNREACHABLE and clears the connected state that the first check
        // set.
        assertEquals(PrinterState.CODE_UNREACHABLE, off.getCode());
        assertFalse(PrinterState.isConnected());
        lanPrinter.stop();
    }
}

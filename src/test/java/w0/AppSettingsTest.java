package w0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model.Document;
import app.model.DocumentItem;
import app.model.Printer;
import app.model.Product;
import connection.ConnectionConfig;
import connection.ConnectionType;
import com.mellelor.pos.lib.LibApp;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import lanprinter.LanPrinter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private LanPrinter lanPrinter;

    @Before
    public void choosePrinter() throws Exception {
        lanPrinter = LanPrinter.start();
        CacheManager.init(RuntimeEnvironment.getApplication(), "printing");
        Printer printer = new Printer();
        printer.setAddress(new InetSocketAddress(lanPrinter.host(), lanPrinter.port()));
        printer.setConnection(new ConnectionConfig(ConnectionType.LAN));
        printer.setEnabled(true);
        AppSettings.savePrinter(printer);
    }

    @After
    public void stop() throws Exception {
        lanPrinter.stop();
    }

    private static Document sale() {
        Product product = new Product("p-1", "Green tea");
        DocumentItem item = new DocumentItem(product);
        item.setPrice(2.5);
        item.setQuantity(2);
        Document document = new Document();
        document.setNumber("17");
        document.setItems(new ArrayList<>(Arrays.asList(item)));
        document.setTotal(5);
        return document;
    }

    @Test
    public void receiptIsPrintedOnThePaperWidth() throws Exception {
        AppSettings.setPrintWidth(80);
        AppSettings.sendDocumentRequest(sale(), "Corner shop", null, Boolean.FALSE);
        byte[] printout = lanPrinter.await(1, 5000).get(0);
        String text = new String(printout, Charset.forName(AppSettings.getCharset()));
        assertTrue(text, text.startsWith("\u001b@Corner shop\n#17\nGreen tea\n"));
        // An 80 mm line holds 48 characters: label left, sum right.
        assertTrue(text, text.contains("2 x 2.50" + " ".repeat(48 - 8 - 4) + "5.00\n"));
        assertTrue(text, text.contains("=" + " ".repeat(48 - 1 - 4) + "5.00\n"));
        // Fed and cut at the end.
        assertTrue(text.endsWith("\u001bd\u0004\u001dV\u0001"));
    }

    @Test
    public void automaticPrintoutsWaitForTheOptionAndAskedOnesDoNot() throws Exception {
        LibApp.getPreferences().edit().putBoolean("pref_print_auto", false).commit();
        AppSettings.sendTextRequest(Arrays.asList("auto slip"), null, Boolean.TRUE);
        AppSettings.sendTextRequest(Arrays.asList("asked slip"), "https://receipt.example/17", Boolean.FALSE);
        String text = new String(lanPrinter.await(2, 1500).get(0), Charset.forName(AppSettings.getCharset()));
        assertEquals(1, lanPrinter.printouts().size());
        assertTrue(text, text.startsWith("\u001b@asked slip\nhttps://receipt.example/17\n"));
    }
}

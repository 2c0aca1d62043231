/*
 * Runs NewCasFiscal through the FiscalService interface against a NewCas service stub, whose port
 * is stored in preferences before each test. The nested Answer accepts every callback kind these
 * calls use and records what it gets, so a test can wait and then check it. Calls run in sequence
 * and share the stub's state: whether the day is open, the receipts it holds and its count of Z
 * reports.
 */
package fiscal.newcas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Payment;
import app.model.Product;
import app.ui.main.ShiftDetailFragment2;
import app.ui.main.ShiftFragment;
import com.android.volley.VolleyError;
import com.mellelor.pos.lib.Callbacks;
import com.mellelor.pos.lib.LibApp;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.fiscal.NewCasStub;
import types.DocumentParams;
import com.mellelor.pos.MainScreenTests;
import types.DocumentType;

/** The NewCas register (mode 11) as the app drives it, answered by the NewCas service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewCasFiscalTest {

    /**
     * A fresh stub per test, stopped after it, so the day starts closed with no receipts.
     */
    private NewCasStub service;
    private final FiscalService fiscal = new NewCasFiscal();

    /** One answer of the service, under each of the callback kinds it uses. */
    static class Answer implements Callbacks.SaleListener, Callbacks.ResultListener, ShiftCallback,
            ShiftFragment.ShiftActionCallback, ShiftDetailFragment2.MessageCallback {
        boolean done;
        /**
         * Object, because onError(Object) receives failures such as a CasResult.Failure or a
         * VolleyError, while onError(String) stores text.
         */
        Object error;
        /**
         * Holds the fiscal number from onSuccess(String) or the text from onMessage, whichever was
         * called last.
         */
        String value;
        /**
         * Boxed, so null means onResult was never called.
         */
        Boolean result;

        @Override
        public void onSuccess(String fiscalNumber) {
            value = fiscalNumber;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onError(Object error) {
            this.error = error;
            done = true;
        }

        @Override
        public void onError(String message) {
            this.error = message;
            done = true;
        }

        @Override
        public void onResult(boolean success) {
            result = success;
            done = true;
        }

        @Override
        public void onMessage(String message) {
            value = message;
            done = true;
        }

        Answer await() throws InterruptedException {
            MainScreenTests.await(() -> done);
            return this;
        }

        Answer ok() throws InterruptedException {
            await();
            // String.valueOf gives "null" on success and the error's text otherwise.
            assertNull(String.valueOf(error), error);
            return this;
        }
    }

    @Before
    public void startService() throws Exception {
        service = NewCasStub.start();
        // commit writes the port synchronously, so it is in place before the first fiscal call.
        LibApp.getPreferences().edit().putString("new_cas_port_key", service.port()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * One item, 4 at 2.5, paid with one cash line of 10, so the payments cover the total of 10.
     */
    private static Document document(DocumentType type) throws Exception {
        Document doc = new Document(new DocumentParams(type));
        DocumentItem item = new DocumentItem(Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5}")));
        item.setQuantity(4);
        doc.getItems().add(item);
        doc.getPayments().add(new DocumentPayment(null, 10, "", "", "", "", 1));
        doc.recalculate();
        return doc;
    }

    /**
     * createPayments turns the document's payments into JSON lines, and each line is read back
     * with Payment.fromJson. optJSONObject yields null for an entry that is not an object.
     */
    private static List<Payment> payments(Document doc) {
        List<Payment> list = new ArrayList<>();
        JSONArray lines = Payment.createPayments(doc, false);
        for (int i = 0; i < lines.length(); i++) {
            list.add(Payment.fromJson(lines.optJSONObject(i)));
        }
        return list;
    }

    @Test
    public void shiftSaleReturnAndReportsGoThroughTheService() throws Exception {
        Answer connected = new Answer();
        fiscal.checkConnection(connected); // the connection screen
        connected.await();
        // checkConnection answers only through onResult, so result, not error, shows the outcome.
        assertEquals(Boolean.TRUE, connected.result);

        Answer open = new Answer();
        fiscal.openShift(open); // OpenShiftDialog
        open.ok();
        assertTrue(service.isDayOpen());

        Answer sale = new Answer();
        fiscal.printSale(sale, document(DocumentType.SALE)); // MainFragment
        sale.ok();
        // The sale gets fiscal number "1" and the return "2". The return is tied to the sale by
        // passing sale.value.
        assertEquals("1", sale.value);

        Document refund = document(DocumentType.RETURN_SALE);
        Answer returned = new Answer();
        fiscal.printReceipt(returned, refund, sale.value, payments(refund)); // ActReturnBySale
        returned.ok();
        assertEquals("2", returned.value);
        // The receipt the stub holds at 2 must have recType 2.
        assertEquals(2, service.receipts().get(2).getInt("recType"));

        Answer close = new Answer();
        fiscal.closeShift(close); // ShiftFragment / CurrentShiftDialog: Z report
        close.ok();
        assertFalse(service.isDayOpen());

        Answer x = new Answer();
        fiscal.printXReport(x); // ShiftDetailFragment2, with the day closed: the service's refusal
        x.await();
        // The refusal text ends up in value, not in error, which is why await is used here instead
        // of ok.
        assertEquals("The day is not open", x.value);
    }

    @Test
    public void openingAShiftOnAnOpenDayClosesItFirst() throws Exception {
        Answer first = new Answer();
        fiscal.openShift(first);
        first.ok();
        Answer again = new Answer();
        fiscal.openShift(again);
        again.ok();
        // Opening a second time must issue exactly one Z report and still leave a day open.
        assertEquals(1, service.zReports());
        assertTrue(service.isDayOpen());
    }

    @Test
    public void refusalsAndAnUnreachableServiceReachTheCaller() throws Exception {
        Answer open = new Answer();
        fiscal.openShift(open);
        open.ok();
        Document refund = document(DocumentType.RETURN_SALE);
        Answer returned = new Answer();
        fiscal.printReceipt(returned, refund, "7", payments(refund)); // no receipt 7 to return
        returned.await();
        // Service refusals arrive as a CasResult.Failure that carries the service's code, here
        // "3".
        assertTrue(returned.error instanceof NewCasFiscal.CasResult.Failure);
        assertEquals("3", ((NewCasFiscal.CasResult.Failure) returned.error).getCode());

        service.stop();
        Answer sale = new Answer();
        fiscal.printSale(sale, document(DocumentType.SALE));
        sale.await();
        // Once the stub is stopped, the HTTP request fails and the Volley error itself is passed
        // to onError.
        assertTrue(sale.error instanceof VolleyError);
    }
}

/*
 * Drives CashboxClient against a CashboxStub service that is started for each test and named in
 * the preferences. Each call's outcome is caught by an Answer, which is polled until it lands. One
 * test runs a whole shift in order: open, sale, return, cash in and out, then the Z close. The
 * other checks that a refusal and a stopped service both come back through onError.
 */
package cashbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Product;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.fiscal.CashboxStub;
import types.DocumentParams;
import com.mellelor.pos.MainScreenTests;
import types.DocumentType;

/** The Shtrih register's service (mode 1) as the app drives it, answered by its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CashboxClientTest {

    private CashboxStub service;

    /**
     * Collects one client call's outcome; only onError sets the code, so a null code after done
     * means onSuccess came.
     */
    static class Answer implements CashboxClient.Callback {
        boolean done;
        Integer code;
        String message;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        Answer await() throws InterruptedException {
            MainScreenTests.await(() -> done);
            return this;
        }

        void ok() throws InterruptedException {
            await();
            // The code and the message form the failure text, so a refusal shows what the register
            // said.
            assertEquals(code + " " + message, null, code);
        }
    }

    @Before
    public void startService() throws Exception {
        service = CashboxStub.start();
        // commit() writes the host synchronously, so the client reads this service's address on
        // its first call.
        LibApp.getPreferences().edit().putString("pref_cashbox_host", service.host()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Builds a document of one Tea line, 2.5 × 4 = 10, with one payment of 10, so the payment
     * covers the total.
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

    @Test
    public void shiftSaleReturnAndZReportGoThroughTheRegister() throws Exception {
        Answer open = new Answer();
        CashboxClient.openShift(open); // OpenShiftDialog, MainFragment
        open.ok();
        Answer sale = new Answer();
        CashboxClient.sendDocument(document(DocumentType.SALE), null, sale);
        sale.ok();
        Answer refund = new Answer();
        CashboxClient.sendDocument(document(DocumentType.RETURN_SALE), null, refund); // ActReturnBySale
        refund.ok();
        assertEquals(2, service.receipts().length());
        // The sale and its return of the same 10 cancel out, which leaves the register's cash at
        // 0.
        assertEquals(0, service.cash());
        Answer in = new Answer();
        CashboxClient.debit(50, in); // ActMoney, mode 1
        in.ok();
        Answer out = new Answer();
        CashboxClient.credit(20, out);
        out.ok();
        assertEquals(3000, service.cash());
        Answer z = new Answer();
        CashboxClient.closeShift(z); // ShiftFragment, CurrentShiftDialog
        z.ok();
        assertFalse(service.isShiftOpen());
    }

    @Test
    public void refusalsAndAnUnreachableRegisterReachTheCaller() throws Exception {
        Answer sale = new Answer();
        CashboxClient.sendDocument(document(DocumentType.SALE), null, sale);
        sale.await();
        // With no shift opened first, the register refuses the sale with code 3 and its own
        // message.
        assertEquals(Integer.valueOf(3), sale.code);
        assertEquals("The shift is not open", sale.message);

        service.stop();
        Answer open = new Answer();
        CashboxClient.openShift(open);
        open.await();
        // Once the service is stopped, the failure to reach it arrives as code -1.
        assertEquals(Integer.valueOf(-1), open.code);
    }
}

/*
 * Drives the PosAz register client against a service started for each test, which is read back
 * through its shift flag, its cash total and the receipts it stores. The main test runs a whole
 * shift: opening, a sale, a return linked to that sale's document id, cash in and out, and
 * closing. The other test checks that a refusal and a stopped service both come back through
 * onError. Answer collects the outcome of each call, and ok() fails the test on any error code.
 */
package posaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Payment;
import app.model.Product;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.fiscal.PosAzStub;
import types.DocumentParams;
import types.DocumentType;
import types.EntryType;
import com.mellelor.pos.MainScreenTests;
import types.TypeCode;

/** The PosAz register (mode 9) as the app drives it, answered by its service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PosAzClientTest {

    private PosAzStub service;

    /**
     * Holds the outcome of one call; either callback sets done, which lets await stop waiting.
     */
    static class Answer implements PosAzClient.Callback {
        boolean done;
        String code;
        String message;
        JSONObject response;

        @Override
        public void onError(String code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void onSuccess(JSONObject response) {
            this.response = response;
            done = true;
        }

        Answer await() throws InterruptedException {
            MainScreenTests.await(() -> done);
            return this;
        }

        Answer ok() throws InterruptedException {
            await();
            // The code and message make up the failure text, so a refused call shows why it
            // failed.
            assertNull(code + " " + message, code);
            return this;
        }
    }

    @Before
    public void startService() throws Exception {
        service = PosAzStub.start();
        // commit stores the host before the first call of the test is made.
        LibApp.getPreferences().edit().putString("pref_posaz_host", service.host()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Tea at 2.5 times 4 makes 10, paid by a single type-1 payment of 10.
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
    public void saleReturnAndShiftCloseGoThroughTheService() throws Exception {
        Answer open = new Answer();
        PosAzClient.openShift(open); // OpenShiftDialog, mode 9
        open.ok();
        assertTrue(service.isShiftOpen());

        Answer sale = new Answer();
        // The third argument is the parent document id, which a sale does not have.
        PosAzClient.sendDocument(document(DocumentType.SALE), null, null, sale);
        sale.ok();
        // The service's document_id for the sale, passed below as the return's parent.
        String saleId = sale.response.getJSONObject("data").getString("document_id");

        Answer refund = new Answer();
        PosAzClient.sendDocument(document(DocumentType.RETURN_SALE), null, saleId, refund); // ActReturnBySale
        refund.ok();
        // The return is stored as receipt PAZ2, and its parent_document must be the sale's id.
        assertEquals(saleId, service.receipts().get("PAZ2").getString("parent_document"));
        Payment cashIn = new Payment(new TypeCode(EntryType.DEBIT));
        cashIn.setAmount(50);
        Answer in = new Answer();
        PosAzClient.debit(cashIn, in); // ActMoney, mode 9
        in.ok();
        Payment cashOut = new Payment(new TypeCode(EntryType.CREDIT));
        cashOut.setAmount(20);
        Answer out = new Answer();
        PosAzClient.credit(cashOut, out);
        out.ok();
        // Cash in hundredths: 10 sold, 10 returned, 50 put in and 20 taken out leave 30, so 3000.
        assertEquals(3000, service.cash());

        Answer close = new Answer();
        PosAzClient.closeShift(close); // ShiftFragment, CurrentShiftDialog
        close.ok();
        assertFalse(service.isShiftOpen());
    }

    @Test
    public void refusalsAndAnUnreachableServiceReachTheCaller() throws Exception {
        Answer refund = new Answer();
        // A return that names a parent the service never issued is refused with code 6.
        PosAzClient.sendDocument(document(DocumentType.RETURN_SALE), null, "PAZ9", refund);
        refund.await();
        assertEquals("6", refund.code);
        assertEquals("Unknown parent document", refund.message);

        // Once the service is stopped the close cannot reach it, and the client reports code -1.
        service.stop();
        Answer close = new Answer();
        PosAzClient.closeShift(close);
        close.await();
        assertEquals("-1", close.code);
    }
}

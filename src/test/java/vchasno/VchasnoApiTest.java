/*
 * Drives the Vchasno register client against a device manager started for each test with the
 * device name PRRO, checked through the receipts it keeps and the data in its answers. The tests
 * set the client's static target with setLocalhost, setIp and setDeviceName before the register
 * calls; the second test does so without calling connect first. The first test runs a whole shift
 * of sale, return and cash moves. The second checks that refusals and a stopped register come back
 * through onError with their codes.
 */
package vchasno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Payment;
import app.model.Product;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.fiscal.VchasnoStub;
import types.DocumentParams;
import types.DocumentType;
import types.EntryType;
import com.mellelor.pos.MainScreenTests;
import types.TypeCode;

/** The Vchasno register (mode 13) as the app drives it, answered by its device manager stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VchasnoApiTest {

    private VchasnoStub register;

    /**
     * Holds the outcome of one call; either callback sets done, which ends await.
     */
    static class Answer implements VchasnoApi.Callback {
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
    public void startRegister() throws Exception {
        // The register knows only a device named PRRO, so connecting with any other name is
        // refused.
        register = VchasnoStub.start("PRRO");
    }

    @After
    public void stopRegister() {
        register.stop();
    }

    /**
     * Tea at 2.5 times 4 makes 10, and cash sets the amount of the single type-1 payment.
     */
    private static Document document(DocumentType type, double cash) throws Exception {
        Document doc = new Document(new DocumentParams(type));
        DocumentItem item = new DocumentItem(Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5}")));
        item.setQuantity(4);
        doc.getItems().add(item);
        doc.getPayments().add(new DocumentPayment(null, cash, "", "", "", "", 1));
        doc.recalculate();
        return doc;
    }

    @Test
    public void connectionSaleReturnAndShiftCloseGoThroughTheRegister() throws Exception {
        Answer connect = new Answer();
        VchasnoApi.connect(register.host(), "PRRO", connect); // ActKktConnectionVchasnoUA
        connect.ok();
        // After the connection check, the client is pointed at the register's host by IP rather
        // than at localhost, under the device name PRRO.
        VchasnoApi.setLocalhost(false);
        VchasnoApi.setIp(register.host());
        VchasnoApi.setDeviceName("PRRO");

        Answer open = new Answer();
        VchasnoApi.openShift(open); // OpenShiftDialog, mode 13
        open.ok();
        Answer sale = new Answer();
        VchasnoApi.sendDocument(document(DocumentType.SALE, 10), null, sale);
        sale.ok();
        // The first receipt's QR link is check/1 on the register's host.
        assertEquals("http://" + register.host() + "/check/1", sale.response.getJSONObject("info").getString("qr"));

        Answer refund = new Answer();
        VchasnoApi.sendDocument(document(DocumentType.RETURN_SALE, 10), null, refund); // ActReturnBySale, mode 13
        refund.ok();
        // The register now holds both receipts, the sale and the return.
        assertEquals(2, register.receipts().length());
        Payment cashIn = new Payment(new TypeCode(EntryType.DEBIT));
        cashIn.setAmount(50);
        Answer in = new Answer();
        VchasnoApi.submit(cashIn, in); // ActMoney, mode 13
        in.ok();
        Payment cashOut = new Payment(new TypeCode(EntryType.CREDIT));
        cashOut.setAmount(20);
        Answer out = new Answer();
        VchasnoApi.submit(cashOut, out);
        // The drawer after this withdrawal: 10 sold, 10 returned, 50 put in and 20 taken out leave
        // 30.0.
        assertEquals(30.0, out.ok().response.getJSONObject("info").getDouble("cash"), 0);

        Answer close = new Answer();
        VchasnoApi.closeShift(close); // ShiftFragment
        close.ok();
        // The close answer carries a PNG image as a base64 data URI.
        assertTrue(close.response.getString("pf_image").startsWith("data:image/png;base64,"));
    }

    @Test
    public void refusalsAndAnUnreachableRegisterReachTheCaller() throws Exception {
        Answer connect = new Answer();
        VchasnoApi.connect(register.host(), "Other", connect);
        connect.await();
        // A device name the register does not know is refused with code 2.
        assertEquals("2", connect.code);
        assertEquals("Device not found", connect.message);

        VchasnoApi.setLocalhost(false);
        VchasnoApi.setIp(register.host());
        VchasnoApi.setDeviceName("PRRO");
        Answer refund = new Answer();
        VchasnoApi.sendDocument(document(DocumentType.RETURN_SALE, 10), null, refund); // the drawer is empty
        refund.await();
        // A return of 10 made while no cash is in the drawer is refused with code 5.
        assertEquals("5", refund.code);

        // Once the register is stopped the close cannot reach it, and the client reports code -1.
        register.stop();
        Answer close = new Answer();
        VchasnoApi.closeShift(close);
        close.await();
        assertEquals("-1", close.code);
    }
}

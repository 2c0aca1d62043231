/*
 * Drives KktApiClient against a CheckboxStub service that is started for each test and named in
 * the preferences as an http address. Each call's outcome is caught by an Answer and polled.
 * connect() signs in, reads the organization and makes its register the active one, and the shift,
 * document and cash calls then use that register. One test runs a shift in order: open, cash in,
 * sale, return, cash out, Z close. The other checks that refusals come back as responses with
 * status false and that a stopped service comes back through onError.
 */
package checkbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.model.Checkbox;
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
import stubs.fiscal.CheckboxStub;
import types.DocumentParams;
import types.DocumentType;
import types.EntryType;
import com.mellelor.pos.MainScreenTests;
import types.TypeCode;

/** The Checkbox register (mode 6) as the app drives it, answered by its service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KktApiClientTest {

    private CheckboxStub service;

    /**
     * Collects one call's outcome. A refusal such as a wrong password arrives through onSuccess as
     * a response with status false, while a stopped service arrives through onError.
     */
    static class Answer implements KktApiClient.KktApiCallback {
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
            // Any onError fails here, so a caller expecting a refusal calls await() and reads the
            // response itself instead of calling ok().
            assertNull(code + " " + message, code);
            return this;
        }

        /** What the callers check: status, else result_code and result_desc. */
        Answer ok() throws InterruptedException {
            await();
            assertTrue(response.toString(), response.optBoolean("status", false));
            return this;
        }
    }

    @Before
    public void startService() throws Exception {
        service = CheckboxStub.start();
        // The host is saved with its http scheme, and commit() writes it before the first call
        // reads it.
        LibApp.getPreferences().edit().putString("pref_checkbox_host", "http://" + service.host()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * One Tea line, 2.5 × 4 = 10, paid by one payment of 10.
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
     * Builds a cash movement of the given sum; the shift test uses DEBIT for money put in and
     * CREDIT for money taken out.
     */
    private static Payment cash(EntryType type, double sum) {
        Payment payment = new Payment(new TypeCode(type));
        payment.setAmount(sum);
        return payment;
    }

    /** ActKktConnectionCheckbox signs in, then saves the organization's register as the active one. */
    private static void connect() throws Exception {
        Answer token = new Answer();
        KktApiClient.requestAccessToken(CheckboxStub.LICENSE, CheckboxStub.LOGIN, CheckboxStub.PASSWORD, token);
        token.ok();
        // The access token from the sign-in response is stored in the register record along with
        // the credentials, so later calls can be made with it.
        Checkbox kktData = Checkbox.PARSER.builder().setLicense(CheckboxStub.LICENSE).setLogin(CheckboxStub.LOGIN)
                .setPassword(CheckboxStub.PASSWORD).setToken(token.response.getString("access_token")).build();
        Answer info = new Answer();
        KktApiClient.requestOrganizationInfo(kktData.getToken(), kktData.getLicense(), info);
        info.ok();
        // The organization's edrpou becomes the record's id: it keys saveCheckbox and
        // setActiveCheckbox, and getDefaultCheckboxId returns it afterwards.
        kktData.setEdrpou(info.response.getJSONObject("info").getJSONObject("organization").getString("edrpou"));
        KktApiClient.saveCheckbox(kktData);
        KktApiClient.setActiveCheckbox(kktData.getEdrpou());
    }

    @Test
    public void aShiftOfSalesReturnsAndCashGoesThroughTheRegister() throws Exception {
        connect();
        assertEquals(CheckboxStub.EDRPOU, KktApiClient.getDefaultCheckboxId());

        Answer open = new Answer();
        KktApiClient.openShift(open); // OpenShiftDialog, MainFragment
        open.ok();

        Answer in = new Answer();
        Checkbox register = KktApiClient.getCheckbox(KktApiClient.getDefaultCheckboxId()); // ActMoney
        KktApiClient.submit(cash(EntryType.DEBIT, 50), register, in);
        in.ok();

        Answer sale = new Answer();
        KktApiClient.sendDocument(document(DocumentType.SALE), sale); // MainFragment
        sale.ok();
        // The sale's result_data carries a tax_url that points at a check page.
        assertTrue(sale.response.getJSONObject("result_data").getString("tax_url").contains("/check/"));

        Answer refund = new Answer();
        // The return uses the three-argument sendDocument and passes null as its middle argument.
        KktApiClient.sendDocument(document(DocumentType.RETURN_SALE), null, refund); // ActReturnBySale
        refund.ok();
        assertEquals(2, service.receipts().size());

        Answer out = new Answer();
        KktApiClient.submit(cash(EntryType.CREDIT, 20), register, out);
        out.ok();
        // The sale and the return of 10 cancel out, so only the cash in of 50 and the cash out of
        // 20 shape the 3000 checked here.
        assertEquals(3000, service.cash());

        Answer z = new Answer();
        KktApiClient.closeShift(z); // ShiftFragment, CurrentShiftDialog
        z.ok();
        assertTrue(z.response.getJSONObject("result_data").getString("text").startsWith("Z REPORT"));
        assertFalse(service.isShiftOpen());
    }

    @Test
    public void refusalsAndAnUnreachableServiceReachTheCaller() throws Exception {
        Answer token = new Answer();
        KktApiClient.requestAccessToken(CheckboxStub.LICENSE, CheckboxStub.LOGIN, "wrong", token);
        token.await();
        // A wrong password is refused in the response itself, with status false and result_code
        // 401, not through onError.
        assertFalse(token.response.optBoolean("status", true));
        assertEquals("401", token.response.getString("result_code"));

        connect();
        Answer sale = new Answer();
        KktApiClient.sendDocument(document(DocumentType.SALE), sale); // no shift open
        sale.await();
        // With no shift opened, the reason the sale is refused comes back in result_desc.
        assertEquals("The shift is not open", sale.response.getString("result_desc"));

        service.stop();
        Answer close = new Answer();
        KktApiClient.closeShift(close);
        // Answer.await() would fail on the expected error code, so this loop polls done itself. It
        // idles the main looper between polls so callbacks posted there run, and gives up after
        // 1000 × 10 ms, about 10 s.
        for (int i = 0; i < 1000 && !close.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("-1", close.code);
    }
}

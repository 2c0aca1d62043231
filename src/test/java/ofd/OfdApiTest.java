/*
 * Drives the OFD24 register client against a service started for each test, using OfdApi for the
 * mode-seven flows and Ofd24Api for mode eight. Each test logs in first and stores the returned
 * token before its other calls. It then checks the service's own shift flag and cash total after
 * sales, returns, cash moves and the Z report. Every call reports through Answer, whose ok()
 * requires an answer with status true and hands back its result_data.
 */
package ofd;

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
import stubs.fiscal.OfdStub;
import types.DocumentParams;
import types.DocumentType;
import types.EntryType;
import com.mellelor.pos.MainScreenTests;
import types.TypeCode;

/** The OFD24 register, API v1 (mode 7) and v2 (mode 8), as the app drives it, answered by its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfdApiTest {

    private OfdStub service;

    /**
     * Records the outcome of one call; either callback sets done, so await can stop waiting.
     */
    static class Answer implements Ofd24Api.Callback {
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

        /** What the callers check: status, else result_code and result_desc. */
        JSONObject ok() throws Exception {
            await();
            // The error code and message make up the failure text, so a refused call shows why it
            // failed.
            assertNull(code + " " + message, code);
            assertTrue(response.toString(), response.optBoolean("status", false));
            // Returns only the result_data part, from which the callers read the receipt text,
            // link or message.
            return response.getJSONObject("result_data");
        }
    }

    @Before
    public void startService() throws Exception {
        service = OfdStub.start();
        LibApp.getPreferences().edit().putString("pref_ofd_host", "http://" + service.host()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Builds a one-line document: Tea at 2.5 times 4 makes 10, paid by a single type-1 payment of
     * 10, with recalculate bringing the totals in line with the item.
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
     * A cash movement of the given sum; as the cash totals below show, DEBIT adds money to the
     * drawer and CREDIT takes it out.
     */
    private static Payment cash(EntryType type, double sum) {
        Payment payment = new Payment(new TypeCode(type));
        payment.setAmount(sum);
        return payment;
    }

    /** ActKktConnectionKgOFD24: the login's token is kept for the calls that follow. */
    private static Answer login(String password) throws Exception {
        Answer login = new Answer();
        OfdApi.login(OfdStub.LOGIN, password, OfdApi.getClientInfo(), login);
        login.await();
        // The token is set only when the login succeeded; a refused login leaves the stored token
        // as it was and returns with its error.
        if (login.response != null) OfdApi.setAuthToken(login.response.getJSONObject("result_data").getString("auth_token"));
        return login;
    }

    @Test
    public void modeSevenSalesReturnCashAndZReport() throws Exception {
        // The login's result lists the user's registers, and the first one has id 7.
        JSONObject kassas = login(OfdStub.PASSWORD).ok().getJSONObject("user_kassas");
        assertEquals(7, kassas.getJSONArray("kassa").getJSONObject(0).getInt("id"));

        Answer sale = new Answer();
        OfdApi.sendDocument(document(DocumentType.SALE), null, sale); // ActReturnBySale, MainFragment
        // Text entry "42" of the receipt starts with SALE, and in mode seven this first receipt
        // also opened the shift on the service.
        assertTrue(sale.ok().getJSONObject("text").getString("42").startsWith("SALE"));
        assertTrue(service.isShiftOpen());

        Answer in = new Answer();
        OfdApi.submit(cash(EntryType.DEBIT, 40), in); // ActMoney
        in.ok();
        Answer refund = new Answer();
        OfdApi.sendDocument(document(DocumentType.RETURN_SALE), null, refund);
        assertTrue(refund.ok().getString("link").contains("/r/"));
        Answer out = new Answer();
        OfdApi.submit(cash(EntryType.CREDIT, 15), out);
        out.ok();
        // The service counts cash in hundredths: 10 from the sale, plus 40 in, minus the 10
        // returned and the 15 taken out, leaves 25, so 2500.
        assertEquals(2500, service.cash());

        Answer z = new Answer();
        OfdApi.closeShift(z); // ShiftFragment, CurrentShiftDialog
        // The Z report message repeats the same 25.0.
        assertEquals("Z report 1, cash 25.0", z.ok().getString("message"));
        assertFalse(service.isShiftOpen());
    }

    @Test
    public void modeEightOpensTheShiftBeforeReceipts() throws Exception {
        login(OfdStub.PASSWORD);
        Answer early = new Answer();
        // With no open shift, mode eight refuses the sale; unlike mode seven, the first receipt
        // does not open the shift.
        Ofd24Api.sendDocument(document(DocumentType.SALE), null, early);
        early.await();
        // An answer with status false is an error, not a receipt.
        assertNull(early.response);
        assertEquals("The shift is not open", early.message);

        Answer open = new Answer();
        Ofd24Api.openShift(open); // OpenShiftDialog
        open.ok();
        Answer sale = new Answer();
        Ofd24Api.sendDocument(document(DocumentType.SALE), null, sale);
        JSONObject data = sale.ok().getJSONObject("data");
        // Field 1040 of the operator response is "1" after this first sale of the shift.
        assertEquals("1", data.getJSONObject("operatorResponse").getString("1040"));
        Answer in = new Answer();
        Ofd24Api.submit(cash(EntryType.DEBIT, 5), in);
        in.ok();
        Answer refund = new Answer();
        Ofd24Api.sendDocument(document(DocumentType.RETURN_SALE), null, refund);
        refund.ok();
        Answer z = new Answer();
        Ofd24Api.closeShift(z);
        z.ok();
        // 10 sold, 5 put in and 10 returned leave 5, so 500 in hundredths.
        assertEquals(500, service.cash());
    }

    @Test
    public void refusalsAndAnUnreachableServiceReachTheCaller() throws Exception {
        // A wrong password is refused with code 1 and leaves no response, so no token is set.
        Answer refused = login("wrong");
        assertNull(refused.response);
        assertEquals("1", refused.code);
        assertEquals("Wrong login or password", refused.message);

        login(OfdStub.PASSWORD);
        Answer out = new Answer();
        // A cash withdrawal made before any shift is open is refused with code 3.
        OfdApi.submit(cash(EntryType.CREDIT, 1), out); // no shift yet
        out.await();
        assertEquals("3", out.code);

        // Once the service is stopped the call cannot be delivered, and the client reports code
        // -1.
        service.stop();
        Answer close = new Answer();
        OfdApi.closeShift(close);
        close.await();
        assertEquals("-1", close.code);
    }
}

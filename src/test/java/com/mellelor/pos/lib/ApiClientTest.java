/*
 * Checks ApiClient's calls against a local CloudRegisterStub under Robolectric. Each test starts
 * the stub, points the "pref_api_host" preference at it, and stops it afterwards. Requests go
 * through call, which hands a waiting Answer from VolleyApiClientTest to the request and returns
 * the JSON body. Tests chain login, token saving and cashbox choice before cash operations or
 * checks. They then compare the answers with the stub's own cash count, so the asserted totals
 * depend on the order of the calls within a test.
 */
package com.mellelor.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.Account;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import java.util.ArrayList;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.fiscal.CloudRegisterStub;
import types.DocumentParams;
import types.DocumentType;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Server started for the current test in pointAtService and stopped in stopService.
     */
    private CloudRegisterStub service;

    @Before
    public void pointAtService() throws Exception {
        service = CloudRegisterStub.start();
        // Written with commit so the preference is stored before the test body makes any request.
        LibApp.getPreferences().edit().putString("pref_api_host", service.baseUrl()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Runs one request with a new Answer and blocks until it answers. A transport error, or no
     * answer within the Answer's wait, fails the test with an AssertionError, so callers only see
     * a JSON body, which may still carry an Errors array.
     */
    private static JSONObject call(java.util.function.Consumer<VolleyApiClient.ApiCallback> request) throws Exception {
        VolleyApiClientTest.Answer answer = new VolleyApiClientTest.Answer();
        request.accept(answer);
        return answer.await();
    }

    /** The connection screen's login, then the cashbox picked, then cash in and out (ActMoney, mode 5). */
    @Test
    public void loggedInCashboxTakesCashInAndRefusesTakingOutMoreThanItHolds() throws Exception {
        // A wrong password still comes back as a JSON body rather than a transport error; the
        // refusal is read from the first entry of Errors.
        JSONObject refused = call(cb -> ApiClient.login("test", "cashier@shop.test", "wrong", cb));
        assertEquals(2, refused.getJSONArray("Errors").getJSONObject(0).getInt("Code"));

        JSONObject login = call(cb -> ApiClient.login("test", "cashier@shop.test", "cashier-pass", cb));
        // The token from the successful login is stored for the later calls of this test;
        // saveToken reports whether storing worked.
        assertTrue(ApiClient.saveToken(login.getJSONObject("Data").getString("Token")));
        JSONObject boxes = call(cb -> ApiClient.loadCashboxes("test", cb));
        // The first listed cashbox is picked, and getCashbox must then return the stub's CASHBOX.
        ApiClient.selectCashbox(boxes.getJSONObject("Data").getJSONArray("List").getJSONObject(0));
        assertEquals(CloudRegisterStub.CASHBOX, ApiClient.getCashbox());

        // Worked example: the last number picks the direction, 0 for putting cash in and 1 for
        // taking it out, so 250 in and then 100 out leave 150 in the stub's drawer.
        assertTrue(call(cb -> ApiClient.sendOperation("test", "ref-1", 250.0, 0L, cb)).has("Data"));
        assertTrue(call(cb -> ApiClient.sendOperation("test", "ref-2", 100.0, 1L, cb)).has("Data"));
        assertEquals(150.0, service.getCash(), 0.001);
        // Taking out 500 when 150 is held is refused, and the next assertion shows that the
        // refused operation left the drawer at 150.
        JSONObject tooMuch = call(cb -> ApiClient.sendOperation("test", "ref-3", 500.0, 1L, cb));
        assertEquals(11, tooMuch.getJSONArray("Errors").getJSONObject(0).getInt("Code"));
        assertEquals(150.0, service.getCash(), 0.001);
        // Once every answer has arrived, ApiClient must no longer report itself busy.
        assertFalse(ApiClient.isBusy());
    }

    /**
     * Shorter setup for the other tests: it logs in and sets the stub's cashbox directly instead
     * of loading the list and picking from it.
     */
    private static void logInWithCashbox() throws Exception {
        JSONObject login = call(cb -> ApiClient.login("test", "cashier@shop.test", "cashier-pass", cb));
        ApiClient.saveToken(login.getJSONObject("Data").getString("Token"));
        ApiClient.setCashbox(CloudRegisterStub.CASHBOX);
    }

    /** A sale registered as a check (MainFragment, mode 5), its ticket printed, then the shift's Z report. */
    @Test
    public void saleIsRegisteredOnceItsTicketPrintsAndTheZReportClosesTheShift() throws Exception {
        logInWithCashbox();
        // Worked example: one item of quantity 2 at price 40 totals 80, matched by one cash
        // payment of 80; recalculate runs after items and payments are set, so the totals are
        // current before sending.
        Document sale = new Document(new DocumentParams(DocumentType.SALE));
        sale.setItems(new ArrayList<>(Collections.singletonList(DocumentItem.fromJson(
                new JSONObject().put("title", "Bread").put("quantity", 2).put("price", 40)))));
        sale.setPayments(new ArrayList<>(Collections.singletonList(
                new DocumentPayment(new Account("account-1", "Cash"), 80, "", "", "", "", 1))));
        sale.recalculate();

        // The check is sent with the document's own payments, and its answer gives shift number 1
        // for the first check.
        JSONObject check = call(cb -> ApiClient.sendCheck("test", sale, sale.getPayments(), "", cb));
        assertEquals(1, check.getJSONObject("Data").getInt("ShiftNumber"));
        assertEquals(80.0, service.getCash(), 0.001); // the cash paid went into the drawer
        // The check's answer also sets the host that getOfdHost returns, here the stub's
        // "ofd.example".
        assertEquals("ofd.example", ApiClient.getOfdHost());
        // Sending the same document again is refused with an Errors entry, so a document registers
        // only once.
        JSONObject again = call(cb -> ApiClient.sendCheck("test", sale, sale.getPayments(), "", cb));
        assertEquals(13, again.getJSONArray("Errors").getJSONObject(0).getInt("Code"));

        // The ticket is fetched by the document's UUID and holds one line for its one item.
        JSONObject ticket = call(cb -> ApiClient.getTicketById("test", sale.getUuid(), cb));
        assertEquals(1, ticket.getJSONObject("Data").getJSONArray("Lines").length());

        // With true the shift-closing call gives the Z report, whose sales sum is the 80 of the
        // check. The following call with false reports the next shift, number 2, which has no
        // checks yet.
        JSONObject z = call(cb -> ApiClient.closeWebkassaShift("test", true, cb)).getJSONObject("Data");
        assertEquals(80.0, z.getJSONObject("SumInNormal").getDouble("Sell"), 0.001);
        JSONObject x = call(cb -> ApiClient.closeWebkassaShift("test", false, cb)).getJSONObject("Data");
        assertEquals(2, x.getInt("ShiftNumber"));
        assertEquals(0, x.getInt("CheckCount"));
    }

    @Test
    public void unpaidCheckIsRefused() throws Exception {
        logInWithCashbox();
        Document sale = new Document(new DocumentParams(DocumentType.SALE));
        sale.setItems(new ArrayList<>(Collections.singletonList(DocumentItem.fromJson(
                new JSONObject().put("title", "Water").put("quantity", 1).put("price", 30)))));
        sale.recalculate();
        // The document totals 30 but is sent with an empty payment list, and the stub refuses it
        // with an Errors entry.
        JSONObject refused = call(cb -> ApiClient.sendCheck("test", sale, new ArrayList<>(), "", cb));
        assertEquals(12, refused.getJSONArray("Errors").getJSONObject(0).getInt("Code"));
    }
}

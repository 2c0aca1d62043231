/*
 * Robolectric tests drive ReportClient and CloudKktClient against an AmanStub service that is
 * started before each test and stopped after it, with the register host preference pointed at it.
 * Answer records whichever callback fires. Its await method blocks until one has fired, and ok
 * also fails the test on an error code and returns the answer's "body". The first test runs a
 * shift end to end; the second checks that refusals and a lost connection reach the caller as
 * codes.
 */
package aman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
import com.mellelor.pos.MainScreenTests;
import stubs.fiscal.AmanStub;
import types.DocumentParams;
import types.DocumentType;

/** The Aman register (mode 4) as the app drives it, answered by its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportClientTest {

    private AmanStub service;

    static class Answer implements cloudkkt.CloudKktClient.ResultCallback {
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

        /**
         * Blocks until either callback has set done.
         */
        Answer await() throws InterruptedException {
            MainScreenTests.await(() -> done);
            return this;
        }

        JSONObject ok() throws Exception {
            await();
            assertNull(code + " " + message, code);
            return response.getJSONObject("body");
        }
    }

    @Before
    public void startService() throws Exception {
        service = AmanStub.start();
        LibApp.getPreferences().edit().putString("pref_aman_host", service.host()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void shiftCashAndReportsGoThroughTheRegister() throws Exception {
        Answer x = new Answer();
        ReportClient.requestReport(x); // OpenShiftDialog, MainFragment; the X report in ShiftDetailFragment2
        // A fresh stub reports shift 1, and after that report ReportClient holds the stub's fiscal
        // number.
        assertEquals(1, x.ok().getJSONObject("ofd").getJSONObject("report").getInt("shift"));
        assertEquals(AmanStub.FISCAL_NUMBER, ReportClient.getFiscalNumber());

        Answer in = new Answer();
        ReportClient.debit(30, in); // ActMoney
        in.ok();
        Answer out = new Answer();
        ReportClient.credit(12.5, out);
        out.ok();

        // ActReturnBySale: a return of one line, its cash paid back out of the drawer.
        Document refund = new Document(new DocumentParams(DocumentType.RETURN_SALE));
        // Two units at 2.5 give the 5 that the single payment below pays back.
        DocumentItem item = new DocumentItem(Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5}")));
        item.setQuantity(2);
        refund.getItems().add(item);
        refund.getPayments().add(new DocumentPayment(null, 5, "", "", "", "", 1));
        refund.recalculate();
        Answer back = new Answer();
        cloudkkt.CloudKktClient.sendDocument(refund, null, back);
        back.ok();
        // The stub numbers receipts from 1 and records each one under its document's uuid, so the
        // operation that was sent can be checked.
        assertEquals("1", cloudkkt.CloudKktClient.getReceiptData(back.response).getString("number"));
        assertEquals(AmanStub.REGISTRATION_NUMBER, cloudkkt.CloudKktClient.getRegistrationNumber());
        assertEquals("return", service.receipts().get(refund.getUuid()).getString("operation"));

        Answer z = new Answer();
        ReportClient.printZReport(z); // ShiftFragment, CurrentShiftDialog
        // The drawer's 12.5 equals the 30 put in, less the 12.5 taken out and the 5 refunded.
        // After the Z report the shift is closed.
        assertEquals(12.5, z.ok().getJSONObject("result").getJSONObject("report").getDouble("cash"), 0.001);
        assertFalse(service.isShiftOpen());
    }

    @Test
    public void refusalsAndAnUnreachableRegisterReachTheCaller() throws Exception {
        Answer z = new Answer();
        // Each test gets a fresh stub, so no shift is open here and the Z report is refused with
        // code 3.
        ReportClient.printZReport(z);
        z.await();
        assertEquals("3", z.code);
        assertEquals("The shift is not open", z.message);

        // With the service stopped the request cannot connect, and the caller gets code -1.
        service.stop();
        Answer x = new Answer();
        ReportClient.requestReport(x);
        x.await();
        assertEquals("-1", x.code);
    }
}

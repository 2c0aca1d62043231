/*
 * Runs the app's card-terminal service against the test's UposTspClientAidlService under
 * Robolectric. Setup registers that service's binder for the terminal component and creates the
 * app's service. It reaches the service through its LocalBinder and idles the main looper so the
 * binding is delivered; teardown destroys the service. Requests take a ServiceCallback, and Answer
 * keeps the operation and the success or error text of the latest call. Answers are checked right
 * after each call with no idle, so these calls reach the callback before they return.
 */
package com.mellelor.pos.sberbank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import ru.sberbank.uposnative.aidl.UposTspClientAidlService;
import sber.CashRegisterInfo;
import sber.ServiceCallback;

@RunWith(RobolectricTestRunner.class)
public class SberAIDLServiceTest {

    private ServiceController<SberAIDLService> controller;
    private SberAIDLService sber;

    /** Keeps the last answer of a request. */
    static class Answer implements ServiceCallback {
        /**
         * The operation as the service names it; the tests expect "1" for a sale, "3" for a
         * refund, "7" for totals and "CONNECTION" for connect.
         */
        String operation;
        String response;
        String error;

        @Override
        public void onSuccess(String operation, String response) {
            this.operation = operation;
            this.response = response;
        }

        @Override
        public void onError(String operation, String message) {
            this.operation = operation;
            this.error = message;
        }

        @Override
        public void onProgress(String operation, String message) {
        }
    }

    @Before
    public void bindTheTerminal() {
        // A bindService to this component then gets the test service's binder, so no terminal app
        // has to be installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("ru.sberbank.upos_driver_test", "ru.sberbank.uposnative.aidl.UposTspClientAidlService"),
                Robolectric.setupService(UposTspClientAidlService.class).onBind(null));
        controller = Robolectric.buildService(SberAIDLService.class).create();
        // The screens reach the service through its LocalBinder.
        sber = ((SberAIDLService.LocalBinder) controller.get().onBind(null)).getService();
        // Idling delivers the service connection on the main looper, so requests can go through
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        controller.destroy();
    }

    @Test
    public void cardPaymentIsApprovedAndRefundedByItsRrn() throws Exception {
        // CashRegisterInfo must report the terminal as enabled before the sale.
        assertTrue(CashRegisterInfo.isSberEnabled());
        Answer sale = new Answer();
        sber.sendSale(12.34, sale);
        assertEquals("1", sale.operation);
        JSONObject approved = new JSONObject(sale.response);
        assertEquals("0", approved.getString("ERROR"));
        // Worked example: 12.34 is sent, and the approval's AMOUNT is 1234, the sum in hundredths.
        assertEquals(1234, approved.getLong("AMOUNT"));
        // The approval's RRN is what the refund names the sale by.
        String rrn = approved.getString("RRN");

        Answer refund = new Answer();
        sber.sendReturnSale(12.34, rrn, refund);
        assertEquals("3", refund.operation);
        JSONObject refunded = new JSONObject(refund.response);
        assertEquals("0", refunded.getString("ERROR"));
        assertEquals(rrn, refunded.getString("RRN"));

        // Nothing is left to refund on that sale.
        Answer again = new Answer();
        // A further 0.01 refund on a fully refunded sale is refused. The refusal still arrives
        // through onSuccess, with ERROR equal to the test service's ERROR_REFUSED.
        sber.sendReturnSale(0.01, rrn, again);
        assertEquals(String.valueOf(UposTspClientAidlService.ERROR_REFUSED), new JSONObject(again.response).getString("ERROR"));
    }

    @Test
    public void totalsAnswerWithTheSlip() throws Exception {
        Answer totals = new Answer();
        sber.sendCheckTotal(totals);
        assertEquals("7", totals.operation);
        // The totals answer carries the slip under CHEQUE.
        assertNotNull(new JSONObject(totals.response).getString("CHEQUE"));
    }

    @Test
    public void withoutTheTerminalAppTheRequestFailsAndConnectBindsAgain() {
        controller.destroy();
        // The service is rebuilt without create, so nothing is bound. sendSale then fails at once
        // through onError under the sale's operation code, and the static connected flag stays
        // false.
        controller = Robolectric.buildService(SberAIDLService.class);
        sber = controller.get();
        Answer sale = new Answer();
        sber.sendSale(1, sale);
        assertNull(sale.response);
        assertEquals("1", sale.operation);
        assertNotNull(sale.error);
        assertFalse(SberAIDLService.connected);

        Answer connect = new Answer();
        // connect binds on demand; once the looper delivers the connection, onSuccess gets
        // "CONNECTION" and connected turns true.
        sber.connect(connect);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTION", connect.operation);
        assertNotNull(connect.response);
        assertTrue(SberAIDLService.connected);
    }
}

package aman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.mellelor.pos.lib.LibApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import com.mellelor.pos.MainScreenTests;
import stubs.fiscal.AmanStub;

/** The Aman register (mode 4) as the app drives it, answered by its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportClientTest {

    private AmanStub service;

    static class Answer implements ReportClient.ReportCallback {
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
        assertEquals(1, x.ok().getJSONObject("ofd").getJSONObject("report").getInt("shift"));
        assertEquals(AmanStub.FISCAL_NUMBER, ReportClient.getFiscalNumber());

        Answer in = new Answer();
        ReportClient.debit(30, in); // ActMoney
        in.ok();
        Answer out = new Answer();
        ReportClient.credit(12.5, out);
        out.ok();

        Answer z = new Answer();
        ReportClient.printZReport(z); // ShiftFragment, CurrentShiftDialog
        assertEquals(17.5, z.ok().getJSONObject("result").getJSONObject("report").getDouble("cash"), 0.001);
        assertFalse(service.isShiftOpen());
    }

    @Test
    public void refusalsAndAnUnreachableRegisterReachTheCaller() throws Exception {
        Answer z = new Answer();
        ReportClient.printZReport(z);
        z.await();
        assertEquals("3", z.code);
        assertEquals("The shift is not open", z.message);

        service.stop();
        Answer x = new Answer();
        ReportClient.requestReport(x);
        x.await();
        assertEquals("-1", x.code);
    }
}

package yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import payment.YandexCallback;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class YandexPayTest {

    private BackendStub backend;

    static class Answer implements YandexCallback {
        String operation;
        JSONObject data;

        @Override
        public void onResult(String operation, JSONObject response) {
            this.operation = operation;
            this.data = response.optJSONObject("data");
        }

        @Override
        public void onError(String code, String message) {
            throw new AssertionError(code + " " + message);
        }

        Answer await() throws InterruptedException {
            for (int i = 0; i < 1000 && data == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull("no answer", data);
            return this;
        }
    }

    @Before
    public void signIn() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").commit();
        LibApp.reloadApiHost();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void paymentIsCreatedApprovedAndReturnedByItsSaleToken() throws Exception {
        Answer created = new Answer();
        YandexPay.startPayment(150, "yandex-1", created);
        assertEquals("OPERATION_CREATE", created.await().operation);
        assertEquals(1, created.data.getInt("code"));

        Answer result = new Answer();
        YandexPay.requestResult(result);
        assertEquals(1, result.await().data.getInt("status"));
        String saleToken = result.data.getString("sale_token");

        // A refund is taken up to the payment's amount.
        Answer refund = new Answer();
        YandexPay.startRefund(saleToken, 100, "yandex-1", refund);
        assertEquals(1, refund.await().data.getInt("code"));
        Answer tooMuch = new Answer();
        YandexPay.startRefund(saleToken, 100, "yandex-1", tooMuch);
        assertEquals(0, tooMuch.await().data.getInt("code"));
    }
}

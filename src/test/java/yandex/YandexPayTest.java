/*
 * Checks YandexPay payments against BackendStub's terminal endpoint, both through the sale screen
 * and through direct calls. BackendStub keeps one terminal payment per transaction key. "create"
 * records the payment with its amount, "result" approves it and answers with that key as the sale
 * token, and "return" takes a refund only while it does not exceed the amount left. Answer
 * collects each callback's operation and data, and its await idles the main looper until data
 * arrive; any error callback fails the test.
 */
package yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.mellelor.pos.MainScreenTests;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import app.ui.main.MainFragment;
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
            // The assertions read only the answer's data object. While it is missing, await keeps
            // waiting and then fails.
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
                .putBoolean("show_confirm_image_client", false).commit();
        LibApp.reloadApiHost();
    }

    @After
    public void stop() throws Exception {
        backend.stop();
        MainScreenTests.freshLocalStore();
    }

    /** The shop's Yandex Pay terminal set to pay into the till's account: the card button pays the sale by Yandex Pay. */
    @Test
    public void aSaleIsPaidByTheYandexPayTerminalOfTheTillsAccount() throws Exception {
        // collection returns the array that BackendStub itself holds. The active integration added
        // here is therefore part of what it answers for company-1's integrations once the app
        // signs in below.
        backend.collection("company-1", "integrations").put(new JSONObject().put("_id", "yandex-1")
                .put("name", "Yandex Pay").put("type", "yandex-pay").put("active", true).put("settings", new JSONObject()));
        MainScreenTests.bindAppServices();
        MainScreenTests.freshLocalStore();
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        MainScreenTests.linkTheTerminalToTheTill();
        MainScreenTests.checkout(sale);
        sale.requireView().findViewById(R.id.payment_panel_card).performClick();

        JSONObject payment = MainScreenTests.postedPayment(backend);
        assertEquals(120.0, payment.getDouble("amount"), 0.001);
        assertEquals("account-1", payment.getJSONObject("account").getString("_id"));
        // The extra field holds JSON as a string, so it is parsed again to read the payment
        // method.
        assertEquals("yandex_pay", new JSONObject(payment.getString("extra")).getString("paymentMethod"));
    }

    @Test
    public void paymentIsCreatedApprovedAndReturnedByItsSaleToken() throws Exception {
        // The terminal calls go to the company's API under the cashier's stored login, which
        // BackendStub checks before routing to integrations.
        LibApp.getPreferences().edit().putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").commit();
        Answer created = new Answer();
        YandexPay.startPayment(150, "yandex-1", created);
        // A first "create" for a key gets code 1 from BackendStub.
        assertEquals("OPERATION_CREATE", created.await().operation);
        assertEquals(1, created.data.getInt("code"));

        Answer result = new Answer();
        // requestResult is given no key, yet the payment above is found and approved. YandexPay
        // therefore carries the transaction key over from startPayment.
        YandexPay.requestResult(result);
        assertEquals(1, result.await().data.getInt("status"));
        // BackendStub hands back the transaction key itself as the sale token.
        String saleToken = result.data.getString("sale_token");

        // A refund is taken up to the payment's amount.
        Answer refund = new Answer();
        // The first refund of 100 leaves 50 of the 150 paid. The second refund of 100 exceeds that
        // and gets code 0.
        YandexPay.startRefund(saleToken, 100, "yandex-1", refund);
        assertEquals(1, refund.await().data.getInt("code"));
        Answer tooMuch = new Answer();
        YandexPay.startRefund(saleToken, 100, "yandex-1", tooMuch);
        assertEquals(0, tooMuch.await().data.getInt("code"));
    }
}

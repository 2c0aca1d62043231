package odengi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.model.Document;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ODengiClientTest {

    private BackendStub backend;

    static class Answer implements ODengiClient.Listener {
        JSONObject data;
        String code;

        @Override
        public void onSuccess(JSONObject result) {
            data = result.optJSONObject("data");
        }

        @Override
        public void onError(String code, String reason) {
            this.code = code;
        }

        Answer await() throws InterruptedException {
            for (int i = 0; i < 1000 && data == null && code == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Before
    public void pointAtService() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("pref_odengi_url", backend.baseUrl() + "/odengi").commit();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void checkedMerchantGetsAQrInvoiceThatIsPaid() throws Exception {
        assertEquals("14", check("shop-sid", "not-the-secret").code);
        assertEquals("24", check("other-sid", "shop-secret").code);
        assertNotNull(check("shop-sid", "shop-secret").data);

        Document sale = new Document();
        sale.setTotal(12.5);
        Answer invoice = new Answer();
        ODengiClient.createPayment(sale, invoice);
        String invoiceId = invoice.await().data.getString("invoice_id");
        assertNotNull(invoice.data.getString("qr"));

        Answer status = new Answer();
        ODengiClient.getStatus(invoiceId, sale.getUuid(), status);
        JSONObject payment = status.await().data.getJSONArray("payments").getJSONObject(0);
        assertEquals("approved", payment.getString("status"));
        assertEquals(1250, payment.getLong("amount"));
    }

    private static Answer check(String sid, String password) throws InterruptedException {
        Answer answer = new Answer();
        ODengiClient.checkConnection(sid, password, answer);
        return answer.await();
    }
}

/*
 * Tests the O!Dengi QR payment client against a backend started for each test, once through the
 * sale screen, from connecting the service to the posted payment, and once by calling ODengiClient
 * directly for the connection check, the invoice and its status. Each call answers through Answer,
 * which idles the main looper so that callbacks posted there can run. Setup points the client's
 * URL preference at the backend before any call is made, and teardown stops the backend and resets
 * the local store.
 */
package odengi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.model.Document;
import app.ui.main.MainFragment;
import com.mellelor.pos.ActMain;
import com.mellelor.pos.MainScreenTests;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ODengiClientTest {

    /**
     * Started fresh in pointAtService and stopped in stop, so each test gets its own backend.
     */
    private BackendStub backend;

    /**
     * Collects one listener outcome: a success keeps only the answer's "data" object, an error
     * keeps only its code, and either one ends await.
     */
    static class Answer implements ODengiClient.Listener {
        JSONObject data;
        String code;

        @Override
        public void onSuccess(JSONObject result) {
            // optJSONObject gives null when the answer has no data object, so such a success
            // leaves await polling until its limit.
            data = result.optJSONObject("data");
        }

        @Override
        public void onError(String code, String reason) {
            this.code = code;
        }

        Answer await() throws InterruptedException {
            // Up to 1000 passes of about 10 ms each, roughly 10 s; it returns whether or not an
            // answer came, so a caller reading data or code after a timeout sees null.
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
        // The client's URL is the backend's base URL plus /odengi; commit writes it at once,
        // before the test's first call.
        LibApp.getPreferences().edit().putString("pref_odengi_url", backend.baseUrl() + "/odengi").commit();
    }

    @After
    public void stop() throws Exception {
        backend.stop();
        // Resets the local store so that a sale or connection from one test does not carry into
        // the next.
        MainScreenTests.freshLocalStore();
    }

    /** O!Dengi connected from the drawer: the sale screen's QR button issues the invoice, and its payment pays the sale. */
    @Test
    public void saleIsPaidByTheQrInvoiceOfTheConnectedService() throws Exception {
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putBoolean("show_confirm_image_client", false).commit();
        // Applies the server setting just written to the app's API host before services are bound
        // and the user signs in.
        LibApp.reloadApiHost();
        MainScreenTests.bindAppServices();
        MainScreenTests.freshLocalStore();
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ActMain main = (ActMain) sale.requireActivity();

        MainScreenTests.connectODengi(main);

        MainScreenTests.checkout(sale);
        sale.requireView().findViewById(R.id.payment_panel_qr).performClick();
        // Waits until the current document holds a non-empty invoice id, which is set only once
        // the QR request has been answered.
        MainScreenTests.await(() -> sale.getCurrentDocument().getInvoiceId() != null && !sale.getCurrentDocument().getInvoiceId().isEmpty());
        // The invoice's status is asked for 5 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The posted payment must carry the full 120.0 from checkout, type 2, and an extra JSON
        // string whose status is approved.
        JSONObject payment = MainScreenTests.postedPayment(backend);
        assertEquals(120.0, payment.getDouble("amount"), 0.001);
        assertEquals(2, payment.getInt("type"));
        assertEquals("approved", new JSONObject(payment.getString("extra")).getString("status"));
    }

    @Test
    public void checkedMerchantGetsAQrInvoiceThatIsPaid() throws Exception {
        // A wrong password and an unknown sid each come back through onError with their own code;
        // only the matching pair yields data.
        assertEquals("14", check("shop-sid", "not-the-secret").code);
        assertEquals("24", check("other-sid", "shop-secret").code);
        assertNotNull(check("shop-sid", "shop-secret").data);

        Document sale = new Document();
        sale.setTotal(12.5);
        Answer invoice = new Answer();
        ODengiClient.createPayment(sale, invoice);
        // The invoice id feeds the status call below, and the answer must also carry a QR string.
        String invoiceId = invoice.await().data.getString("invoice_id");
        assertNotNull(invoice.data.getString("qr"));

        Answer status = new Answer();
        ODengiClient.getStatus(invoiceId, sale.getUuid(), status);
        JSONObject payment = status.await().data.getJSONArray("payments").getJSONObject(0);
        assertEquals("approved", payment.getString("status"));
        // The status amount is in hundredths: the sale total of 12.5 comes back as 1250.
        assertEquals(1250, payment.getLong("amount"));
    }

    /**
     * Runs one connection check with the given sid and password and waits for its outcome.
     */
    private static Answer check(String sid, String password) throws InterruptedException {
        Answer answer = new Answer();
        ODengiClient.checkConnection(sid, password, answer);
        return answer.await();
    }
}

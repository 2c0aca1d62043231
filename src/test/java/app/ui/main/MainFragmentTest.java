/*
 * Robolectric tests of MainFragment's sale flow against a BackendStub server, wired up through
 * MainScreenTests.pointAt and bindAppServices. Each test signs in, opens the sale screen and picks
 * the first catalogue row. It then clicks checkout twice and Pay, and checks what reached the
 * backend. Posting happens off the main thread, so documentsWhenPosted polls the documents
 * collection.
 */
package app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.mellelor.pos.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.mellelor.pos.MainScreenTests;
import stubs.backend.BackendStub;

/** The sale screen's rules: a sale in a store without its code is refused, a document discount is taken off once. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private BackendStub backend;

    @Before
    public void pointAtBackend() throws Exception {
        backend = MainScreenTests.pointAt(BackendStub.start());
        MainScreenTests.bindAppServices();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /**
     * Returns the live collection after up to 1000 idles; if nothing was posted it is still empty,
     * and getJSONObject(0) fails the test.
     */
    private JSONArray documentsWhenPosted() throws Exception {
        JSONArray documents = backend.collection("company-1", "documents");
        for (int i = 0; i < 1000 && documents.length() == 0; i++) {
            idle();
        }
        return documents;
    }

    @Test
    public void saleWithoutTheStoreCodeIsRefused() throws Exception {
        // The first seeded store loses its code before the screen opens.
        backend.collection("company-1", "stores").getJSONObject(0).remove("code");
        MainFragment fragment = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = fragment.getView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        // Both tests click checkout twice and then Pay to reach payment.
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.payment_panel_pay).performClick();

        // The refusal is shown as the err_default_org toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_default_org), ShadowToast.getTextOfLatestToast());
        // 100 idles give any background post time to arrive before checking that no document was
        // stored.
        for (int i = 0; i < 100; i++) idle();
        assertEquals(0, backend.collection("company-1", "documents").length());
    }

    @Test
    public void documentDiscountIsTakenOffTheTotalOnce() throws Exception {
        MainFragment fragment = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = fragment.getView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        // 10 % on the whole document, as the discount dialog's result reaches the screen.
        fragment.updateItemPrice("", 0, 10, "manual");
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.payment_panel_pay).performClick();

        JSONObject posted = documentsWhenPosted().getJSONObject(0);
        // 108.0 is the total with 10% taken off once, and the received amount must match that
        // discounted total.
        assertEquals(108.0, posted.getDouble("total"), 0.001);
        assertEquals(108.0, posted.getDouble("received_amount"), 0.001);
    }
}

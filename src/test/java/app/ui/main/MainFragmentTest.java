package app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.sberbank.SberAIDLService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import ru.sberbank.uposnative.aidl.UposTspClientAidlService;

import app.model.Document;
import app.model.Store;
import app.resources.BaseDialogActivity;
import app.ui.base.DialogHandler;
import app.ui.base.DocumentHost;
import app.ui.base.FragmentNavigator;
import com.mellelor.pos.MainScreenTests;
import stubs.backend.BackendStub;
import w0.CacheManager;

/** The sale screen's rules: a sale without the store's code is refused, a document discount is taken off once. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    /** The sale screen's host as ActMain is to it: dialogs, screens and open documents. */
    public static class SaleHost extends BaseDialogActivity implements FragmentNavigator, DialogHandler, DocumentHost {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void openFragment(int id, Bundle args) {
        }

        @Override
        public void openDialog(int dialogId, Bundle args) {
        }

        @Override
        public void onDialogResult(int dialogId, int resultId, Bundle args) {
        }

        @Override
        public Document getOpenDocument(String documentId) {
            return null;
        }

        @Override
        public void removeOpenDocument(String documentId) {
        }

        @Override
        public void onDocumentSent(String documentId) {
        }

        @Override
        public void updateActionBarTitle() {
        }
    }

    private BackendStub backend;

    @Before
    public void signInAndSync() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").putString("pref_user", "user-cashier").commit();
        LibApp.reloadApiHost();
        MainScreenTests.freshLocalStore();
        CacheManager.init2(RuntimeEnvironment.getApplication(), "company-1");
        // The screen binds the Sber terminal service (which binds the terminal); its LocalBinder is what it gets.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("ru.sberbank.upos_driver_test", "ru.sberbank.uposnative.aidl.UposTspClientAidlService"),
                Robolectric.setupService(UposTspClientAidlService.class).onBind(null));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SberAIDLService.class),
                Robolectric.buildService(SberAIDLService.class).create().get().onBind(null));
        MainScreenTests.sync();
        // The open shift's store, as LibHelper.setShift keeps it.
        LibApp.getPreferences().edit().putString("pref_store_id", "store-1")
                .putString("pref_store_json", "{\"_id\":\"store-1\",\"name\":\"Main store\",\"code\":\"S1\"}").commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private static MainFragment open(Store store) {
        Bundle args = new Bundle();
        args.putSerializable("arg_store", store);
        args.putString("arg_shift_id", "shift-1");
        args.putString("arg_register_id", "register-1");
        args.putString("arg_account_id", "account-1");
        SaleHost host = Robolectric.buildActivity(SaleHost.class).setup().get();
        MainFragment fragment = MainFragment.newInstance(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.refreshAll(); // as ActMain does once its loading dialog has the caches
        return fragment;
    }

    private JSONArray documentsWhenPosted() throws Exception {
        JSONArray documents = backend.collection("company-1", "documents");
        for (int i = 0; i < 1000 && documents.length() == 0; i++) {
            idle();
        }
        return documents;
    }

    @Test
    public void saleWithoutTheStoreCodeIsRefused() throws Exception {
        LibApp.getPreferences().edit().putString("pref_store_json", "{\"_id\":\"store-1\",\"name\":\"Main store\"}").commit();
        MainFragment fragment = open(CacheManager.getStoreById("store-1"));
        ListView catalogue = fragment.getView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.payment_panel_pay).performClick();

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.err_default_org), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 100; i++) idle();
        assertEquals(0, backend.collection("company-1", "documents").length());
    }

    @Test
    public void documentDiscountIsTakenOffTheTotalOnce() throws Exception {
        MainFragment fragment = open(CacheManager.getStoreById("store-1"));
        ListView catalogue = fragment.getView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        // 10 % on the whole document, as the discount dialog's result reaches the screen.
        fragment.updateItemPrice("", 0, 10, "manual");
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.payment_panel_pay).performClick();

        JSONObject posted = documentsWhenPosted().getJSONObject(0);
        assertEquals(108.0, posted.getDouble("total"), 0.001);
        assertEquals(108.0, posted.getDouble("received_amount"), 0.001);
    }
}

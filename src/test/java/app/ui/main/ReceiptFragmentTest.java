package app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Product;
import com.mellelor.pos.ActReturnBySale;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendStub;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import app.model.Printer;
import connection.ConnectionConfig;
import connection.ConnectionType;
import lanprinter.LanPrinter;
import w0.AppSettings;
import w0.CacheManager;

/** A sale shown as a receipt, returned through ActReturnBySale, and the return's totals shown when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptFragmentTest {

    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").commit();
        LibApp.reloadApiHost();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    @Test
    public void saleIsShownAndItsReturnOpensTheReturnScreen() throws Exception {
        Document sale = new Document("sale-1", new DocumentParams(DocumentType.SALE));
        sale.setNumber("17");
        sale.setSource(new Client2("store-1", "Main store", new ContragentInfo(ContragentKind.STORE)));
        sale.setTarget(new Client2("client-1", "Walk-in customer", new ContragentInfo(ContragentKind.CLIENT)));
        DocumentItem item = new DocumentItem(new Product("product-1", "Water 0.5 l"));
        item.setPrice(30);
        item.setQuantity(2);
        sale.getItems().add(item);
        sale.recalculate();
        ArrayList<DocumentPayment> payments = new ArrayList<>();
        payments.add(new DocumentPayment(null, 60, "", "", "", "", 1));
        sale.setPayments(payments);

        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable("arg_object", sale);
        ReceiptFragment fragment = ReceiptFragment.newInstance(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        assertEquals(" 17", ((TextView) fragment.getView().findViewById(R.id.title)).getText().toString());
        assertEquals("60.00", ((TextView) fragment.getView().findViewById(R.id.receipt_total_sum)).getText().toString());

        // The action menu's Print item reprints the receipt on the chosen printer (no fiscal cloud connected).
        LanPrinter printer = LanPrinter.start();
        CacheManager.init2(RuntimeEnvironment.getApplication(), "company-1");
        Printer chosen = new Printer();
        chosen.setAddress(new InetSocketAddress(printer.host(), printer.port()));
        chosen.setConnection(new ConnectionConfig(ConnectionType.LAN));
        chosen.setEnabled(true);
        AppSettings.savePrinter(chosen);
        fragment.getView().findViewById(R.id.btn_action_menu).performClick();
        idle();
        ListView actions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int position = 0;
        while (actions.getAdapter().getItemId(position) != R.id.action_print) {
            position++;
        }
        actions.performItemClick(null, position, R.id.action_print);
        assertTrue(new String(printer.await(1, 5000).get(0), "UTF-8").contains("Water 0.5 l"));
        printer.stop();

        // The action menu's Return item.
        fragment.getView().findViewById(R.id.btn_action_menu).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        actions = (ListView) popup.getContentView();
        position = 0;
        while (actions.getAdapter().getItemId(position) != R.id.action_return) {
            position++;
        }
        actions.performItemClick(null, position, R.id.action_return);

        // The return waits for the document's fetch from the backend, then opens the return screen.
        ShadowActivity shadow = shadowOf(host);
        for (int i = 0; i < 500 && shadow.peekNextStartedActivityForResult() == null; i++) {
            idle();
        }
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull("the return screen is not opened", started);
        assertEquals(ActReturnBySale.class.getName(), started.intent.getComponent().getClassName());
        Document given = (Document) started.intent.getSerializableExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_SALE");
        assertEquals("sale-1", given.getId());

        // The return screen answers with the return; its totals are shown.
        Document back = new Document(new DocumentParams(DocumentType.RETURN_SALE));
        back.setTotal(30);
        ArrayList<DocumentPayment> refunds = new ArrayList<>();
        refunds.add(new DocumentPayment(null, 30, "", "", "", "", 1));
        back.setPayments(refunds);
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_RESULT", back));
        idle();
        Dialog totals = ShadowDialog.getLatestDialog();
        assertTrue(totals.isShowing());
        ListView rows = totals.findViewById(R.id.payment_list);
        assertEquals(2, rows.getAdapter().getCount()); // cash 30, total 30
    }
}

/*
 * Runs the main sale screen end to end under Robolectric against a BackendStub started for each
 * test, and checks what lands in the backend's company-1 documents collection. Each test signs in
 * and binds the app services through MainScreenTests. It then drives the screen by its views:
 * search, cart, customer field, payment panel, the register list and the receipt menu of the
 * shift. The register tests pick a device mode from the register list and reset it to -1 in a
 * finally block, and they stop the services and printers they start. The private helpers sell,
 * postSale and openReceipt hold the steps the tests share.
 */
package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Printer;
import app.model.Product;
import app.ui.main.MainFragment;
import com.mellelor.pos.lib.LibHelper;
import connection.ConnectionConfig;
import connection.ConnectionType;
import lanprinter.LanPrinter;
import stubs.backend.BackendStub;
import stubs.fiscal.CashboxStub;
import stubs.fiscal.CloudRegisterStub;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;
import w0.AppSettings;
import yaros.stub.YarosKkmActivity;

/** The main screen as the login opens it: a sale found by name, raised in the cart, for a picked customer, paid in cash; a receipt of the shift reprinted and returned. */
@RunWith(RobolectricTestRunner.class)
public class ActMainSaleTest {

    private BackendStub backend;

    /**
     * Each test gets a backend of its own through MainScreenTests.pointAt, which returns the
     * started stub.
     */
    @Before
    public void pointAtBackend() throws Exception {
        backend = MainScreenTests.pointAt(BackendStub.start());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void productFoundByNameTwiceForAPickedCustomerIsPosted() throws Exception {
        MainScreenTests.bindAppServices();
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());

        // Search by name, then the catalogue's first match.
        ((EditText) sale.requireView().findViewById(R.id.inputField)).setText("Brea");
        // Advances the main looper's clock by 600 ms so that delayed tasks run. The next lines
        // still poll for the search result rather than assume it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        // Exactly one catalogue row must match Brea before the first row is tapped into the cart.
        MainScreenTests.await(() -> catalogue.getAdapter().getCount() == 1);
        catalogue.performItemClick(catalogue, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The cart line's + button.
        RecyclerView cart = sale.requireView().findViewById(R.id.document_list);
        // RecyclerView makes its view holders only during layout, so without measure and layout
        // the holder lookup below returns null.
        cart.measure(0, 0);
        cart.layout(0, 0, 1000, 2000);
        cart.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.product_increase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap adds one and the + raises it to 2, so a total of 80 puts the product at 40 each.
        // The posted quantity and total are checked against the same numbers below.
        assertEquals(80.0, sale.getCurrentDocument().getTotal(), 0.001);

        // The customer picked from the customer field's list.
        AutoCompleteTextView customer = sale.requireView().findViewById(R.id.clientInput);
        customer.setText("Cafe");
        customer.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // The customer list's order isn't relied on; positions are stepped until the row whose id
        // is client-2 is found.
        int position = 0;
        while (!"client-2".equals(((app.model.Client) customer.getAdapter().getItem(position)).getId())) position++;
        // Calling the field's own item listener picks the customer the way a tap would, with null
        // parent and view arguments.
        customer.getOnItemClickListener().onItemClick(null, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();

        MainScreenTests.pay(sale);

        // The same array is read again by the await below, so the check sees documents the backend
        // stores after this line.
        JSONArray documents = backend.collection("company-1", "documents");
        MainScreenTests.await(() -> documents.length() > 0);
        JSONObject posted = documents.getJSONObject(0);
        assertEquals(2.0, posted.getJSONArray("items").getJSONObject(0).getDouble("quantity"), 0.001);
        assertEquals(80.0, posted.getDouble("total"), 0.001);
        assertEquals("client-2", posted.getJSONObject("to").getString("_id"));
    }

    @Test
    public void aCardSaleIsPaidOnTheSberTerminalAndPostedWithItsPayment() throws Exception {
        // The tests here that pay by card or QR bind the services with true; the cash-only ones
        // use the no-argument form.
        MainScreenTests.bindAppServices(true);
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        // With no search, the catalogue's first row goes into the cart.
        catalogue.performItemClick(catalogue, 0, 0);
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.payment_panel_card).performClick();

        JSONArray documents = backend.collection("company-1", "documents");
        MainScreenTests.await(() -> documents.length() > 0);
        JSONObject payment = documents.getJSONObject(0).getJSONArray("payments").getJSONObject(0);
        // The card payment covers the whole total, is stored with type 2, and carries a non-empty
        // rrn.
        assertEquals(documents.getJSONObject(0).getDouble("total"), payment.getDouble("amount"), 0.001);
        assertEquals(2, payment.getInt("type"));
        assertTrue(!payment.getString("rrn").isEmpty());
    }

    /** A QR, a card and a cash sale in turn: the next sale's card, Pay and split (60 in cash, the card the rest) each pay that sale's own total. */
    @Test
    public void theSaleAfterAQrACardOrACashSaleIsPaidItsOwnTotal() throws Exception {
        MainScreenTests.bindAppServices(true);
        // The odengi URL preference points at the backend's /odengi path, so QR requests go to the
        // same service.
        LibApp.getPreferences().edit().putString("pref_odengi_url", backend.baseUrl() + "/odengi").commit();
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ActMain main = (ActMain) sale.requireActivity();
        MainScreenTests.connectODengi(main);

        // The totals trace as follows: Brea 40 and Wate 30 make 70 by QR; Croi 60 by card; Brea 40
        // through Pay; Brea 40 and Appl 120 make 160, split as 60 in cash and 100 on the card.
        sell(sale, "Brea,Wate", R.id.checkoutButton, R.id.checkoutButton, R.id.payment_panel_qr);
        sell(sale, "Croi", R.id.payment_panel_card); // the paid sale's panel is still open
        // After the card sale posts, the panel reads that sale's 60, not the 70 of the QR sale
        // before it.
        assertEquals("60.00", ((TextView) sale.requireView().findViewById(R.id.payment_panel_total)).getText().toString());
        sell(sale, "Brea", R.id.payment_panel_pay);
        sell(sale, "Brea,Appl", R.id.payment_panel_split, R.id.payment_panel_pay, R.id.payment_panel_card);

        JSONArray documents = backend.collection("company-1", "documents");
        double[] totals = {70, 60, 40, 160};
        // For each of the four posted documents, by index, the payments must add up to that
        // document's own total, so no amount carries over from the sale before.
        for (int i = 0; i < totals.length; i++) {
            JSONArray payments = documents.getJSONObject(i).getJSONArray("payments");
            double paid = 0;
            for (int j = 0; j < payments.length(); j++) paid += payments.getJSONObject(j).getDouble("amount");
            assertEquals(totals[i], documents.getJSONObject(i).getDouble("total"), 0.001);
            assertEquals(totals[i], paid, 0.001);
        }
    }

    /** These products (names' starts) found by name and tapped into the cart, these buttons pressed (60 typed after split); waits for the post. */
    private void sell(MainFragment sale, String names, int... buttons) throws Exception {
        // Each name is the start of a product name typed into search; it must narrow the catalogue
        // to one row before that row is tapped into the cart.
        for (String name : names.split(",")) {
            ((EditText) sale.requireView().findViewById(R.id.inputField)).setText(name);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
            MainScreenTests.await(() -> catalogue.getAdapter().getCount() == 1);
            catalogue.performItemClick(catalogue, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONArray documents = backend.collection("company-1", "documents");
        // The count taken before paying lets the wait below tell this sale's post apart from
        // earlier ones.
        int posted = documents.length();
        Thread.sleep(posted > 0 ? 5000 : 0); // the next customer comes after the sale screen's 5 s guard against a double submit
        for (int button : buttons) {
            sale.requireView().findViewById(button).performClick();
            // After split, 60 is typed into the amount field before the next button is pressed.
            if (button == R.id.payment_panel_split) ((EditText) sale.requireView().findViewById(R.id.payment_panel_amount)).setText("60");
        }
        // Each poll advances the looper's clock by one second, so delayed tasks fall due while the
        // wait lasts; the wait ends once one more document has been posted.
        MainScreenTests.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a QR invoice's status is asked 5 s on
            return documents.length() > posted;
        });
    }

    @Test
    public void aYarosCashSaleIsSentAsCashAndKeepsItsFiscalNumber() throws Exception {
        MainScreenTests.bindAppServices();
        // The Yaros app is installed and answers its action.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Installing a package named kg.yaros.kkm, with an activity that answers YAROS_KKM_ACTION,
        // lets the app's lookup of that action find it.
        PackageInfo app = new PackageInfo();
        app.packageName = "kg.yaros.kkm";
        pm.installPackage(app);
        ComponentName yaros = new ComponentName("kg.yaros.kkm", YarosKkmActivity.class.getName());
        pm.addActivityIfNotPresent(yaros);
        IntentFilter filter = new IntentFilter("YAROS_KKM_ACTION");
        // The filter needs CATEGORY_DEFAULT to match an implicit intent passed to startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(yaros, filter);
        Intent next = MainScreenTests.signIn();
        try {
            // Yaros picked in the fiscal register list.
            ActKktConnection registers = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            ((ListView) registers.findViewById(R.id.kkt_connection_list)).performItemClick(null, 10, 10);
            MainFragment sale = MainScreenTests.openSaleScreen(next);
            ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
            catalogue.performItemClick(catalogue, 0, 0);
            MainScreenTests.pay(sale);

            Activity host = sale.requireActivity();
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            // The intent the sale started for a result carries the sale as JSON in its data extra;
            // a cash sale has cashless set to false.
            assertFalse(new JSONObject(started.intent.getStringExtra("data")).getBoolean("cashless"));
            // YarosKkmActivity is built on a copy of that intent and only created. Its result code
            // and intent are then handed back to the sale's host as the answer to that start.
            Activity kkm = Robolectric.buildActivity(YarosKkmActivity.class, new Intent(started.intent)).create().get();
            shadowOf(host).receiveResult(started.intent, shadowOf(kkm).getResultCode(), shadowOf(kkm).getResultIntent());

            JSONArray documents = backend.collection("company-1", "documents");
            MainScreenTests.await(() -> documents.length() > 0);
            JSONObject posted = documents.getJSONObject(0);
            // After the register's answer, the posted document is fiscalized and its url starts
            // with fd_number=1000.
            assertTrue(posted.getBoolean("fiscalized"));
            assertTrue(posted.getString("url").startsWith("fd_number=1000"));
        } finally {
            // The mode is reset whether or not the test passes, so later tests don't start in the
            // Yaros mode.
            DeviceMode.setMode(-1);
        }
    }

    @Test
    public void aBarcodeTypedInSearchIsSoldThroughTheSelectedRegister() throws Exception {
        MainScreenTests.bindAppServices();
        CashboxStub register = CashboxStub.start();
        try {
            Intent next = MainScreenTests.signIn();
            // The Shtrih register at its address, chosen in the register list; the shift opened in the app opens its day.
            LibApp.getPreferences().edit().putString("pref_cashbox_host", register.host()).commit();
            ListView registers = Robolectric.buildActivity(ActKktConnection.class).setup().get().findViewById(R.id.kkt_connection_list);
            // Row 1 of the register list is picked; the assert then checks that it set mode 1.
            registers.performItemClick(null, 1, 1);
            assertEquals(1, DeviceMode.getMode());
            MainFragment sale = MainScreenTests.openSaleScreen(next);
            assertTrue(register.isShiftOpen());

            EditText search = sale.requireView().findViewById(R.id.inputField);
            search.setText("4600000000011");
            // The search key action sends the typed barcode. The checks below show the found
            // product, Water 0.5 l, sold at 30 in cash.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idle();
            MainScreenTests.pay(sale);

            JSONArray documents = backend.collection("company-1", "documents");
            MainScreenTests.await(() -> documents.length() > 0);
            assertEquals(1, register.receipts().length());
            // Exactly one receipt reached the register, paid 30 in cash, and the backend's copy is
            // fiscalized.
            assertEquals(30.0, register.receipts().getJSONObject(0).getDouble("cash"), 0.001);
            assertEquals("Water 0.5 l", documents.getJSONObject(0).getJSONArray("items").getJSONObject(0).getJSONObject("product").getString("name"));
            assertTrue(documents.getJSONObject(0).getBoolean("fiscalized"));
        } finally {
            DeviceMode.setMode(-1);
            // The register is stopped in finally so its service doesn't stay up for later tests.
            register.stop();
        }
    }

    @Test
    public void aReceiptInTheShiftsListIsReprintedAndReturned() throws Exception {
        MainScreenTests.bindAppServices();
        Intent next = MainScreenTests.signIn();
        MainScreenTests.sync();
        ActMain main = MainScreenTests.openMain(next);
        // The shift is opened before postSale because postSale stamps the sale with
        // LibHelper.getShiftId().
        MainScreenTests.openShift(main);
        // A sale of the open shift, posted earlier.
        postSale(new Document("sale-1", new DocumentParams(DocumentType.SALE)));
        LanPrinter printer = LanPrinter.start();
        Fragment receipt = openReceipt(main, printer);
        // The receipt total comes from postSale's one line, 30 × 2 = 60.
        assertEquals("60.00", ((TextView) receipt.requireView().findViewById(R.id.receipt_total_sum)).getText().toString());

        // The action menu's Print reprints it on the chosen printer, its Return opens the return screen with the sale.
        MainScreenTests.chooseAction(receipt, R.id.action_print);
        // The first printout the printer collects must name the sold product.
        assertTrue(new String(printer.await(1, 5000).get(0), "UTF-8").contains("Water 0.5 l"));
        // The printer is stopped once the reprint is checked, before the return.
        printer.stop();
        MainScreenTests.chooseAction(receipt, R.id.action_return);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The sync's pending result (ActMain) may be recorded first; the return screen is the one started after it.
        MainScreenTests.await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && !ActMain.class.getName().equals(started[0].intent.getComponent().getClassName()));
        assertEquals(ActReturnBySale.class.getName(), started[0].intent.getComponent().getClassName());
        // The return screen receives the original sale, id sale-1, under its KEY_DOCUMENT_SALE
        // extra.
        assertEquals("sale-1", ((Document) started[0].intent.getSerializableExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_SALE")).getId());

        // The return screen answers with the return; its totals are shown.
        Document back = new Document(new DocumentParams(DocumentType.RETURN_SALE));
        // The return is built by hand: a total of 30, half the sale, refunded by one payment of
        // 30.
        back.setTotal(30);
        ArrayList<DocumentPayment> refunds = new ArrayList<>();
        refunds.add(new DocumentPayment(null, 30, "", "", "", "", 1));
        back.setPayments(refunds);
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_RESULT", back));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog's payment list shows the return's totals.
        ListView totals = ShadowDialog.getLatestDialog().findViewById(R.id.payment_list);
        assertEquals(2, totals.getAdapter().getCount()); // cash 30, total 30
    }

    /** Webkassa logged in on its screen: Print registers a fiscal receipt that has no check once, then prints it with its check. */
    @Test
    public void aWebkassaReceiptIsRegisteredOnceAndThenPrinted() throws Exception {
        MainScreenTests.bindAppServices();
        CloudRegisterStub service = CloudRegisterStub.start();
        LanPrinter printer = LanPrinter.start();
        try {
            Intent next = MainScreenTests.signIn();
            LibApp.getPreferences().edit().putString("pref_api_host", service.baseUrl()).commit();
            ActKktConnection registers = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            ((ListView) registers.findViewById(R.id.kkt_connection_list)).performItemClick(null, 5, 5);
            // Row 5 opens the Webkassa login screen for a result rather than setting the mode
            // straight away.
            Intent started = shadowOf(registers).getNextStartedActivityForResult().intent;
            // The login screen is built on that same intent, so its result can be handed back to
            // the register list below.
            ActKktConnectionWebkassaKZ webkassa = Robolectric.buildActivity(ActKktConnectionWebkassaKZ.class, started).setup().get();
            ((EditText) webkassa.findViewById(R.id.input_email)).setText("cashier@shop.test");
            ((EditText) webkassa.findViewById(R.id.input_password)).setText("cashier-pass");
            webkassa.findViewById(R.id.btn_connect).performClick();
            String picker = String.valueOf(R.id.dialog_menu_messagelist);
            // Dialogs are found by their tag, the string form of an R.id value. Connecting brings
            // up the picker, and tapping the cashboxes field opens the cashbox list.
            MainScreenTests.await(() -> webkassa.getSupportFragmentManager().findFragmentByTag(picker) != null);
            webkassa.findViewById(R.id.cashboxes_textview).performClick();
            String boxes = String.valueOf(R.id.dialog_select_cashboxes);
            MainScreenTests.await(() -> webkassa.getSupportFragmentManager().findFragmentByTag(boxes) != null);
            ListView rows = ((AlertDialog) ((DialogFragment) webkassa.getSupportFragmentManager().findFragmentByTag(boxes)).getDialog()).getListView();
            MainScreenTests.await(() -> rows.getCount() > 0);
            // The first row is clicked with its child view when the list has laid one out, else
            // with null.
            rows.performItemClick(rows.getChildCount() > 0 ? rows.getChildAt(0) : null, 0, 0);
            ((DialogFragment) webkassa.getSupportFragmentManager().findFragmentByTag(picker)).dismiss();
            // The looper is idled after the picker is dismissed, before the login screen's result
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Handing the login screen's result to the register list sets device mode 5.
            shadowOf(registers).receiveResult(started, shadowOf(webkassa).getResultCode(), shadowOf(webkassa).getResultIntent());
            assertEquals(5, DeviceMode.getMode());

            MainScreenTests.sync();
            ActMain main = MainScreenTests.openMain(next);
            MainScreenTests.openShift(main);
            // A fiscal sale of the shift, posted without a check from the register.
            Document sale = new Document("sale-1", new DocumentParams(DocumentType.SALE));
            // The sale is marked fiscalized but carries no check from the register, which is the
            // case Print has to register first.
            sale.setFiscalized(true);
            postSale(sale);
            Fragment receipt = openReceipt(main, printer);

            // Print asks, then registers it; the register's lines are printed.
            MainScreenTests.chooseAction(receipt, R.id.action_print);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreenTests.await(() -> printer.printouts().size() == 1);
            assertTrue(new String(printer.printouts().get(0), "UTF-8").contains("60.0")); // the register's line for the sale
            // Print again: the check is printed, with no new one.
            MainScreenTests.chooseAction(receipt, R.id.action_print);
            MainScreenTests.await(() -> printer.printouts().size() == 2);
        } finally {
            DeviceMode.setMode(-1);
            printer.stop();
            service.stop();
        }
    }

    /** Posts the sale (Water 0.5 l x2, 60 in cash) in the open shift, as an earlier sale of it. */
    private void postSale(Document sale) throws Exception {
        // The fixed number 17 and the current shift id place the sale among the open shift's
        // receipts.
        sale.setNumber("17");
        sale.setShiftId(LibHelper.getShiftId());
        sale.setSource(new Client2("store-1", "Main store", new ContragentInfo(ContragentKind.STORE)));
        sale.setTarget(new Client2("client-1", "Walk-in customer", new ContragentInfo(ContragentKind.CLIENT)));
        DocumentItem item = new DocumentItem(new Product("product-1", "Water 0.5 l"));
        item.setPrice(30);
        item.setQuantity(2);
        sale.getItems().add(item);
        // recalculate derives the totals from the one line, 30 × 2 = 60, before the cash payment
        // of 60 is attached.
        sale.recalculate();
        ArrayList<DocumentPayment> payments = new ArrayList<>();
        payments.add(new DocumentPayment(null, 60, "", "", "", "", 1));
        sale.setPayments(payments);
        // The sale goes straight into the backend's documents, so the app sees it only after the
        // sync in openReceipt.
        backend.collection("company-1", "documents").put(sale.toJson());
    }

    /** With the printer chosen and the sale synced, the sync's end (as the sync service reports it) lists the shift's receipts; the sale is tapped. */
    private static Fragment openReceipt(ActMain main, LanPrinter printer) throws Exception {
        // A LAN printer at the test printer's host and port, enabled and saved, is where Print
        // sends receipts.
        Printer chosen = new Printer();
        chosen.setAddress(new InetSocketAddress(printer.host(), printer.port()));
        chosen.setConnection(new ConnectionConfig(ConnectionType.LAN));
        chosen.setEnabled(true);
        AppSettings.savePrinter(chosen);
        // This sync brings in the sale from postSale before the shift's receipts are listed.
        MainScreenTests.sync();
        return MainScreenTests.openShiftReceipt(main);
    }
}

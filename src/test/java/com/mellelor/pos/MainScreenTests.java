package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.sberbank.SberAIDLService;
import com.mellelor.pos.settings.ActSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.ui.main.MainFragment;
import app.ui.main.MoneyFragment;
import stubs.backend.BackendStub;
import w0.CacheManager;
import w0.Formatter;

/** What the screen tests share: the app's services bound as Android binds them, the fresh local store, the sign-in. */
public final class MainScreenTests {

    private MainScreenTests() {
    }

    /** The local store outlives a test: the next test starts from a fresh one, not from an earlier test's documents. */
    public static void freshLocalStore() throws Exception {
        java.lang.reflect.Field store = CacheManager.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // An earlier test's requests still on their way answer no later test.
        java.lang.reflect.Field client = com.mellelor.pos.lib.VolleyApiClient.class.getDeclaredField("instance");
        client.setAccessible(true);
        if (client.get(null) != null) {
            java.lang.reflect.Field queue = com.mellelor.pos.lib.VolleyApiClient.class.getDeclaredField("queue");
            queue.setAccessible(true);
            ((com.android.volley.RequestQueue) queue.get(client.get(null))).cancelAll(request -> true);
        }
    }

    /** The screens bind the sync service and the Sber terminal service; each gets its own binder. No Sber terminal app is installed. */
    public static void bindAppServices() {
        bindAppServices(false);
    }

    /** As bindAppServices(), with or without the Sber terminal app installed. */
    public static void bindAppServices(boolean sberTerminal) {
        ComponentName terminal = new ComponentName("ru.sberbank.upos_driver_test", "ru.sberbank.uposnative.aidl.UposTspClientAidlService");
        if (sberTerminal) {
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(terminal,
                    Robolectric.setupService(ru.sberbank.uposnative.aidl.UposTspClientAidlService.class).onBind(null));
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(terminal);
        }
        SberAIDLService.connected = false; // an earlier test's Sber terminal is gone
        bindable(ServiceSync.class, Robolectric.buildService(ServiceSync.class).create().get().onBind(null));
        bindable(SberAIDLService.class, Robolectric.buildService(SberAIDLService.class).create().get().onBind(null));
    }

    public static void bindable(Class<?> service, IBinder binder) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 1000 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** A change to the backend stand-in's seed: a shop's settings or data as its owner set them up. */
    public interface SeedChange {
        void apply(JSONObject seed) throws JSONException;
    }

    /** Starts the backend stand-in from its seed with the change, and points the app's backend setting at it. */
    public static BackendStub startBackend(SeedChange change) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "backend", "seed.json")), StandardCharsets.UTF_8));
        change.apply(seed);
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        BackendStub backend = BackendStub.start(file);
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl()).commit();
        LibApp.reloadApiHost();
        return backend;
    }

    /** Signs in on ActStart as the owner, as a user would, and gives the main screen's intent that the login starts. */
    public static Intent signIn() throws InterruptedException {
        ActStart start = Robolectric.buildActivity(ActStart.class).setup().get();
        start.findViewById(R.id.info_container).performClick();
        ((EditText) start.findViewById(R.id.login)).setText("owner@shop.test");
        ((EditText) start.findViewById(R.id.password)).setText("owner-pass");
        start.findViewById(R.id.loginBtnRipple).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
        assertEquals(ActMain.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Points the app's backend setting at the stand-in (the consent prompt already confirmed) and starts from a fresh local store. */
    public static BackendStub pointAt(BackendStub backend) throws Exception {
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putBoolean("show_confirm_image_client", false).commit();
        LibApp.reloadApiHost();
        freshLocalStore();
        return backend;
    }

    /** The owner signed in against the backend stand-in, as the app starts; gives the main screen's intent. */
    public static Intent signIn(BackendStub backend) throws Exception {
        pointAt(backend);
        bindAppServices();
        return signIn();
    }

    /** The activity's shown input dialog (SingleInputDialog) with this id: the text typed, then OK. */
    public static void type(FragmentActivity activity, int dialogId, String text) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogId));
        ((EditText) dialog.requireView().findViewById(R.id.dialogInput)).setText(text);
        dialog.requireView().findViewById(R.id.dialogOkBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen that the intent names. */
    public static ActMain openMain(Intent intent) {
        ActMain main = Robolectric.buildActivity(ActMain.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The catalogue, customers, registers and documents, as the sync service started after the login pulls them. */
    public static void sync() throws Exception {
        ServiceController<ServiceSync> sync = Robolectric.buildService(ServiceSync.class, new Intent()).create();
        sync.startCommand(0, 1);
        await(() -> shadowOf(sync.get()).isStoppedBySelf());
    }

    /** The screen that the main screen shows now. */
    public static Fragment screen(ActMain main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The drawer's row with this id as the drawer draws it now. */
    public static View drawerRow(ActMain main, int rowId) {
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.menu_drawer).getView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItemId(position) == rowId) {
                return list.getAdapter().getView(position, null, list);
            }
        }
        throw new AssertionError("no drawer row " + rowId);
    }

    /** Taps the drawer's row with this id. */
    public static void tapDrawerRow(ActMain main, int rowId) {
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.menu_drawer).getView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItemId(position) == rowId) {
                list.performItemClick(null, position, rowId);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + rowId);
    }

    /** Opens a shift as a user does: the drawer's Money row, the first register picked, confirmed; the money screen follows. */
    public static void openShift(ActMain main) throws InterruptedException {
        tapDrawerRow(main, R.id.menu_money);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        DialogFragment open = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("2131362243");
        open.getDialog().findViewById(R.id.button_confirm).performClick();
        await(() -> screen(main) instanceof MoneyFragment);
    }

    /** Pays the sale screen's cart in cash. */
    public static void pay(MainFragment sale) {
        // A press on the totals closes the catalogue where it is open (phone layout), the next opens the payment.
        for (int i = 0; i < 2 && !sale.requireView().findViewById(R.id.payment_panel_pay).isShown(); i++) {
            sale.requireView().findViewById(R.id.checkoutButton).performClick();
        }
        sale.requireView().findViewById(R.id.payment_panel_pay).performClick();
    }

    /** After the sync, the main screen with a shift opened in it, back on the sale screen. */
    public static MainFragment openSaleScreen(Intent next) throws Exception {
        sync();
        ActMain main = openMain(next);
        openShift(main);
        tapDrawerRow(main, R.id.menu_my_orders);
        return (MainFragment) screen(main);
    }

    /** Taps the settings row with this title. */
    public static void tapRow(ActSettings screen, int titleRes) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(screen.getString(titleRes))) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + screen.getString(titleRes));
    }

    /** Bread and Water found by name, tapped into the cart, paid in cash (70). */
    public static void sellBreadAndWater(MainFragment sale) throws Exception {
        for (String name : new String[]{"Brea", "Wate"}) {
            ((EditText) sale.requireView().findViewById(R.id.inputField)).setText(name);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
            await(() -> catalogue.getAdapter().getCount() == 1);
            catalogue.performItemClick(catalogue, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(70.0, sale.getCurrentDocument().getTotal(), 0.001);
        pay(sale);
    }

    /** Picks a row of the sheet dialog shown under this dialog id. */
    public static void pickInSheet(FragmentActivity screen, int dialogId, int listId, int position) {
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(dialogId));
        ListView list = dialog.getDialog().findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings > cashless payments > the (synced) terminal > the till's cash account: the terminal pays into it. */
    public static void linkTheTerminalToTheTill() throws InterruptedException {
        ActSettings screen = Robolectric.buildActivity(ActSettings.class).setup().get();
        tapRow(screen, R.string.cashless_payments);
        pickInSheet(screen, R.id.dialog_cashless_terminal, R.id.list, 0);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActTerminals terminal = Robolectric.buildActivity(ActTerminals.class, intent).setup().get();
        ((View) terminal.findViewById(R.id.summary).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickInSheet(terminal, R.id.dialog_cashless_account, R.id.accountList, 1); // "account-1:Till 1 cash"
        await(() -> !Formatter.getCategory("account-1").isEmpty());
    }

    /** The catalogue's first product put on the sale, and the payment panel opened for it. */
    public static void checkout(MainFragment sale) {
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
    }

    /** The first payment of the one document the backend is sent. */
    public static JSONObject postedPayment(BackendStub backend) throws Exception {
        JSONArray documents = backend.collection("company-1", "documents");
        await(() -> documents.length() > 0);
        for (int i = 0; i < 30; i++) { // the app's calls after the save (the customer's refresh) land within the test
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, documents.length());
        return documents.getJSONObject(0).getJSONArray("payments").getJSONObject(0);
    }

    /** The sync's end, as the sync service reports it, lists the shift's receipts; the first is opened and its full copy loaded. */
    public static Fragment openShiftReceipt(ActMain main) throws Exception {
        main.onActivityResult(0, 2131363262, null);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView receipts = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("2131362221"))
                .getDialog().findViewById(R.id.list_view);
        await(() -> receipts.getAdapter() != null && receipts.getAdapter().getItemCount() > 0);
        receipts.measure(0, 0);
        receipts.layout(0, 0, 1000, 1000);
        receipts.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment receipt = screen(main);
        java.lang.reflect.Field loaded = receipt.getClass().getDeclaredField("loaded");
        loaded.setAccessible(true);
        await(() -> {
            try {
                return (Boolean) loaded.get(receipt);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return receipt;
    }

    /** Chooses this action in the receipt's action menu. */
    public static void chooseAction(Fragment receipt, int action) {
        receipt.requireView().findViewById(R.id.btn_action_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView actions = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int position = 0;
        while (actions.getAdapter().getItemId(position) != action) position++;
        actions.performItemClick(null, position, action);
    }

    /**
     * The sale's first line returned as a user does: the sync's end lists the shift's receipts, the sale is tapped, its
     * action menu's Return opens the return screen, the first line's plus, then the cash refund. Gives the return screen.
     */
    public static ActReturnBySale returnFirstLine(ActMain main) throws Exception {
        sync();
        chooseAction(openShiftReceipt(main), R.id.action_return);
        // The sync's pending result (a start of ActMain) may come first.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).getNextStartedActivityForResult().intent) != null
                && new ComponentName(main, ActReturnBySale.class).equals(started[0].getComponent()));
        ActReturnBySale back = Robolectric.buildActivity(ActReturnBySale.class, started[0]).setup().get();
        RecyclerView lines = back.findViewById(R.id.productList);
        lines.measure(0, 0);
        lines.layout(0, 0, 480, 800);
        lines.getChildAt(0).findViewById(R.id.plusButton).performClick();
        back.findViewById(R.id.cashSumButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return back;
    }

    /** A cash in of this sum from the drawer's Money row: the money screen's in card, the amount typed, saved. */
    public static void cashIn(ActMain main, String sum) throws InterruptedException {
        tapDrawerRow(main, R.id.menu_money);
        screen(main).requireView().findViewById(R.id.card_debit).performClick();
        Intent[] started = new Intent[1]; // the sync's pending result (a start of ActMain) may come first
        await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && new ComponentName(main, ActMoney.class).equals(started[0].getComponent()));
        ActMoney form = Robolectric.buildActivity(ActMoney.class, started[0]).setup().get();
        ((EditText) form.findViewById(R.id.entry_operation_amount)).setText(sum);
        ((EditText) form.findViewById(R.id.entry_description)).setText("float");
        form.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_save));
        await(form::isFinishing);
    }

    /** The shift closed as a user does: the drawer's register row, its close, the shift dialog's close, confirmed. */
    public static void closeShift(ActMain main) throws InterruptedException {
        tapDrawerRow(main, R.id.menu_cash_register);
        DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dialog_shift));
        info.getDialog().findViewById(R.id.btnCashRegisterClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment current = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dlg_current_shift));
        current.getDialog().findViewById(R.id.btnCloseShift).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dlg_current_shift)) == null);
    }

    /** O!Dengi connected as a user does: the drawer's QR row, the shop's sid and password, OK; its result handed back. */
    public static void connectODengi(ActMain main) throws InterruptedException {
        tapDrawerRow(main, R.id.menu_qr_connection);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ActQrConnectionODengi connection = Robolectric.buildActivity(ActQrConnectionODengi.class, started.intent).setup().get();
        ((EditText) connection.findViewById(R.id.sid_input)).setText("shop-sid");
        ((EditText) connection.findViewById(R.id.password_input)).setText("shop-secret");
        connection.findViewById(R.id.button_ok).performClick();
        await(connection::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(connection).getResultCode(), shadowOf(connection).getResultIntent());
    }
}

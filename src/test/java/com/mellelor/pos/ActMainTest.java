/*
 * Drives ActMain under Robolectric after a sign-in through the MainScreenTests helpers, against a
 * BackendStub started before each test and stopped after it. Each test taps drawer rows or
 * buttons, idles the main looper so posted work runs, then reads the fragment manager, the latest
 * dialog or toast and the next started activity to see what opened. Results are then checked in
 * the backend's per-company collections, the preferences and LibHelper's shift id. Tests that open
 * a shift or sell call signIn, sync, openMain and openShift in that order. Register tests set the
 * static DeviceMode to 11 through openOnNewCas and set it back to -1 in a finally block.
 */
package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mellelor.pos.MainScreenTests.drawerRow;
import static com.mellelor.pos.MainScreenTests.screen;
import static com.mellelor.pos.MainScreenTests.tapDrawerRow;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.sberbank.SberAIDLService;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.dialog.CashRegisterInfoDialog;
import app.dialog.DiagnosticsDialog;
import app.dialog.OpenDocsDialog;
import app.dialog.OpenShiftDialog;
import app.dialog.StoreSelectionDialog;
import app.dialog.TerminalsSettingsDialog;
import app.dialog.WebkassaSetupDialog;
import app.model.Product;
import app.model.Store;
import app.resources.CartView;
import app.ui.main.ClientSearchFragment;
import app.ui.main.MainFragment;
import app.ui.main.MoneyFragment;
import app.ui.main.ShiftDetailFragment;
import app.ui.main.ShiftFragment;
import com.mellelor.pos.settings.ActSettings;
import fragment.ReturnSaleFragment;
import stubs.backend.BackendStub;
import stubs.fiscal.NewCasStub;
import w0.CacheManager;

/**
 * The main screen as the login opens it, against the backend stand-in: the drawer's rows open the
 * screens, and the screen lock's cancel logs out back to ActStart.
 */
@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    /**
     * Per-test backend; sell() and the shift checks poll arrays fetched once from it, so they rely
     * on those arrays showing later posts.
     */
    private BackendStub backend;

    @Before
    public void pointAtBackend() throws Exception {
        // The app is pointed at the new backend before the cache is opened for company-1, the
        // company whose collections every test reads.
        backend = MainScreenTests.pointAt(BackendStub.start());
        CacheManager.init(RuntimeEnvironment.getApplication(), "company-1");
        MainScreenTests.bindAppServices();
    }

    @After
    public void stopBackend() {
        // Stopped after each test so the next one starts with a fresh backend.
        backend.stop();
    }

    /** Signs in on ActStart as a user would and starts the main screen it opens. */
    private static ActMain signInAndOpenMain() throws InterruptedException {
        // signIn returns the intent ActStart would start; openMain starts ActMain with it.
        return MainScreenTests.openMain(MainScreenTests.signIn());
    }

    @Test
    public void startsOnTheSaleScreenAndTheDrawerOpensTheShifts() throws Exception {
        ActMain main = signInAndOpenMain();
        // The sale screen is the first fragment shown after the login.
        assertTrue(screen(main) instanceof MainFragment);

        tapDrawerRow(main, R.id.menu_shifts);
        assertTrue(screen(main) instanceof ShiftFragment);

        // The sync row shows the sync switch its tap turns on (nothing waits to be sent).
        tapDrawerRow(main, R.id.menu_connectivity_status);
        ImageView syncStatus = drawerRow(main, R.id.menu_connectivity_status).findViewById(R.id.drawer_item_statusview);
        // Compares the drawable's source resource id, since the drawable objects themselves are
        // not comparable.
        assertEquals(R.drawable.ic_online_24dp, shadowOf(syncStatus.getDrawable()).getCreatedFromResId());

        // Without an open shift the money row asks to open one first.
        tapDrawerRow(main, R.id.menu_money);
        // Dialogs here are tagged with their id as a string, so the ask-to-open-a-shift dialog is
        // found by that tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dialog_fe_shift)));

        // clear() reports a null key to the screen's preference listener.
        LibApp.getPreferences().edit().clear().commit();
        // The looper is idled so the listener runs; the activity must not finish on the null key.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void screenLockCancelledLogsOutToTheLoginScreen() throws Exception {
        ActMain main = signInAndOpenMain();
        // The lock is opened as the action bar item would open it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_lock));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment lock = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.dlg_password));
        // The blocked flag is set while the lock shows, before any button is pressed.
        assertTrue(LibApp.getPreferences().getBoolean("pref_blocked", false));

        // Cancel on the lock dialog logs out rather than just closing it.
        lock.requireView().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // The logout starts ActStart and clears both the login and the blocked flag.
        assertEquals(ActStart.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LibApp.getPreferences().contains("pref_login"));
        assertFalse(LibApp.getPreferences().contains("pref_blocked"));
    }

    @Test
    public void theDrawerFooterLogsOutAndTheSaleScreenBarOpensTheParkedDocuments() throws Exception {
        ActMain main = signInAndOpenMain();
        // The parked documents button sits on the sale screen's own view, not on the action bar.
        screen(main).requireView().findViewById(R.id.action_open_docs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dlg_open_docs)) instanceof OpenDocsDialog);

        // The drawer fragment's view is the list itself.
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.menu_drawer).getView();
        // The footer is the adapter's last item; a null convertView makes the adapter build a
        // fresh footer view to click.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.findViewById(R.id.action_logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals(ActStart.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LibApp.getPreferences().contains("pref_login"));
    }

    /** After the login, the registers as the sync pulls them and the NewCas register (mode 11) chosen; the main screen. */
    private static ActMain openOnNewCas(NewCasStub register) throws Exception {
        // The sign-in comes before the sync, and both before the port and mode are set, so the
        // main screen starts with the registers pulled and the NewCas port and mode in place.
        Intent next = MainScreenTests.signIn();
        MainScreenTests.sync();
        LibApp.getPreferences().edit().putString("new_cas_port_key", register.port()).commit();
        DeviceMode.setMode(11);
        return MainScreenTests.openMain(next);
    }

    @Test
    public void aShiftOpenedOnTheRegisterFromTheMoneyRowClosesWithItsZReport() throws Exception {
        NewCasStub register = NewCasStub.start();
        try {
            ActMain main = openOnNewCas(register);

            // Money without a shift asks to open one: a register picked, then confirmed; the money screen follows.
            MainScreenTests.openShift(main);
            assertTrue(register.isDayOpen());
            JSONArray shifts = backend.collection("company-1", "shifts");
            // The app's current shift id is the id of the first shift the backend received.
            assertEquals(shifts.getJSONObject(0).getString("_id"), LibHelper.getShiftId());

            // The register row's close button, then the shift dialog's close, confirmed.
            tapDrawerRow(main, R.id.menu_cash_register);
            DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dialog_shift));
            // It shows the shift's store, register and opening money (the register's 500).
            assertEquals(main.getString(R.string.store_x, "Main store"), text(info.getDialog(), R.id.txtStoreLabel));
            assertEquals(main.getString(R.string.cash_register_x, "Till 1"), text(info.getDialog(), R.id.txtRegister));
            assertTrue(text(info.getDialog(), R.id.txtMoney).contains("500"));
            info.getDialog().findViewById(R.id.btnCashRegisterClose).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment current = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dlg_current_shift));
            current.getDialog().findViewById(R.id.btnCloseShift).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Closing runs in the background, so the test waits until the shift dialog is gone
            // before checking.
            MainScreenTests.await(() -> main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dlg_current_shift)) == null);

            // One Z report on the register, the shift closed on the backend, and the app's shift
            // id emptied.
            assertEquals(1, register.zReports());
            assertFalse(shifts.getJSONObject(0).isNull("closed_at"));
            assertEquals("", LibHelper.getShiftId());
        } finally {
            // Reset in finally so a failed assertion does not leave later tests in register mode.
            DeviceMode.setMode(-1);
            register.stop();
        }
    }

    @Test
    public void aStorePickedFromTheDrawerIsTheTitlesAndTheSaleScreens() throws Exception {
        Intent next = MainScreenTests.signIn();
        MainScreenTests.sync(); // the seed's two stores, as the sync pulls them
        ActMain main = MainScreenTests.openMain(next);
        tapDrawerRow(main, R.id.menu_stores);
        DialogFragment stores = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.dlg_store_selection));
        ListView list = stores.requireView().findViewById(R.id.list);
        // Position 1 is the second of the seed's two stores, the one named Station store with id
        // store-2.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();

        // The store's name goes into the title after the screen's name.
        assertEquals("Sale (Station store)", main.getSupportActionBar().getTitle().toString());
        // The sale's current document takes the picked store as its source.
        Store store = (Store) ((MainFragment) screen(main)).getCurrentDocument().getSource();
        assertEquals("store-2", store.getId());
        assertEquals("S2", store.getCode());
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The drawer's row (sale or return), the products of these barcodes typed in search, paid in cash; waits for the post. */
    private void sell(ActMain main, int row, String... barcodes) throws Exception {
        // The count before the sale lets the wait below tell the new post apart from earlier ones.
        JSONArray documents = backend.collection("company-1", "documents");
        int posted = documents.length();
        tapDrawerRow(main, row);
        MainFragment sale = (MainFragment) screen(main);
        EditText search = sale.requireView().findViewById(R.id.inputField);
        for (String barcode : barcodes) {
            search.setText(barcode);
            // The search action on the field adds the product found for the typed barcode.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            shadowOf(Looper.getMainLooper()).idle();
        }
        MainScreenTests.pay(sale);
        // Posted, and its answer taken in (the app's own copy marked synced).
        MainScreenTests.await(() -> documents.length() > posted
                && ((java.util.List<app.model.Document>) CacheManager.getDocuments()).stream().allMatch(app.model.Document::isSynced));
        sale.requireView().findViewById(R.id.payment_panel_cancel).performClick(); // the cashier closes the paid receipt
    }

    @Test
    public void theShiftsDetailsShowItsSalesReturnsAndCashIn() throws Exception {
        Intent next = MainScreenTests.signIn();
        MainScreenTests.sync();
        ActMain main = MainScreenTests.openMain(next);
        // The shift opens with the register's 500.00.
        MainScreenTests.openShift(main);
        // A cash in of 150.50 from the money screen's in card.
        screen(main).requireView().findViewById(R.id.card_debit).performClick();
        // The card only starts ActMoney; the test builds the activity from that intent itself.
        ActMoney form = Robolectric.buildActivity(ActMoney.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.entry_operation_amount)).setText("150.50");
        ((EditText) form.findViewById(R.id.entry_description)).setText("float");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The save finishes the form once the cash in is done.
        MainScreenTests.await(form::isFinishing);
        // Bread and water sold, the bread returned.
        sell(main, R.id.menu_my_orders, "4600000000035", "4600000000011");
        sell(main, R.id.menu_return, "4600000000035");

        // The shifts row lists the shift; its tap opens the details.
        tapDrawerRow(main, R.id.menu_shifts);
        RecyclerView list = screen(main).requireView().findViewById(R.id.list);
        // The list fills in the background; two rows are the day header and the one shift.
        MainScreenTests.await(() -> list.getAdapter().getItemCount() == 2); // the day's header and the shift
        // The RecyclerView is measured and laid out by hand, without which it has no view holders
        // to click.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Position 1 is the shift; position 0 is the day header.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ActDetail details = Robolectric.buildActivity(ActDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("500.00", ((TextView) details.findViewById(R.id.shift_summary_opening)).getText().toString());
        assertEquals("70.00", ((TextView) details.findViewById(R.id.shift_summary_sales)).getText().toString());
        assertEquals("40.00", ((TextView) details.findViewById(R.id.shift_summary_refunds)).getText().toString());
        // Closing is opening plus cash in plus sales minus refunds: 500.00 + 150.50 + 70.00 -
        // 40.00 = 680.50.
        assertEquals("680.50", ((TextView) details.findViewById(R.id.shift_summary_closing)).getText().toString());
    }

    @Test
    public void theShiftsRowClosesTheShiftAfterASaleWithItsZReport() throws Exception {
        NewCasStub register = NewCasStub.start();
        try {
            ActMain main = openOnNewCas(register);
            MainScreenTests.openShift(main); // with the register's 500.00
            sell(main, R.id.menu_my_orders, "4600000000035", "4600000000011");
            sell(main, R.id.menu_return, "4600000000035");

            // The shifts screen's close asks with the cash now in the drawer (500 + 70 - 40), confirmed: the posted sale does not hold it back.
            tapDrawerRow(main, R.id.menu_shifts);
            screen(main).requireView().findViewById(R.id.pref_close_shift).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            // The prompt computes the sum in the background, so the test waits for its progress
            // bar to go.
            MainScreenTests.await(() -> prompt.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            // 500.00 + 70.00 - 40.00 = 530.00, as the confirm message shows it.
            assertEquals(main.getString(R.string.dialog_confirm_close_shift_msg, "530.00"), text(prompt, R.id.message));
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            JSONArray shifts = backend.collection("company-1", "shifts");
            // The close is posted in the background, so the test waits for the backend's
            // closed_at.
            MainScreenTests.await(() -> !shifts.optJSONObject(0).isNull("closed_at"));
            assertEquals(1, register.zReports());

            // The next shift opens with the cash the closed one left.
            MainScreenTests.await(() -> LibHelper.getShiftId().isEmpty());
            MainScreenTests.openShift(main);
            tapDrawerRow(main, R.id.menu_cash_register);
            DialogFragment info = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dialog_shift));
            // The new shift's opening money is the 530.00 the closed shift left.
            assertEquals(main.getString(R.string.initial_amount_x, "530.00"), text(info.getDialog(), R.id.txtMoney));
        } finally {
            DeviceMode.setMode(-1);
            register.stop();
        }
    }

    @Test
    public void aSalesReceiptShowsTodaysDate() throws Exception {
        Intent next = MainScreenTests.signIn();
        MainScreenTests.sync();
        ActMain main = MainScreenTests.openMain(next);
        MainScreenTests.openShift(main);
        sell(main, R.id.menu_my_orders, "4600000000035");

        String date = ((TextView) MainScreenTests.openShiftReceipt(main).requireView().findViewById(R.id.receipt_date)).getText().toString();
        // The expected text is today in the default locale's long date format; the assertion
        // message shows the text found.
        assertTrue(date, date.contains(java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(new java.util.Date())));
    }

    @Test
    public void aProductsCardShowsTheProductAndItsCloseButtonLeaves() throws Exception {
        // A product built straight from JSON, with no sign-in or backend needed.
        Product product = Product.fromJson(new JSONObject().put("_id", "p-1").put("name", "Tea").put("code", "7").put("price", 5));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActDialogProduct.class).putExtra("arg_object", product);
        ActDialogProduct card = Robolectric.buildActivity(ActDialogProduct.class, intent).setup().get();
        // The card's content fragment is a ShiftDetailFragment.
        assertTrue(card.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ShiftDetailFragment);
        assertEquals("Tea", ((android.widget.TextView) card.findViewById(R.id.image_text_title)).getText().toString());
        // The close button finishes the card activity.
        card.findViewById(R.id.shift_detail_close).performClick();
        assertTrue(card.isFinishing());
    }

    @Test
    public void theCartsCommentButtonPutsTheTypedCommentOnTheDocument() throws Exception {
        ActMain main = signInAndOpenMain();
        MainFragment sale = (MainFragment) screen(main);
        // The cart's listener, as CartView calls it for its comment button.
        java.lang.reflect.Field listener = MainFragment.class.getDeclaredField("clickHandler");
        listener.setAccessible(true);
        ((CartView.ItemActionListener) listener.get(sale)).onItemAction(R.id.document_comment, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment comment = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(R.id.dlg_document_comment));
        ((EditText) comment.getDialog().findViewById(com.mellelor.pos.lib.R.id.editText1)).setText(" To the door ");
        ((AlertDialog) comment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The comment is stored trimmed of the spaces typed around it.
        assertEquals("To the door", sale.getCurrentDocument().getMessage());
    }

    /**
     * Drawer > payment terminals > primary button: page 1 lists the terminals and refuses a new one without a name; named,
     * it is saved, a bank picked on page 2, its details on page 3.
     */
    @Test
    public void theTerminalWizardGoesThroughItsThreePagesAndSavesTheTerminal() throws Exception {
        ActMain main = signInAndOpenMain();
        tapDrawerRow(main, R.id.menu_terminal_settings);
        // The wizard is found by a fixed tag string, so the test breaks if the dialog's tag
        // changes.
        View wizard = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("2131362269")).requireView();
        // The wizard loads the terminals in the background before showing its first view.
        MainScreenTests.await(() -> wizard.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertTrue(wizard.findViewById(R.id.remember_switch).isShown() && !wizard.findViewById(R.id.list).isShown());
        wizard.findViewById(R.id.dlg_terminals_settings_btn_primary).performClick();
        // The primary button shows the terminal list and the new-terminal panel.
        assertTrue(wizard.findViewById(R.id.list).isShown() && wizard.findViewById(R.id.panel_new).isShown());
        assertFalse(wizard.findViewById(R.id.banks_spinner).isShown() || wizard.findViewById(R.id.input_name).isShown());

        wizard.findViewById(R.id.panel_new).performClick();
        assertTrue(wizard.findViewById(R.id.input).isShown());
        JSONArray accounts = backend.collection("company-1", "accounts");
        int before = accounts.length();
        // Next with an empty name must keep page 0, post no account and show the name toast.
        wizard.findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewFlipper) wizard.findViewById(R.id.content_flipper)).getDisplayedChild());
        assertEquals(before, backend.collection("company-1", "accounts").length());
        assertEquals(main.getString(R.string.err_please_define_name_on_go_settings), ShadowToast.getTextOfLatestToast());

        ((EditText) wizard.findViewById(R.id.input)).setText("Counter terminal");
        wizard.findViewById(R.id.button_next).performClick();
        // With a name the account is posted before the wizard moves to page 1, so the wait is on
        // the flipper.
        MainScreenTests.await(() -> ((ViewFlipper) wizard.findViewById(R.id.content_flipper)).getDisplayedChild() == 1);
        accounts = backend.collection("company-1", "accounts");
        // The last account in the collection is the one just saved.
        assertEquals("Counter terminal", accounts.getJSONObject(accounts.length() - 1).getString("name"));

        Spinner banks = wizard.findViewById(R.id.banks_spinner);
        assertTrue(banks.isShown() && wizard.findViewById(R.id.dlg_terminals_settings_btn_setup2).isShown());
        // The bank spinner has two entries; the second is picked.
        assertEquals(2, banks.getCount());
        banks.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.button_next).performClick();
        assertEquals(2, ((ViewFlipper) wizard.findViewById(R.id.content_flipper)).getDisplayedChild());
        assertTrue(wizard.findViewById(R.id.input_name).isShown() && wizard.findViewById(R.id.input_number).isShown());

        ((EditText) wizard.findViewById(R.id.input_name)).setText("Counter");
        ((EditText) wizard.findViewById(R.id.input_number)).setText("T-1");
        wizard.findViewById(R.id.button_next).performClick();
        // No error on either field means both filled values passed the wizard's checks.
        assertNull(((TextInputLayout) wizard.findViewById(R.id.input_name_layout)).getError());
        assertNull(((TextInputLayout) wizard.findViewById(R.id.input_number_layout)).getError());
        wizard.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirm closes the wizard dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("2131362269"));
    }

    /** Drawer > diagnostics with the backend reachable and no printer: the server's row reads passed, the printer's failed. */
    @Test
    public void diagnosticsReadTheServerPassedAndThePrinterFailed() throws Exception {
        ActMain main = signInAndOpenMain();
        tapDrawerRow(main, R.id.menu_diagnostics);
        // The diagnostics dialog is also found by a fixed tag string.
        DialogFragment diagnostics = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("2131362222");
        View v = diagnostics.requireView();
        // Both checks run in the background; each progress bar hides when its check ends.
        MainScreenTests.await(() -> v.findViewById(R.id.pbServerProgress).getVisibility() == View.GONE
                && v.findViewById(R.id.pbPrinterProgress).getVisibility() == View.GONE);

        // The dialog's private drawables are read by reflection so the image views can be compared
        // to the same instances.
        java.lang.reflect.Field passed = DiagnosticsDialog.class.getDeclaredField("passedDrawable");
        java.lang.reflect.Field failed = DiagnosticsDialog.class.getDeclaredField("failedDrawable");
        passed.setAccessible(true);
        failed.setAccessible(true);
        assertEquals(passed.get(diagnostics), ((ImageView) v.findViewById(R.id.ivServer)).getDrawable());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tvServer).getVisibility());
        assertEquals("Server check", ((TextView) v.findViewById(R.id.tvServer)).getText().toString());
        assertEquals(failed.get(diagnostics), ((ImageView) v.findViewById(R.id.ivPrinter)).getDrawable());
        // On failure the printer's label hides and its info panel shows the status text.
        assertEquals(View.GONE, v.findViewById(R.id.tvPrinter).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.llPrinterInfo).getVisibility());
        assertEquals("Not connected: Printer", ((TextView) v.findViewById(R.id.tvPrinterStatus)).getText().toString());
    }

    /** Every drawer row, tapped in turn, opens what ActMain opens for its id. */
    @Test
    public void everyDrawerRowOpensWhatActMainOpensForIt() throws Exception {
        ActMain main = signInAndOpenMain();
        // Row -> what its tap opens: a screen, an activity (Intent: the browser), a dialog, or a toast for the switches.
        // The owner has no open shift (money asks to open one) and no checkout app (the switch offers to install it);
        // the heading row opens nothing, so the shifts screen stays.
        Object[][] rows = {
                {R.id.menu_my_orders, MainFragment.class}, {R.id.menu_return, MainFragment.class},
                {R.id.menu_return_mode, ReturnSaleFragment.class}, {R.id.menu_cash_orders, MoneyFragment.class},
                {R.id.menu_clients, ClientSearchFragment.class}, {R.id.menu_money, OpenShiftDialog.class},
                {R.id.menu_shifts, ShiftFragment.class}, {R.id.menu_title, ShiftFragment.class},
                {R.id.menu_cash_register, CashRegisterInfoDialog.class}, {R.id.menu_stores, StoreSelectionDialog.class},
                {R.id.menu_connectivity_status, Toast.class}, {R.id.menu_online, Toast.class},
                {R.id.menu_printer_status, Toast.class}, {R.id.menu_zpos, TerminalsSettingsDialog.class},
                {R.id.menu_terminal_settings, TerminalsSettingsDialog.class}, {R.id.menu_webkassa, WebkassaSetupDialog.class},
                {R.id.menu_qr_connection, ActQrConnectionODengi.class}, {R.id.menu_menu_toggle, AlertDialog.class},
                {R.id.menu_diagnostics, DiagnosticsDialog.class}, {R.id.menu_settings, ActSettings.class},
                {R.id.menu_website, Intent.class}};
        // Each row is tapped with no dialog, toast or latest dialog left from the one before, so
        // only its own result is seen.
        for (Object[] row : rows) {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
            }
            ShadowToast.reset();
            ShadowDialog.reset();
            tapDrawerRow(main, (int) row[0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            // Precedence, lowest first: the current screen, a toast, an AlertDialog, a
            // DialogFragment, then a started activity.
            Object opened = ShadowToast.getLatestToast() != null ? Toast.class : screen(main).getClass();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) opened = AlertDialog.class;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment) opened = f.getClass();
            }
            // An intent without a component, such as the website row's browser intent, counts as
            // Intent.
            if (started != null) opened = started.getComponent() == null ? Intent.class : started.getComponent().getClassName();
            Object expected = row[1];
            // Activities are compared by class name, since the started intent gives only a name.
            if (Activity.class.isAssignableFrom((Class<?>) expected)) expected = ((Class<?>) expected).getName();
            // The row's resource name is the failure message, naming which row opened the wrong
            // thing.
            assertEquals(main.getResources().getResourceEntryName((int) row[0]), expected, opened);
        }
    }
}

/*
 * Drives the settings screen and the terminal screen under Robolectric against a local backend
 * stub, checking that choices made there end up in preferences, in the backend's collection and in
 * the Formatter cache. Before each test, signInAndSync builds the same state: a stub backend
 * holding one active integration, login preferences pointing the app at the stub, a cache set up
 * for the company, a sync, and then a stored register id. After each test, stopBackend shuts the
 * stub down. Tests build activities fresh and tap rows or pick sheet entries through the
 * MainScreenTests helpers. They then pump the main looper until the asynchronous result shows up
 * or a set number of rounds has passed.
 */
package com.mellelor.pos.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.BarcodeBottomSheet;
import com.mellelor.pos.ActKktConnection;
import com.mellelor.pos.ActTerminals;
import com.mellelor.pos.MainScreenTests;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.marking.SerialUsbService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendStub;
import w0.CacheManager;
import w0.Formatter;

@RunWith(RobolectricTestRunner.class)
public class ActSettingsTest {

    /**
     * Created anew before each test and stopped after it, so a test sees only the integration
     * seeded in signInAndSync unless it changes the collection itself.
     */
    private BackendStub backend;

    /** The owner signed in, with a card terminal (payment integration) on the backend, synced. */
    @Before
    public void signInAndSync() throws Exception {
        backend = BackendStub.start();
        // The "_id" here is what later tests expect as the terminal extra and as the cached
        // category of the chosen account. The empty "settings" object is where the chosen
        // account_id is written.
        backend.collection("company-1", "integrations").put(new JSONObject()
                .put("_id", "integration-1").put("name", "Card terminal").put("type", "yandex-pay")
                .put("active", true).put("settings", new JSONObject()));
        // The server preference must be set before reloadApiHost so the app's requests go to the
        // stub's base URL. commit writes synchronously, so the reload reads the new value.
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "owner@shop.test").putString("pref_pass", "owner-pass")
                .putString("pref_client", "company-1").putString("pref_user", "user-owner").commit();
        LibApp.reloadApiHost();
        // The cache is set up for the same company id used in the preferences and the stub
        // collection, before the sync fills it.
        CacheManager.init(RuntimeEnvironment.getApplication(), "company-1");
        MainScreenTests.sync();
        LibApp.getPreferences().edit().putString("pref_register_id", "register-1").commit(); // the till in use
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs every task queued on the main looper, then sleeps 10 ms so work on other threads can
     * post its results before the next round. The polling loops call it at most 500 times, which
     * is about 5 seconds of sleep in total.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    @Test
    public void aLanguageChosenInItsSheetIsSavedAndTheRegisterRowOpensTheRegisterChoice() {
        // setup() takes the activity through create, start and resume, so its settings list exists
        // before rows are tapped.
        ActSettings screen = Robolectric.buildActivity(ActSettings.class).setup().get();

        MainScreenTests.tapRow(screen, R.string.language);
        MainScreenTests.pickInSheet(screen, R.id.dialog_language, R.id.dialog_sheet_list, 1); // "ru:Russian"
        // Picking position 1 must store only the language code under pref_app_language. The ""
        // default makes a missing value fail the check.
        assertEquals("ru", LibApp.getPreferences().getString("pref_app_language", ""));

        // The second check runs on a newly built screen, so it does not depend on the first
        // instance's state.
        screen = Robolectric.buildActivity(ActSettings.class).setup().get();
        MainScreenTests.tapRow(screen, R.string.connection_method);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActKktConnection.class.getName(), started.intent.getComponent().getClassName());
        // The connection row must open the connection screen for a result, with request code 5.
        assertEquals(5, started.requestCode);
    }

    /** Settings > show as list > scanner test: the sheet opens with no result icon; a keyboard scanner's code is classed and shown in it. */
    @Test
    public void aKeyboardScannersCodeIsClassedInTheScannerSheet() {
        // The sheet also binds the USB-serial scanner service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SerialUsbService.class),
                Robolectric.buildService(SerialUsbService.class).create().get().onBind(null));
        // Registering the service's binder before the screen is built lets the sheet's bindService
        // succeed and be counted among the bound connections, which the last assertion relies on.
        ActSettings screen = Robolectric.buildActivity(ActSettings.class).setup().get();
        MainScreenTests.tapRow(screen, R.string.show_as_list);
        // The list is measured and laid out at a fixed 1080 by 2000 pixels so the RecyclerView
        // attaches its row views. getChildAt only sees attached children, so without the layout
        // there would be no child at index 1.
        RecyclerView options = screen.findViewById(R.id.settings_list);
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 2000);
        options.getChildAt(1).performClick(); // settings_scanner_test
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment sheet = null;
        // The sheet is found by type among the fragment manager's fragments. If none is there,
        // sheet stays null and getDialog throws.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof BarcodeBottomSheet) sheet = (DialogFragment) f;
        }
        Dialog dialog = sheet.getDialog();
        // No result icon before anything is scanned.
        assertEquals(View.GONE, dialog.findViewById(R.id.image_camera).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.image_component).getVisibility());

        // A digits-only code must produce the scanner_bad_string_found diagnostic. The mixed code
        // after it must show the camera result icon and hide the diagnostic text.
        type(dialog, "12345");
        assertEquals(screen.getString(R.string.scanner_bad_string_found),
                ((TextView) dialog.findViewById(R.id.text_diagnostic)).getText().toString());
        type(dialog, "ABC-abc-1234");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image_camera).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.text_diagnostic).getVisibility());

        // A closed sheet lets the scanner service go.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // The count is taken just before dismiss, so the check is for a drop of exactly one
        // connection, whatever else is bound.
        sheet.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bound - 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    /**
     * Turns the code into key events with the virtual keyboard map and sends each one to the
     * dialog, as a keyboard scanner would. It ends with an Enter and idles the looper so the sheet
     * has handled the code before any assertion. getEvents returns null for characters the map
     * cannot produce, so codes must stay within plain keyboard characters.
     */
    private static void type(Dialog dialog, String code) {
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents(code.toCharArray())) {
            dialog.dispatchKeyEvent(key);
        }
        // The Enter key-down marks the end of the code for the sheet.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings > cashless payments > the terminal > its account: saved on the backend and in the cache. */
    @Test
    public void aTerminalsAccountIsSavedOnTheBackendAndInTheCache() throws Exception {
        ActSettings screen = Robolectric.buildActivity(ActSettings.class).setup().get();
        MainScreenTests.tapRow(screen, R.string.cashless_payments);
        MainScreenTests.pickInSheet(screen, R.id.dialog_cashless_terminal, R.id.list, 0);
        // The terminal screen is started for a result. Its intent is reused unchanged to build
        // ActTerminals below, so the extra it carries is what that screen reads.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("integration-1", intent.getStringExtra("arg_cashless_terminal"));

        ActTerminals terminal = Robolectric.buildActivity(ActTerminals.class, intent).setup().get();
        // The terminal screen takes its title from the integration's name.
        assertEquals("Card terminal", terminal.getTitle().toString());
        ((View) terminal.findViewById(R.id.summary).getParent()).performClick();
        // The summary's parent is the clickable row. Idling lets the account sheet appear before
        // pickInSheet looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        MainScreenTests.pickInSheet(terminal, R.id.dialog_cashless_account, R.id.accountList, 1); // "account-1:Till 1 cash"
        // The save goes through the backend stub off the main thread. The loop polls for up to 500
        // idle rounds until the cache maps account-1 to a category, and stops as soon as it does.
        for (int i = 0; i < 500 && Formatter.getCategory("account-1").isEmpty(); i++) {
            idle();
        }

        // Once saved, getCategory returns the integration id for the account. Without a save it
        // returns "", as the refusal test checks.
        assertEquals("integration-1", Formatter.getCategory("account-1"));
        assertEquals("account-1", backend.collection("company-1", "integrations").getJSONObject(0)
                .getJSONObject("settings").getString("account_id"));
        // On success, the row's summary shows the chosen account's name.
        assertEquals("Till 1 cash", ((TextView) terminal.findViewById(R.id.summary)).getText().toString());
    }

    /** The backend refuses the change (it no longer knows the terminal): nothing is kept, the cashier is told. */
    @Test
    public void aTerminalTheBackendRefusesKeepsNoAccount() throws Exception {
        // Removing the only integration leaves the backend without integration-1, so it refuses
        // the update.
        backend.collection("company-1", "integrations").remove(0);
        // Built directly with the same extra the settings screen passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActTerminals.class)
                .putExtra("arg_cashless_terminal", "integration-1");
        ActTerminals terminal = Robolectric.buildActivity(ActTerminals.class, intent).setup().get();
        ((View) terminal.findViewById(R.id.summary).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainScreenTests.pickInSheet(terminal, R.id.dialog_cashless_account, R.id.accountList, 1);
        // This waits for a toast instead of a cache entry, because a refused save leaves the cache
        // unchanged. getLatestToast stays null until a toast is shown.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            idle();
        }

        assertEquals(terminal.getString(R.string.terminal_account_not_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("", Formatter.getCategory("account-1"));
        // After a refusal, the screen must not report RESULT_OK to its caller.
        assertTrue(shadowOf(terminal).getResultCode() != Activity.RESULT_OK);
    }
}

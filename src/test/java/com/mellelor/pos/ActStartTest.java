/*
 * Signs in through ActStart's form against a BackendStub. Each test's setup writes the stub's URL
 * to preferences and reloads the API host. The tests cover when sign-in may proceed while the
 * consent dialog is open, refusal of blank fields and of a wrong password, and the offline case
 * with and without an earlier sign-in. They also cover the plan the backend reports and the server
 * chooser. mainStarted detects a successful sign-in by ActMain being the next started activity.
 * Tests that wait for the backend's answer use MainScreenTests.await, while validation-only tests
 * just idle the main looper.
 */
package com.mellelor.pos;

import static com.mellelor.pos.MainScreenTests.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.VolleyApiClient;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendStub;
import types.CheckResult;
import w0.AppState;

/**
 * The program's start as Android runs it: ActStart, the launcher, against the backend stand-in.
 * The consent prompt comes first; then the login form signs in, or the saved session does.
 */
@RunWith(RobolectricTestRunner.class)
public class ActStartTest {

    /**
     * Started before each test and stopped after it; two tests stop it early to work offline.
     */
    private BackendStub backend;

    @Before
    public void pointAtBackend() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl()).commit();
        LibApp.reloadApiHost();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }


    private static ActStart startWithConsent() {
        // A value of false skips the consent dialog. The first test shows the dialog appearing
        // when this flag is absent, and its confirm button writing false.
        LibApp.getPreferences().edit().putBoolean("show_confirm_image_client", false).commit();
        return Robolectric.buildActivity(ActStart.class).setup().get();
    }

    /** Taps the info panel to show the form, types the login and password and taps the button. */
    private static void signIn(ActStart start, String login, String password) {
        start.findViewById(R.id.info_container).performClick();
        ((EditText) start.findViewById(R.id.login)).setText(login);
        ((EditText) start.findViewById(R.id.password)).setText(password);
        start.findViewById(R.id.loginBtnRipple).performClick();
    }

    /** Takes the next activity started (the list is the application's, not the activity's). */
    private static boolean mainStarted(ActStart start) {
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // start gets null. The activity is matched by its class name.
        Intent next = shadowOf(start).getNextStartedActivity();
        return next != null && "com.mellelor.pos.ActMain".equals(next.getComponent().getClassName());
    }

    @Test
    public void consentPromptComesFirstAndItsConfirmLetsTheLoginGoOn() {
        // Built without the consent flag, so the dialog shows; the idle lets it appear before it
        // is checked.
        ActStart start = Robolectric.buildActivity(ActStart.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());

        // Signing in while consent is open leaves the progress panel hidden. Pressing confirm then
        // writes the flag, closes the dialog and shows progress, so the pending login goes on.
        signIn(start, "owner@shop.test", "owner-pass");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, start.findViewById(R.id.progress_container).getVisibility());

        consent.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LibApp.getPreferences().getBoolean("show_confirm_image_client", true));
        assertFalse(consent.isShowing());
        assertEquals(View.VISIBLE, start.findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        ActStart start = startWithConsent();
        // A password of a single space counts as empty: the field shows an error, and no progress
        // appears because no request is made.
        signIn(start, "owner@shop.test", " ");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((TextInputLayout) start.findViewById(R.id.passwordLayoutInput)).getError());
        assertEquals(View.GONE, start.findViewById(R.id.progress_container).getVisibility());

        // Next comes an empty login with a filled password. The login field shows the error and
        // the earlier password error is cleared. pref_login is never written, since no sign-in
        // went through.
        signIn(start, "", "owner-pass");
        assertNotNull(((TextInputLayout) start.findViewById(R.id.loginLayoutInput)).getError());
        assertNull(((TextInputLayout) start.findViewById(R.id.passwordLayoutInput)).getError());
        assertFalse(LibApp.getPreferences().contains("pref_login"));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheFormComesBack() throws Exception {
        ActStart start = startWithConsent();
        signIn(start, "owner@shop.test", "not-the-password");
        // The form becoming visible again marks the end of the failed request. The alert title
        // must match login_error's text, and ActMain must not start.
        await(() -> start.findViewById(R.id.form_container).getVisibility() == View.VISIBLE);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(start.getString(R.string.login_error),
                ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(mainStarted(start));
        assertFalse(LibApp.getPreferences().contains("pref_login"));
    }

    @Test
    public void offlineOnAFreshInstallShowsTheLoginError() throws Exception {
        // A fresh local store with the stub stopped leaves nothing to sign in with. Contrast the
        // last test, where offline sign-in works after an earlier online one.
        MainScreenTests.freshLocalStore();
        backend.stop();
        ActStart start = startWithConsent();
        signIn(start, "owner@shop.test", "owner-pass");
        await(() -> start.findViewById(R.id.form_container).getVisibility() == View.VISIBLE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(mainStarted(start));
    }

    @Test
    public void loginOpensTheMainScreenWithinWhatThePlanAllows() throws Exception {
        ActStart unpaid = startWithConsent();
        signIn(unpaid, "owner@shop.test", "owner-pass");
        await(() -> mainStarted(unpaid));
        assertTrue(unpaid.isFinishing());
        // The first sign-in lands on the free plan, where checkLimit refuses return_sales with
        // FAIL_TARIF.
        assertEquals("company-1", LibApp.getPreferences().getString("pref_client", ""));
        assertEquals("free", LibApp.getPreferences().getString("pref_tarif_type", ""));
        assertEquals(CheckResult.FAIL_TARIF, AppState.checkLimit("return_sales", 2, 0));

        // setPaid switches the account's plan on the stub. Then pref_login and pref_pass are
        // removed, so the next ActStart shows the form instead of signing in with the saved
        // session, as the last test shows.
        backend.setPaid("owner@shop.test", true);
        LibApp.getPreferences().edit().remove("pref_login").remove("pref_pass").commit();
        ActStart paid = startWithConsent();
        signIn(paid, "owner@shop.test", "owner-pass");
        await(() -> mainStarted(paid));
        assertEquals("business", LibApp.getPreferences().getString("pref_tarif_type", ""));
        // The second sign-in reports business, and the same checkLimit call now returns SUCCESS.
        assertEquals(CheckResult.SUCCESS, AppState.checkLimit("return_sales", 2, 0));
    }

    @Test
    public void savedSessionSignsInAgainAndOfflineTheCachedProfileIsUsed() throws Exception {
        ActStart first = startWithConsent();
        signIn(first, "cashier@shop.test", "cashier-pass");
        await(() -> mainStarted(first));

        backend.stop();
        // The stub is stopped and the restrictions are cleared. Reaching ActMain and isActive must
        // therefore come from the saved session and what the first sign-in kept on the device.
        AppState.setRestrictions(null);
        ActStart again = Robolectric.buildActivity(ActStart.class).setup().get();
        await(() -> mainStarted(again));
        assertTrue(AppState.isActive());

        LibApp.getPreferences().edit().remove("pref_login").remove("pref_pass").commit();
        // Without saved credentials nothing starts on its own. Typing the same credentials while
        // offline still reaches ActMain.
        ActStart offline = Robolectric.buildActivity(ActStart.class).setup().get();
        assertFalse(mainStarted(offline));
        signIn(offline, "cashier@shop.test", "cashier-pass");
        await(() -> mainStarted(offline));
    }

    @Test
    public void serverChoiceRepointsTheBackendAndTheRetiredProxyIsForgotten() {
        ActStart start = startWithConsent();
        start.showServerChooser(R.id.btnSetupServer);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btnStage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.isShowing());
        assertEquals("api-stage.backend.example", LibApp.getPreferences().getString("api_server_setting", ""));
        assertEquals("https://api-stage.backend.example/", VolleyApiClient.SITE_URL);

        // A stored proxy host is removed when ActStart is set up, and SITE_URL falls back to
        // appHost in the same form.
        LibApp.getPreferences().edit().putString("api_server_setting", "proxy.example").commit();
        Robolectric.buildActivity(ActStart.class).setup();
        assertFalse(LibApp.getPreferences().contains("api_server_setting"));
        assertEquals("https://" + VolleyApiClient.appHost + "/", VolleyApiClient.SITE_URL);
    }
}

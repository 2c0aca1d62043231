/*
 * Drives each fiscal register's setup screen under Robolectric. For some registers it then runs a
 * sale, a return of its first line, a cash in and a shift close through MainScreenTests on a
 * signed-in BackendStub. DeviceMode holds the selected register as static state shared across
 * tests: noRegister resets it to -1 before each test, and tests that sell set it back to -1 in
 * finally. openFromConnection taps a row of ActKktConnection and returns the Intent it started. In
 * every test that checks it, the row's position is also the mode value expected afterwards. The
 * test builds that activity itself and works it, then returnTo hands the result back so
 * ActKktConnection can react to it.
 */
package com.mellelor.pos;

import static com.mellelor.pos.MainScreenTests.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.atol.AtolUtils;
import app.atol.DeviceSettings;
import app.model.CheckCorrection;
import app.model.Document;
import app.model.KktRegistrationData;
import app.model.OfdConfig;

import checkbox.KktApiClient;

import com.google.android.material.textfield.TextInputLayout;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.newcaskg.ActKktConnectionNewCasKg;

import java.util.HashMap;
import java.util.Map;

import odengi.ODengiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.main.MainFragment;
import mkassa.FiscalHelper;
import mkassa.stub.MKassaActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.backend.BackendStub;
import stubs.fiscal.AmanStub;
import stubs.fiscal.CheckboxStub;
import stubs.fiscal.CloudRegisterStub;
import stubs.fiscal.LanRegisterStub;
import stubs.fiscal.NewCasStub;
import stubs.fiscal.OfdStub;
import stubs.fiscal.VchasnoStub;
import vchasno.VchasnoApi;

/**
 * The fiscal register screens as ActSettings reaches them: ActKktConnection lists the registers,
 * opens the chosen one's screen, and selects it in DeviceMode when that screen returns OK. Each
 * register's screen is driven against its stand-in (the ATOL driver, the MSPOS SDK, the Vchasno
 * device manager, the LAN register, OFD24); for the LAN register and OFD24 v2 a sale on the shift
 * opened in the app follows. The Checkbox and NewCas screens as ActKktConnection opens them, and the
 * O!Dengi QR connection screen, each against its stand-in service; Aman and mKassa chosen in
 * ActKktConnection, then a sale on the shift opened in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class KktScreensTest {

    @Before
    public void noRegister() {
        // The account's local store, which holds the MSPOS printer switch.
        w0.CacheManager.init(RuntimeEnvironment.getApplication(), "shop1");
        // DeviceMode outlives a single test, so it is reset here. -1 is also the value tests that
        // select a register restore in their finally blocks.
        DeviceMode.setMode(-1);
    }


    /**
     * Counts only a dialog that is showing and is not a ProgressDialog, so a spinner shown during
     * a request is not taken for the answer. It returns null otherwise, which the tests poll on
     * with await.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? dialog : null;
    }

    /**
     * Unlike shownDialog, it ignores any showing dialog that is not an AlertDialog, including a
     * non-progress one.
     */
    private static AlertDialog shownAlertDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /**
     * Reads the appcompat alertTitle view. Several tests check that the service's error code is at
     * its end, as in " 401".
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Opens ActKktConnection, taps the register's row and returns the screen it starts. */
    private static Intent openFromConnection(ActKktConnection connection, int mode) {
        ListView list = connection.findViewById(R.id.kkt_connection_list);
        // With a null view, the row is passed as both position and id. The started Intent is then
        // taken off the list of activities started for a result.
        list.performItemClick(null, mode, mode);
        return shadowOf(connection).getNextStartedActivityForResult().intent;
    }

    /** Hands a screen's result back to the ActKktConnection that opened it. */
    private static void returnTo(ActKktConnection connection, Intent started, Activity screen) {
        // The screen must already be finishing. Its result code and Intent are delivered to
        // ActKktConnection as if the system had returned them, which is what lets ActKktConnection
        // set or keep the mode.
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        shadowOf(connection).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    @Test
    public void connectionListsTheRegistersAndSelectsOneWithoutScreenAtOnce() {
        // Mode 6 is set before the list is built, so the list shows row 6 checked among its 14
        // rows.
        DeviceMode.setMode(6);
        ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
        ListView list = connection.findViewById(R.id.kkt_connection_list);
        assertEquals(14, list.getCount());
        assertEquals(6, list.getCheckedItemPosition());

        // PosAz (9) has no screen of its own: it is selected and the list returns.
        list.performItemClick(null, 9, 9);
        // No activity is started. Instead the mode becomes 9 at once, 9 is returned under KEY_MODE
        // with RESULT_OK, and the list finishes.
        assertNull(shadowOf(connection).getNextStartedActivity());
        assertEquals(9, DeviceMode.getMode());
        assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
        assertEquals(9, shadowOf(connection).getResultIntent().getIntExtra(ActKktConnection.KEY_MODE, -1));
        assertTrue(connection.isFinishing());
    }

    @Test
    public void atolSettingsReadFromTheDriverWrittenBackAndKeptSelected() throws Exception {
        ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
        // Row 0 must open ActKktSettingsAtol; the test builds that activity from the returned
        // Intent.
        Intent started = openFromConnection(connection, 0);
        assertEquals(ActKktSettingsAtol.class.getName(), started.getComponent().getClassName());

        ActKktSettingsAtol atol = Robolectric.buildActivity(ActKktSettingsAtol.class, started).setup().get();
        CheckBox printReceipt = atol.findViewById(R.id.ckbFlagA);
        DeviceSettings[] read = new DeviceSettings[1];
        // Reads the driver's settings separately from the screen, to compare with the checkbox the
        // screen filled in.
        AtolUtils.readDeviceSettingsAsync(RuntimeEnvironment.getApplication(), settingsInto(read));
        // The screen's own read shows a dialog while it works. Waiting for both this read and that
        // dialog to close means the comparison happens after the screen has set its fields.
        await(() -> read[0] != null && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(read[0].isPrintReceipt(), printReceipt.isChecked());

        // A flag is written to the register as soon as it changes.
        boolean before = printReceipt.isChecked();
        // read[0] is cleared next, so the later await waits for a fresh read taken after the
        // write's dialog closed.
        printReceipt.setChecked(!before);
        read[0] = null;
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        AtolUtils.readDeviceSettingsAsync(RuntimeEnvironment.getApplication(), settingsInto(read));
        await(() -> read[0] != null);
        assertEquals(!before, read[0].isPrintReceipt());

        // The OFD address goes through ActKktOfd (its OK button is wired by the layout) and back
        // to the register, keeping the FFD version the register reports.
        atol.findViewById(R.id.btnOFDSettings).performClick();
        Intent ofdIntent = shadowOf(atol).getNextStartedActivityForResult().intent;
        // ActKktOfd is handed the FFD version just read from the driver, under the FFD_VERSION
        // extra.
        assertEquals(read[0].getFfdVersion(), ofdIntent.getIntExtra("com.mellelor.pos.ActKktOfd.FFD_VERSION", -1));
        ActKktOfd ofd = Robolectric.buildActivity(ActKktOfd.class, ofdIntent).setup().get();
        ((EditText) ofd.findViewById(R.id.input_ofd_host)).setText(" ofd.example ");
        ((EditText) ofd.findViewById(R.id.input_ofd_port)).setText("7777");
        // The host was typed with surrounding spaces; since the driver later reports ofd.example,
        // it is trimmed on the way.
        ofd.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(ofd).getResultCode());
        // The OFD result reaches the ATOL screen only through this receiveResult; the screen then
        // writes it to the driver behind a dialog that the next await waits out.
        shadowOf(atol).receiveResult(ofdIntent, Activity.RESULT_OK, shadowOf(ofd).getResultIntent());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        read[0] = null;
        AtolUtils.readDeviceSettingsAsync(RuntimeEnvironment.getApplication(), settingsInto(read));
        await(() -> read[0] != null);
        assertEquals("ofd.example", read[0].getOfdAddress());
        assertEquals(7777, read[0].getOfdPort());

        // Done keeps ATOL as the register.
        atol.findViewById(R.id.btnDone).performClick();
        returnTo(connection, started, atol);
        assertEquals(0, DeviceMode.getMode());
        assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
    }

    /**
     * Returns a callback that fills the one-element array, so the anonymous class can hand its
     * value back through a final local. Any error fails the test at once.
     */
    private static AtolUtils.SettingsCallback settingsInto(DeviceSettings[] read) {
        return new AtolUtils.SettingsCallback() {
            @Override
            public void onSettingsRead(DeviceSettings settings) {
                read[0] = settings;
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                throw new AssertionError(errorCode + " " + errorDescription);
            }
        };
    }

    @Test
    public void leavingARegisterScreenWithoutOkKeepsTheSelection() {
        // Mode 9 is selected first. The home arrow leaves ActKktSettingsMsPos without pressing its
        // OK button, so the mode stays 9 and ActKktConnection does not finish.
        DeviceMode.setMode(9);
        ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
        Intent started = openFromConnection(connection, 2);
        ActKktSettingsMsPos mspos = Robolectric.buildActivity(ActKktSettingsMsPos.class, started).setup().get();
        shadowOf(mspos).clickMenuItem(android.R.id.home);
        returnTo(connection, started, mspos);
        assertEquals(9, DeviceMode.getMode());
        assertFalse(connection.isFinishing());
    }

    @Test
    public void msposOfdSettingsAndCorrectionReachTheRegister() throws Exception {
        // The FN status is set before the screen opens. 3 is also the status the registration test
        // expects once registration is done.
        kkt.AnalyticsClient.getInstance().setFnStatus(3);
        ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
        Intent started = openFromConnection(connection, 2);
        ActKktSettingsMsPos mspos = Robolectric.buildActivity(ActKktSettingsMsPos.class, started).setup().get();

        // OFD: the register's saved settings are shown on ActKktOfd and the edited ones saved.
        client.AnalyticsClient.getLibApi().saveOfdConfig(new OfdConfig("Taxcom", "old.example", 7779, "7704211201"), okListener());
        mspos.findViewById(R.id.ofd).performClick();
        Intent ofdIntent = shadowOf(mspos).getNextStartedActivityForResult().intent;
        ActKktOfd ofd = Robolectric.buildActivity(ActKktOfd.class, ofdIntent).setup().get();
        assertEquals("old.example", ((EditText) ofd.findViewById(R.id.input_ofd_host)).getText().toString());
        ((EditText) ofd.findViewById(R.id.input_ofd_host)).setText("new.example");
        ofd.findViewById(R.id.btn_ok).performClick();
        shadowOf(mspos).receiveResult(ofdIntent, Activity.RESULT_OK, shadowOf(ofd).getResultIntent());
        OfdConfig[] saved = new OfdConfig[1];
        // saved[0] is read right after this call with no wait, so the load must answer before it
        // returns.
        client.AnalyticsClient.getLibApi().loadOfdConfig(new client.AnalyticsClient.OfdCallback() {
            @Override
            public void onSuccess(OfdConfig ofdConfig) {
                saved[0] = ofdConfig;
            }

            @Override
            public void onError(int originCode, String originMessage, int errorCode, String errorMessage) {
                throw new AssertionError(originMessage);
            }
        });
        assertEquals("new.example", saved[0].getHost());
        assertEquals(7779, saved[0].getPort());

        // Correction: an empty amount is refused on ActKktCheckCorrection; a filled one is made.
        mspos.findViewById(R.id.checkCorrection).performClick();
        Intent correctionIntent = shadowOf(mspos).getNextStartedActivityForResult().intent;
        ActKktCheckCorrection correction = Robolectric.buildActivity(ActKktCheckCorrection.class, correctionIntent).setup().get();
        EditText sum = correction.findViewById(R.id.kkt_correction_sum);
        ((EditText) correction.findViewById(R.id.kkt_correction_reason)).setText("17");
        // The reason is filled but the amount is empty. OK is refused with an error on the amount,
        // and the screen stays open.
        correction.findViewById(R.id.kkt_correction_ok).performClick();
        assertFalse(correction.isFinishing());
        assertNotNull(sum.getError());
        // A comma is accepted as the decimal sign: "150,5" must come out as 150.5.
        sum.setText("150,5");
        correction.findViewById(R.id.kkt_correction_ok).performClick();
        CheckCorrection made = (CheckCorrection) shadowOf(correction).getResultIntent()
                .getSerializableExtra(ActKktCheckCorrection.KEY_DATA_CHECK_CORRECTION);
        assertEquals(150.5, made.getSum(), 0.001);
        // The correction reaches the register only when the MSPOS screen receives the result. The
        // register's correction count then rises by one, and no error dialog is left showing.
        int before = client.AnalyticsClient.getCorrections().size();
        shadowOf(mspos).receiveResult(correctionIntent, Activity.RESULT_OK, shadowOf(correction).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, client.AnalyticsClient.getCorrections().size());
        assertNull(shownDialog());

        // OK selects MSPOS.
        mspos.findViewById(R.id.ok_button).performClick();
        returnTo(connection, started, mspos);
        assertEquals(2, DeviceMode.getMode());
    }

    private static client.AnalyticsClient.KktOperationListener okListener() {
        return new client.AnalyticsClient.KktOperationListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int originCode, String originMessage, int errorCode, String errorMessage) {
                throw new AssertionError(originMessage);
            }
        };
    }

    @Test
    public void registrationFinishedWithTheDataEnteredOnTheDataScreen() throws Exception {
        kkt.AnalyticsClient register = kkt.AnalyticsClient.getInstance();
        register.setFnStatus(1);
        // Built with no Intent, not through ActKktConnection; only its registration panel is used
        // here.
        ActKktSettingsMsPos mspos = Robolectric.buildActivity(ActKktSettingsMsPos.class).setup().get();
        mspos.findViewById(R.id.registration).performClick();
        Intent regIntent = shadowOf(mspos).getNextStartedActivityForResult().intent;
        ActKktRegistration registration = Robolectric.buildActivity(ActKktRegistration.class, regIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The unfinished registration is resumed: the data screen opens (wired by the layout).
        registration.findViewById(R.id.panelRetry).performClick();
        // The confirm and link questions on the way are answered yes until the data screen starts.
        Intent dataIntent = startedAfterYes(registration);
        assertEquals(ActKktRegistrationData.class.getName(), dataIntent.getComponent().getClassName());

        ActKktRegistrationData data = Robolectric.buildActivity(ActKktRegistrationData.class, dataIntent).setup().get();
        ((EditText) data.findViewById(R.id.kkt_reg_data_number)).setText("");
        // An empty registration number is refused, and the screen stays open.
        data.findViewById(R.id.kkt_reg_data_ok).performClick();
        assertFalse(data.isFinishing());
        ((EditText) data.findViewById(R.id.kkt_reg_data_number)).setText("0000000001012345");
        ((EditText) data.findViewById(R.id.kkt_reg_data_inn)).setText("7704211201");
        data.findViewById(R.id.kkt_reg_data_ok).performClick();
        KktRegistrationData entered = (KktRegistrationData) shadowOf(data).getResultIntent()
                .getSerializableExtra(ActKktRegistrationData.KEY_KKT_REG_DATA);
        // The entered data comes back Serializable under KEY_KKT_REG_DATA and holds the INN just
        // typed.
        assertEquals("7704211201", entered.getInn());

        shadowOf(registration).receiveResult(dataIntent, Activity.RESULT_OK, shadowOf(data).getResultIntent());
        // getPendingCount reaching 0 means the register has finished its queued operations. The
        // idle then runs the screen callbacks they posted.
        await(() -> register.getPendingCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        app.model.FnStatus[] status = new app.model.FnStatus[1];
        register.fetchFnStatus(new kkt.AnalyticsClient.FnStatusListener() {
            @Override
            public void onError(int errCode, String errLongDesc, int errShortCode, String errShortDesc) {
                throw new AssertionError(errLongDesc);
            }

            @Override
            public void onComplete(app.model.FnStatus fnStatus) {
                status[0] = fnStatus;
            }
        });
        // fetchFnStatus is read right after the call, and finishing registration must leave the
        // status at 3.
        assertEquals(3, status[0].getStatus());
    }

    /** Answers yes to each question on the way (confirm, link the register to the account) until a screen starts. */
    private static Intent startedAfterYes(Activity activity) throws InterruptedException {
        // At most five rounds. Each waits for either a started screen or a dialog, and answers a
        // dialog with its positive button. The peek calls leave the Intent in place, so the final
        // get returns it.
        for (int i = 0; i < 5 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null || shownDialog() != null);
            if (shadowOf(activity).peekNextStartedActivityForResult() == null) {
                ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void registrationDataCorrectedOnTheDataScreenReplaceTheRegistered() throws Exception {
        kkt.AnalyticsClient register = kkt.AnalyticsClient.getInstance();
        register.setFnStatus(1);
        KktRegistrationData registered = new KktRegistrationData();
        registered.setRegNumber("0000000001012345");
        registered.setInn("7704211201");
        registered.setAddress("Old street 1");
        // The register is given a registration directly, with the old address, before any screen
        // opens.
        register.submitRegistration("owner", registered, new kkt.AnalyticsClient.KktOperationListener() {
            @Override
            public void onError(int errCode, String errLongDesc, int errShortCode, String errShortDesc) {
                throw new AssertionError(errLongDesc);
            }

            @Override
            public void onComplete() {
            }
        });
        // The FN status is changed to 15 before ActKktRegistration is built with kind 0 under
        // KEY_KKT_TYPE; the test then uses its panelCorrectKktRegData.
        register.setFnStatus(15);
        Intent regIntent = new Intent(RuntimeEnvironment.getApplication(), ActKktRegistration.class)
                .putExtra("com.mellelor.pos.ActKktRegistration.KEY_KKT_TYPE", 0);
        ActKktRegistration registration = Robolectric.buildActivity(ActKktRegistration.class, regIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        registration.findViewById(R.id.panelCorrectKktRegData).performClick();
        Intent dataIntent = startedAfterYes(registration);
        // The data screen opens flagged as a correction and is prefilled with the INN already
        // registered.
        assertTrue(dataIntent.getBooleanExtra(ActKktRegistrationData.KEY_KKT_REG_CORRECTION, false));
        ActKktRegistrationData data = Robolectric.buildActivity(ActKktRegistrationData.class, dataIntent).setup().get();
        assertEquals("7704211201", ((EditText) data.findViewById(R.id.kkt_reg_data_inn)).getText().toString());
        ((EditText) data.findViewById(R.id.kkt_reg_data_address)).setText("New street 2");
        // Only the address is changed before OK, so the rest of the registered data must pass
        // through as it was.
        data.findViewById(R.id.kkt_reg_data_ok).performClick();

        shadowOf(registration).receiveResult(dataIntent, Activity.RESULT_OK, shadowOf(data).getResultIntent());
        await(() -> register.getPendingCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        KktRegistrationData[] now = new KktRegistrationData[1];
        // Any callback other than onComplete fails the test. The data returned must have the
        // corrected address and the original registration number.
        register.reregister(new kkt.AnalyticsClient.KktRegistrationListener() {
            @Override
            public void onError(int errCode, String errLongDesc, int errShortCode, String errShortDesc) {
                throw new AssertionError(errLongDesc);
            }

            @Override
            public void onComplete(KktRegistrationData regData) {
                now[0] = regData;
            }

            @Override
            public void onNotFound(int statusRegistration) {
                throw new AssertionError("status " + statusRegistration);
            }

            @Override
            public void onStatusUnknown(int errorCode) {
                throw new AssertionError("unknown " + errorCode);
            }

            @Override
            public void onRetryRequired(int errorCode) {
                throw new AssertionError("retry " + errorCode);
            }
        });
        assertEquals("New street 2", now[0].getAddress());
        assertEquals("0000000001012345", now[0].getRegNumber());
    }

    @Test
    public void lanRegisterAddressAndLoginCheckedThenItsVatGroupsThenASaleOnTheShiftOpenedInTheApp() throws Exception {
        BackendStub backend = BackendStub.start();
        // The LAN register only accepts the login service with the password secret, which are
        // typed below.
        LanRegisterStub register = LanRegisterStub.start("service", "secret");
        try {
            // signIn returns the Intent that openSaleScreen later takes, so the shift is opened
            // only after the register is chosen.
            Intent next = MainScreenTests.signIn(backend);
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            ListView modes = connection.findViewById(R.id.kkt_connection_list);
            modes.performItemClick(null, 3, 3);
            // The hosts found on the network (none answers here on port 80), then the row that types the address.
            await(() -> shownDialog() instanceof AlertDialog);
            ListView hosts = ((AlertDialog) shownDialog()).getListView();
            // The last row of the hosts list is the one that lets the address be typed.
            pick(hosts.getCount() - 1);
            // An empty address is refused on its field.
            MainScreenTests.type(connection, 1, "");
            // MainScreenTests.type fills prompt number 1. After an empty value, the fragment
            // tagged "1" is still there, so the address is asked for again.
            assertNotNull(connection.getSupportFragmentManager().findFragmentByTag("1"));
            MainScreenTests.type(connection, 1, register.host());
            MainScreenTests.type(connection, 2, "service");
            MainScreenTests.type(connection, 3, "secret");
            // checkDevice accepts them: they are kept, and the VAT groups follow.
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // Polls without taking the Intent, until the peeked one names ActKktVats. The match is
            // stored through the array because the lambda cannot assign a local.
            await(() -> (started[0] = shadowOf(connection).peekNextStartedActivityForResult()) != null
                    && ActKktVats.class.getName().equals(started[0].intent.getComponent().getClassName()));
            // The checked address is kept in FiscalClient.
            assertEquals(register.host(), fiscal.client.FiscalClient.getHost());
            ActKktVats vats = Robolectric.buildActivity(ActKktVats.class, started[0].intent).setup().get();
            ((EditText) vats.findViewById(R.id.vat1)).setText("12");
            ((EditText) vats.findViewById(R.id.vatType1)).setText("2");
            // A row without its group is not kept.
            ((EditText) vats.findViewById(R.id.vat2)).setText("0");
            // Rate 12 with group 2 is kept, while rate 0 with no group is dropped. getVatGroups
            // therefore holds exactly one entry, 12.0 mapped to 2, and the mode becomes 3.
            shadowOf(vats).clickMenuItem(android.R.id.home);
            returnTo(connection, started[0].intent, vats);
            Map<Double, Integer> saved = LibHelper.getVatGroups(new HashMap<Double, Integer>());
            assertEquals(Integer.valueOf(2), saved.get(12.0));
            assertEquals(1, saved.size());
            assertEquals(3, DeviceMode.getMode());

            MainFragment screen = MainScreenTests.openSaleScreen(next);
            MainScreenTests.sellBreadAndWater(screen);
            JSONArray documents = backend.collection("company-1", "documents");
            // The sale has been fiscalized once the backend has a posted document; the register's
            // first stored document is then read.
            await(() -> documents.length() > 0);
            // The sale: its two lines and the cash.
            JSONArray sale = register.documents().getJSONObject(0).getJSONArray("F");
            // Entries 2 and 3 of the register document are the two lines, and entry 4 the payment.
            // A total of 70 means the return of Bread at 40 below leaves water at 30.
            assertEquals("Bread", sale.getJSONObject(2).getJSONObject("S").getString("name"));
            assertEquals("Water 0.5 l", sale.getJSONObject(3).getJSONObject("S").getString("name"));
            assertEquals(70, sale.getJSONObject(4).getJSONObject("P").getInt("sum"));
            assertTrue(documents.getJSONObject(0).getBoolean("fiscalized"));

            // The return of its first line, then a cash in and the Z report.
            ActMain main = (ActMain) screen.requireActivity();
            // The return screen finishing marks the return done. The register's second document
            // must be the return of Bread at 40.
            await(MainScreenTests.returnFirstLine(main)::isFinishing);
            JSONArray back = register.documents().getJSONObject(1).getJSONArray("R");
            assertEquals("Bread", back.getJSONObject(2).getJSONObject("S").getString("name"));
            assertEquals(40, back.getJSONObject(3).getJSONObject("P").getInt("sum"));
            // The amount is typed as the text "150.50", and the register stores it as 150.5.
            MainScreenTests.cashIn(main, "150.50");
            assertEquals(150.5, register.documents().getJSONObject(2).getJSONArray("IO").getJSONObject(2)
                    .getJSONObject("IO").getDouble("sum"), 0.001);
            MainScreenTests.closeShift(main);
            // Closing the shift in the app produces exactly one Z report on the register.
            assertEquals(1, register.zReports());
        } finally {
            // Mode 3 would otherwise carry over to later tests.
            DeviceMode.setMode(-1);
            register.stop();
            backend.stop();
        }
    }

    @Test
    public void vchasnoConnectionCheckedAgainstTheDeviceManagerAndSaved() throws Exception {
        // The device manager only knows the name PRRO. OLD and OTHER are set or typed below to
        // test its refusal.
        VchasnoStub device = VchasnoStub.start("PRRO");
        try {
            // Set before the screen opens, so the screen must show this IP and the name OLD.
            VchasnoApi.setLocalhost(false);
            VchasnoApi.setIp(device.host());
            VchasnoApi.setDeviceName("OLD");
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            Intent started = openFromConnection(connection, 13);
            ActKktConnectionVchasnoUA screen = Robolectric.buildActivity(ActKktConnectionVchasnoUA.class, started).setup().get();
            EditText name = screen.findViewById(R.id.input_device_name);
            assertEquals(device.host(), ((EditText) screen.findViewById(R.id.input_ip)).getText().toString());
            assertEquals("OLD", name.getText().toString());

            // An empty name is refused before any request.
            name.setText("");
            screen.findViewById(R.id.btn_connect).performClick();
            assertNotNull(((TextInputLayout) screen.findViewById(R.id.device_name_layout)).getError());
            assertNull(shownDialog());

            // A name the device manager does not know: its error code titles the dialog.
            name.setText("OTHER");
            screen.findViewById(R.id.btn_connect).performClick();
            await(() -> shownDialog() != null);
            AlertDialog error = (AlertDialog) shownDialog();
            TextView title = error.findViewById(androidx.appcompat.R.id.alertTitle);
            // The device manager's error code 2 ends the title. The stored name stays OLD, since a
            // refused name is not kept.
            assertTrue(title.getText().toString(), title.getText().toString().endsWith(" 2"));
            error.dismiss();
            assertEquals("OLD", VchasnoApi.getDeviceName());

            name.setText("PRRO");
            screen.findViewById(R.id.btn_connect).performClick();
            await(() -> shownDialog() != null);
            ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the success dialog stores PRRO and finishes the screen, so mode 13
            // follows.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("PRRO", VchasnoApi.getDeviceName());
            returnTo(connection, started, screen);
            assertEquals(13, DeviceMode.getMode());
        } finally {
            device.stop();
        }
    }

    @Test
    public void webkassaLoginCheckedByTheServiceCashboxPickedAndSaved() throws Exception {
        CloudRegisterStub service = CloudRegisterStub.start();
        try {
            // pref_api_host points the service client at the stub. The old credentials are stored
            // so the screen can be checked to prefill them.
            LibApp.getPreferences().edit().putString("pref_api_host", service.baseUrl()).commit();
            ApiClient.setCredentials("cashier@shop.test", "old-pass");
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            Intent started = openFromConnection(connection, 5);
            ActKktConnectionWebkassaKZ screen = Robolectric.buildActivity(ActKktConnectionWebkassaKZ.class, started).setup().get();
            EditText email = screen.findViewById(R.id.input_email);
            EditText password = screen.findViewById(R.id.input_password);
            assertEquals("cashier@shop.test", email.getText().toString());
            assertEquals("old-pass", password.getText().toString());
            // The account picker is shown as a fragment under this tag; its appearing marks a
            // successful login.
            String picker = String.valueOf(R.id.dialog_menu_messagelist);

            // An address that is no e-mail is refused before any request.
            email.setText("cashier");
            screen.findViewById(R.id.btn_connect).performClick();
            assertNotNull(((TextInputLayout) screen.findViewById(R.id.email_layout)).getError());

            // The service refuses the old password: its text is shown and nothing is kept.
            email.setText("cashier@shop.test");
            screen.findViewById(R.id.btn_connect).performClick();
            // The service's refusal arrives as a toast. The picker never appears and the stored
            // password stays old-pass.
            await(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
            assertNull(screen.getSupportFragmentManager().findFragmentByTag(picker));
            assertEquals("old-pass", ApiClient.getPassword());

            password.setText("cashier-pass");
            screen.findViewById(R.id.btn_connect).performClick();
            await(() -> screen.getSupportFragmentManager().findFragmentByTag(picker) != null);
            assertTrue(ApiClient.isConnected());
            assertEquals("cashier-pass", ApiClient.getPassword());

            // The cashbox is picked from the service's list and kept as the one worked on.
            screen.findViewById(R.id.cashboxes_textview).performClick();
            String boxes = String.valueOf(R.id.dialog_select_cashboxes);
            await(() -> screen.getSupportFragmentManager().findFragmentByTag(boxes) != null);
            androidx.fragment.app.DialogFragment list =
                    (androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(boxes);
            ListView rows = ((AlertDialog) list.getDialog()).getListView();
            await(() -> rows.getCount() > 0);
            // Passes the first row view if it is laid out, or null otherwise, since a ListView
            // inside a dialog may have no children yet.
            rows.performItemClick(rows.getChildCount() > 0 ? rows.getChildAt(0) : null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The cashbox picked is stored as the one ApiClient works on.
            assertEquals(CloudRegisterStub.CASHBOX, ApiClient.getCashbox());
            // The pick reaches the screen, which names the accounts chosen for the register (none yet).
            assertEquals(screen.getString(R.string.select_cashboxes),
                    ((TextView) screen.findViewById(R.id.cashboxes_textview)).getText().toString());

            // Closing the account picker ends the login: Webkassa becomes the register.
            ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(picker)).dismiss();
            // Dismissing the picker is what finishes the screen with a result that makes mode 5
            // the register.
            shadowOf(Looper.getMainLooper()).idle();
            returnTo(connection, started, screen);
            assertEquals(5, DeviceMode.getMode());
        } finally {
            service.stop();
        }
    }

    @Test
    public void ofd24EmptyLoginRefusedAndCancelKeepsTheSelection() {
        // Mode 9 is selected first. The empty login is refused on its field, Cancel returns
        // RESULT_CANCELED, and the mode is left at 9.
        DeviceMode.setMode(9);
        ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
        Intent started = openFromConnection(connection, 7);
        ActKktConnectionKgOFD24 screen = Robolectric.buildActivity(ActKktConnectionKgOFD24.class, started).setup().get();
        ((EditText) screen.findViewById(R.id.editLogin)).setText("");
        screen.findViewById(R.id.buttonSubmit).performClick();
        assertNotNull(((TextInputLayout) screen.findViewById(R.id.til_login)).getError());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        returnTo(connection, started, screen);
        assertEquals(9, DeviceMode.getMode());
    }

    /** Taps the row of the shown list dialog. */
    private static void pick(int row) {
        ((AlertDialog) shownDialog()).getListView().performItemClick(null, row, row);
        // The idle runs what the pick posted, so the tests see its effect at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ofd24v2LoggedInOnTheOfd24ScreenSellsOnTheShiftOpenedInTheApp() throws Exception {
        BackendStub backend = BackendStub.start();
        OfdStub service = OfdStub.start();
        try {
            // pref_ofd_host points the OFD client at the stub; it is set before sign-in and before
            // the screen opens.
            LibApp.getPreferences().edit().putString("pref_ofd_host", "http://" + service.host()).commit();
            Intent next = MainScreenTests.signIn(backend);
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            Intent started = openFromConnection(connection, 8);
            ActKktConnectionKgOFD24 screen = Robolectric.buildActivity(ActKktConnectionKgOFD24.class, started).setup().get();
            ((EditText) screen.findViewById(R.id.editLogin)).setText(OfdStub.LOGIN);
            ((EditText) screen.findViewById(R.id.editPassword)).setText("wrong");
            screen.findViewById(R.id.buttonSubmit).performClick();
            await(() -> shownDialog() != null);
            TextView title = shownDialog().findViewById(androidx.appcompat.R.id.alertTitle);
            // The service's refusal code 1 ends the title; the dialog is dismissed before retrying
            // with the right password.
            assertTrue(title.getText().toString(), title.getText().toString().endsWith(" 1")); // the service's refusal
            shownDialog().dismiss();

            ((EditText) screen.findViewById(R.id.editPassword)).setText(OfdStub.PASSWORD);
            screen.findViewById(R.id.buttonSubmit).performClick();
            await(() -> shownDialog() != null);
            // The success dialog is dismissed. Then the first kassa and the first section are
            // picked from the service's lists before Submit saves them and mode 8 is selected.
            shownDialog().dismiss();
            screen.findViewById(R.id.viewChooseKassa).performClick();
            pick(0);
            screen.findViewById(R.id.viewChooseSection).performClick();
            pick(0);
            screen.findViewById(R.id.buttonSubmit).performClick();
            returnTo(connection, started, screen);
            assertEquals(8, DeviceMode.getMode());

            MainFragment sale = MainScreenTests.openSaleScreen(next);
            // Opening the sale screen also opens the service's shift.
            assertTrue(service.isShiftOpen());
            MainScreenTests.sellBreadAndWater(sale);
            JSONArray documents = backend.collection("company-1", "documents");
            await(() -> documents.length() > 0);
            JSONObject receipt = service.receipts().values().iterator().next();
            assertEquals(2, receipt.getJSONArray("items").length());
            assertEquals(70.0, receipt.getDouble("total"), 0.001);
            // The document posted to the backend carries the fiscal sign "1" from the service.
            assertEquals("1", documents.getJSONObject(0).optString("fiscal_sign")); // the service's fiscal sign

            // The return of its first line, then a cash in and the Z report.
            ActMain main = (ActMain) sale.requireActivity();
            await(MainScreenTests.returnFirstLine(main)::isFinishing);
            // The receipts are taken in the map's iteration order, and the second value is
            // expected to be the return.
            JSONObject back = (JSONObject) service.receipts().values().toArray()[1];
            assertEquals("return", back.getString("operation"));
            assertEquals(1, back.getJSONArray("items").length());
            assertEquals(40.0, back.getDouble("total"), 0.001);
            MainScreenTests.cashIn(main, "150.50");
            // Cash is counted in hundredths: the sale of 70 gives 7000, the return of 40 leaves
            // 3000, and the cash in of 150.50 adds 15050, giving 18050.
            assertEquals(18050, service.cash());
            MainScreenTests.closeShift(main);
            assertFalse(service.isShiftOpen());
        } finally {
            DeviceMode.setMode(-1);
            service.stop();
            backend.stop();
        }
    }

    @Test
    public void checkboxSignInSavesTheOrganizationsRegisterForTheClient() throws Exception {
        CheckboxStub service = CheckboxStub.start();
        try {
            LibApp.getPreferences().edit().putString("pref_checkbox_host", "http://" + service.host()).commit();
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            Intent started = openFromConnection(connection, 6);
            ActKktConnectionCheckbox screen = Robolectric.buildActivity(ActKktConnectionCheckbox.class, started).setup().get();

            // No login: refused on its field before any request.
            screen.findViewById(R.id.btnValidateCredentials).performClick();
            assertNotNull(((TextInputLayout) screen.findViewById(R.id.tiPassword)).getError());
            // The empty field is refused before any request, so no alert dialog appears.
            assertNull(shownAlertDialog());

            // The fields hold licence, login and password in that order.
            ((EditText) screen.findViewById(R.id.etLogin)).setText(CheckboxStub.LICENSE);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(CheckboxStub.LOGIN);
            ((EditText) screen.findViewById(R.id.etPin)).setText("wrong");
            // The service answers the wrong password with 401, which ends the dialog title.
            screen.findViewById(R.id.btnValidateCredentials).performClick();
            await(() -> shownAlertDialog() != null);
            assertTrue(title(shownAlertDialog()), title(shownAlertDialog()).endsWith(" 401"));
            shownAlertDialog().dismiss();

            ((EditText) screen.findViewById(R.id.etPin)).setText(CheckboxStub.PASSWORD);
            // Set-default is pressed before validating, so the register found at sign-in is saved
            // as the default one. The positive answer then finishes the screen with mode 6.
            screen.findViewById(R.id.btnSetDefaultCheckBox).performClick();
            screen.findViewById(R.id.btnValidateCredentials).performClick();
            await(() -> shownAlertDialog() != null);
            shownAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            returnTo(connection, started, screen);
            assertEquals(6, DeviceMode.getMode());

            // The register saved as default is the one the client works with.
            assertEquals(CheckboxStub.EDRPOU, KktApiClient.getDefaultCheckboxId());
            // The default register id must equal the stub's EDRPOU. openShift through KktApiClient
            // then opens a shift on that register.
            JSONObject[] opened = new JSONObject[1];
            KktApiClient.openShift(new KktApiClient.KktApiCallback() {
                @Override
                public void onError(String code, String message) {
                    throw new AssertionError(code + " " + message);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    opened[0] = response;
                }
            });
            await(() -> opened[0] != null);
            assertTrue(service.isShiftOpen());

            // Opened again, the screen shows the register in use; Save keeps it selected.
            DeviceMode.setMode(9);
            // The mode is moved to 9 and the screens are opened again. The screen prefills the
            // licence, and Save alone brings back mode 6.
            connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            started = openFromConnection(connection, 6);
            ActKktConnectionCheckbox again = Robolectric.buildActivity(ActKktConnectionCheckbox.class, started).setup().get();
            assertEquals(CheckboxStub.LICENSE, ((EditText) again.findViewById(R.id.etLogin)).getText().toString());
            again.findViewById(R.id.btnSaveKktData).performClick();
            returnTo(connection, started, again);
            assertEquals(6, DeviceMode.getMode());
        } finally {
            service.stop();
        }
    }

    @Test
    public void newCasConnectSelectsModeElevenOnlyWhenTheServiceAnswers() throws Exception {
        NewCasStub gone = NewCasStub.start();
        // A stub started and stopped straight away leaves a port where nothing answers, for the
        // failed connect below.
        gone.stop();
        NewCasStub service = NewCasStub.start();
        try {
            LibApp.getPreferences().edit().putString("new_cas_port_key", gone.port()).commit();
            DeviceMode.setMode(9);
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            Intent started = openFromConnection(connection, 11);
            ActKktConnectionNewCasKg screen = Robolectric.buildActivity(ActKktConnectionNewCasKg.class, started).setup().get();

            // The kind of register is kept where NewCasFiscal reads it.
            screen.findViewById(R.id.rbLocal).performClick();
            // rbLocal stores 1 under kkt_new_cas_register_type at once, before any connect.
            assertEquals(1, LibApp.getPreferences().getInt("kkt_new_cas_register_type", 0));

            // No service answering: the screen stays and the register stays as it was.
            ShadowToast.reset();
            screen.findViewById(R.id.btn_connect).performClick();
            await(() -> ShadowToast.getLatestToast() != null);
            assertFalse(screen.isFinishing());
            assertEquals(9, DeviceMode.getMode());

            // After the port is pointed at the live stub, connect finishes the screen. That
            // selects mode 11, and ActKktConnection returns RESULT_OK.
            LibApp.getPreferences().edit().putString("new_cas_port_key", service.port()).commit();
            screen.findViewById(R.id.btn_connect).performClick();
            await(screen::isFinishing);
            returnTo(connection, started, screen);
            assertEquals(11, DeviceMode.getMode());
            assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
        } finally {
            service.stop();
        }
    }

    @Test
    public void oDengiSidAndPasswordCheckedKeptForTheClientAndCancelReturnsCanceled() throws Exception {
        BackendStub backend = BackendStub.start();
        try {
            // The O!Dengi URL is a path on BackendStub, so no separate stub is needed.
            LibApp.getPreferences().edit().putString("pref_odengi_url", backend.baseUrl() + "/odengi").commit();
            ActQrConnectionODengi screen = Robolectric.buildActivity(ActQrConnectionODengi.class).setup().get();
            EditText sid = screen.findViewById(R.id.sid_input);
            EditText password = screen.findViewById(R.id.password_input);

            screen.findViewById(R.id.button_ok).performClick();
            // With the sid empty, the screen refuses before any request.
            assertNotNull(((TextInputLayout) screen.findViewById(R.id.layout_sid)).getError());

            // The sid is typed with surrounding spaces; the screen returns it trimmed, as
            // shop-sid.
            sid.setText(" shop-sid ");
            password.setText("not-the-secret");
            screen.findViewById(R.id.button_ok).performClick();
            await(() -> shownAlertDialog() != null);
            // The service's code 14 for the wrong password ends the dialog title, and the screen
            // stays open.
            assertTrue(title(shownAlertDialog()), title(shownAlertDialog()).endsWith(" 14"));
            shownAlertDialog().dismiss();
            assertFalse(screen.isFinishing());

            password.setText("shop-secret");
            screen.findViewById(R.id.button_ok).performClick();
            await(screen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("shop-sid", shadowOf(screen).getResultIntent().getStringExtra(ActQrConnectionODengi.KEY_SID));

            // The checked merchant is the one QR invoices are made for.
            Document sale = new Document();
            sale.setTotal(3);
            JSONObject[] invoice = new JSONObject[1];
            ODengiClient.createPayment(sale, new ODengiClient.Listener() {
                @Override
                public void onSuccess(JSONObject result) {
                    invoice[0] = result;
                }

                @Override
                public void onError(String code, String reason) {
                    throw new AssertionError(code + " " + reason);
                }
            });
            await(() -> invoice[0] != null);

            // A fresh screen cancelled straight away returns RESULT_CANCELED.
            ActQrConnectionODengi again = Robolectric.buildActivity(ActQrConnectionODengi.class).setup().get();
            again.findViewById(R.id.button_cancel).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void amanAddressTypedInTheChooserThenASaleOnTheShiftOpenedInTheAppIsItsReceipt() throws Exception {
        BackendStub backend = BackendStub.start();
        AmanStub register = AmanStub.start();
        try {
            Intent next = MainScreenTests.signIn(backend);
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            ((ListView) connection.findViewById(R.id.kkt_connection_list)).performItemClick(null, 4, 4);
            // Row 4 opens the address chooser; the idle lets it show before the address is typed.
            shadowOf(Looper.getMainLooper()).idle();
            // An empty address is refused on its field; the typed one selects Aman.
            MainScreenTests.type(connection, 1, "");
            assertFalse(connection.isFinishing());
            MainScreenTests.type(connection, 1, register.host());
            assertTrue(connection.isFinishing());
            assertEquals(4, DeviceMode.getMode());

            // The X report opens the register's shift with the app's; the sale is its receipt.
            MainFragment sale = MainScreenTests.openSaleScreen(next);
            MainScreenTests.sellBreadAndWater(sale);
            assertTrue(register.isShiftOpen());
            JSONArray documents = backend.collection("company-1", "documents");
            await(() -> documents.length() > 0);
            JSONObject receipt = register.receipts().values().iterator().next();
            assertEquals("sale", receipt.getString("operation"));
            assertEquals(2, receipt.getJSONArray("items").length());
            assertEquals(70.0, receipt.getDouble("total"), 0.001);
            // 7000 is the 70 total counted in hundredths. Later, 7000 minus 4000 returned plus
            // 15050 cashed in gives 18050.
            assertEquals(7000, register.cash());
            assertTrue(documents.getJSONObject(0).getBoolean("fiscalized"));

            // The return of its first line, then a cash in and the Z report.
            ActMain main = (ActMain) sale.requireActivity();
            await(MainScreenTests.returnFirstLine(main)::isFinishing);
            JSONObject back = (JSONObject) register.receipts().values().toArray()[1];
            assertEquals("return", back.getString("operation"));
            assertEquals(1, back.getJSONArray("items").length());
            assertEquals(40.0, back.getDouble("total"), 0.001);
            MainScreenTests.cashIn(main, "150.50");
            assertEquals(18050, register.cash());
            MainScreenTests.closeShift(main);
            assertFalse(register.isShiftOpen());
        } finally {
            DeviceMode.setMode(-1);
            register.stop();
            backend.stop();
        }
    }

    @Test
    public void mkassaSellsTheSeedsProductsOnTheShiftOpenedInTheApp() throws Exception {
        BackendStub backend = BackendStub.start();
        try {
            // The mKassa app is installed.
            ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            android.content.ComponentName app = new android.content.ComponentName(RuntimeEnvironment.getApplication(), MKassaActivity.class);
            // Registering MKassaActivity with a FiscalHelper.ACTION filter in the default category
            // lets implicit intents for that action resolve in the test.
            pm.addActivityIfNotPresent(app);
            android.content.IntentFilter filter = new android.content.IntentFilter(FiscalHelper.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(app, filter);

            Intent next = MainScreenTests.signIn(backend);
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            ((ListView) connection.findViewById(R.id.kkt_connection_list)).performItemClick(null, 12, 12);
            // Row 12 selects mode 12 at once, without a screen of its own.
            assertEquals(12, DeviceMode.getMode());

            MainFragment sale = MainScreenTests.openSaleScreen(next);
            Activity main = sale.requireActivity();
            // Opening the sale screen starts other activities too. The loop skips to the first one
            // with FiscalHelper.ACTION, and its run must report isSuccess.
            Intent open = shadowOf(main).getNextStartedActivity();
            while (!FiscalHelper.ACTION.equals(open.getAction())) open = shadowOf(main).getNextStartedActivity();
            assertTrue(runMkassa(open).getBooleanExtra("isSuccess", false));

            // The products carry the class code and VAT the mode needs, so both go into the cart.
            MainScreenTests.sellBreadAndWater(sale);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            while (!FiscalHelper.ACTION.equals(started.intent.getAction())) started = shadowOf(main).getNextStartedActivityForResult();
            // The fiscal request carries the cart as JSON under EXTRA_DOCUMENT, and both products
            // must be in it.
            assertEquals(2, new JSONObject(started.intent.getStringExtra(FiscalHelper.EXTRA_DOCUMENT)).getJSONArray("items").length());
            Intent answer = runMkassa(started.intent);
            assertTrue(String.valueOf(answer.getStringArrayListExtra("errors")), answer.getBooleanExtra("isSuccess", false));
            // The fiscal answer is handed back before waiting, since the sale is posted to the
            // backend only after it.
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, answer);
            JSONArray documents = backend.collection("company-1", "documents");
            await(() -> documents.length() > 0);
            assertEquals(70.0, documents.getJSONObject(0).getDouble("total"), 0.001);

            // The return of its first line names the sale; the Z report closes the mKassa app's shift.
            ActReturnBySale back = MainScreenTests.returnFirstLine((ActMain) main);
            // The return screen asks for its refund through an activity started for a result. The
            // answer is delivered back before waiting for the screen to finish.
            Intent refund = shadowOf(back).getNextStartedActivityForResult().intent;
            shadowOf(back).receiveResult(refund, Activity.RESULT_OK, runMkassa(refund));
            await(back::isFinishing);
            // The last document the app-side activity received must be the return of one line at
            // 40.
            JSONObject kept = MKassaActivity.received().get(MKassaActivity.received().size() - 1);
            assertEquals("return", kept.getString("operation"));
            assertEquals(1, kept.getJSONObject("document").getJSONArray("items").length());
            assertEquals(40.0, kept.getJSONObject("document").getDouble("total"), 0.001);
            MainScreenTests.closeShift((ActMain) main);
            // Closing the shift starts the fiscal action again; the loop skips other started
            // activities until it finds that one.
            Intent close = shadowOf(main).getNextStartedActivityForResult().intent;
            while (!FiscalHelper.ACTION.equals(close.getAction())) close = shadowOf(main).getNextStartedActivityForResult().intent;
            runMkassa(close);
            assertFalse(MKassaActivity.isShiftOpen());
        } finally {
            DeviceMode.setMode(-1);
            backend.stop();
        }
    }

    /** The mKassa app's stand-in run on the intent: its result. */
    private static Intent runMkassa(Intent intent) {
        // A copy of the Intent is retargeted at MKassaActivity, so the caller's Intent is left
        // unchanged. Only create is run, and the result Intent it set is read.
        Activity app = Robolectric.buildActivity(MKassaActivity.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), MKassaActivity.class)).create().get();
        return shadowOf(app).getResultIntent();
    }
}

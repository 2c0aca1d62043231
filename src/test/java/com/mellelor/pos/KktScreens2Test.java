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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.model.Document;

import checkbox.KktApiClient;

import com.google.android.material.textfield.TextInputLayout;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.newcaskg.ActKktConnectionNewCasKg;


import odengi.ODengiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.main.MainFragment;
import mkassa.FiscalHelper;
import mkassa.stub.MKassaActivity;
import org.json.JSONArray;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import stubs.backend.BackendStub;
import stubs.fiscal.AmanStub;
import stubs.fiscal.CheckboxStub;
import stubs.fiscal.NewCasStub;

/**
 * The Checkbox and NewCas screens as ActKktConnection opens them, and the O!Dengi QR connection
 * screen, each against its stand-in service; Aman and mKassa chosen in ActKktConnection, then a sale
 * on the shift opened in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class KktScreens2Test {

    @Before
    public void noRegister() {
        w0.CacheManager.init(RuntimeEnvironment.getApplication(), "shop1");
        DeviceMode.setMode(-1);
    }


    private static AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static Intent openFromConnection(ActKktConnection connection, int mode) {
        ListView list = connection.findViewById(R.id.kkt_connection_list);
        list.performItemClick(null, mode, mode);
        return shadowOf(connection).getNextStartedActivityForResult().intent;
    }

    private static void returnTo(ActKktConnection connection, Intent started, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(connection).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void checkboxSignInSavesTheOrganizationsRegisterForTheClient() throws Exception {
        CheckboxStub service = CheckboxStub.start();
        try {
            LibApp.getPreferences().edit().putString("pref_checkbox_host", service.host()).commit();
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            Intent started = openFromConnection(connection, 6);
            ActKktConnectionCheckbox screen = Robolectric.buildActivity(ActKktConnectionCheckbox.class, started).setup().get();

            // No login: refused on its field before any request.
            screen.findViewById(R.id.btnValidateCredentials).performClick();
            assertNotNull(((TextInputLayout) screen.findViewById(R.id.tiPassword)).getError());
            assertNull(shownDialog());

            // The fields hold licence, login and password in that order.
            ((EditText) screen.findViewById(R.id.etLogin)).setText(CheckboxStub.LICENSE);
            ((EditText) screen.findViewById(R.id.etPassword)).setText(CheckboxStub.LOGIN);
            ((EditText) screen.findViewById(R.id.etPin)).setText("wrong");
            screen.findViewById(R.id.btnValidateCredentials).performClick();
            await(() -> shownDialog() != null);
            assertTrue(title(shownDialog()), title(shownDialog()).endsWith(" 401"));
            shownDialog().dismiss();

            ((EditText) screen.findViewById(R.id.etPin)).setText(CheckboxStub.PASSWORD);
            screen.findViewById(R.id.btnSetDefaultCheckBox).performClick();
            screen.findViewById(R.id.btnValidateCredentials).performClick();
            await(() -> shownDialog() != null);
            shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            returnTo(connection, started, screen);
            assertEquals(6, DeviceMode.getMode());

            // The register saved as default is the one the client works with.
            assertEquals(CheckboxStub.EDRPOU, KktApiClient.getDefaultCheckboxId());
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
            assertEquals(1, LibApp.getPreferences().getInt("kkt_new_cas_register_type", 0));

            // No service answering: the screen stays and the register stays as it was.
            ShadowToast.reset();
            screen.findViewById(R.id.btn_connect).performClick();
            await(() -> ShadowToast.getLatestToast() != null);
            assertFalse(screen.isFinishing());
            assertEquals(9, DeviceMode.getMode());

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
            LibApp.getPreferences().edit().putString("pref_odengi_url", backend.baseUrl() + "/odengi").commit();
            ActQrConnectionODengi screen = Robolectric.buildActivity(ActQrConnectionODengi.class).setup().get();
            EditText sid = screen.findViewById(R.id.sid_input);
            EditText password = screen.findViewById(R.id.password_input);

            screen.findViewById(R.id.button_ok).performClick();
            assertNotNull(((TextInputLayout) screen.findViewById(R.id.layout_sid)).getError());

            sid.setText(" shop-sid ");
            password.setText("not-the-secret");
            screen.findViewById(R.id.button_ok).performClick();
            await(() -> shownDialog() != null);
            assertTrue(title(shownDialog()), title(shownDialog()).endsWith(" 14"));
            shownDialog().dismiss();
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
            pm.addActivityIfNotPresent(app);
            android.content.IntentFilter filter = new android.content.IntentFilter(FiscalHelper.ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(app, filter);

            Intent next = MainScreenTests.signIn(backend);
            ActKktConnection connection = Robolectric.buildActivity(ActKktConnection.class).setup().get();
            ((ListView) connection.findViewById(R.id.kkt_connection_list)).performItemClick(null, 12, 12);
            assertEquals(12, DeviceMode.getMode());

            MainFragment sale = MainScreenTests.openSaleScreen(next);
            Activity main = sale.requireActivity();
            Intent open = shadowOf(main).getNextStartedActivity();
            while (!FiscalHelper.ACTION.equals(open.getAction())) open = shadowOf(main).getNextStartedActivity();
            assertTrue(runMkassa(open).getBooleanExtra("isSuccess", false));

            // The products carry the class code and VAT the mode needs, so both go into the cart.
            MainScreenTests.sellBreadAndWater(sale);
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            while (!FiscalHelper.ACTION.equals(started.intent.getAction())) started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(2, new JSONObject(started.intent.getStringExtra(FiscalHelper.EXTRA_DOCUMENT)).getJSONArray("items").length());
            Intent answer = runMkassa(started.intent);
            assertTrue(String.valueOf(answer.getStringArrayListExtra("errors")), answer.getBooleanExtra("isSuccess", false));
            shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, answer);
            JSONArray documents = backend.collection("company-1", "documents");
            await(() -> documents.length() > 0);
            assertEquals(70.0, documents.getJSONObject(0).getDouble("total"), 0.001);

            // The return of its first line names the sale; the Z report closes the mKassa app's shift.
            ActReturnBySale back = MainScreenTests.returnFirstLine((ActMain) main);
            Intent refund = shadowOf(back).getNextStartedActivityForResult().intent;
            shadowOf(back).receiveResult(refund, Activity.RESULT_OK, runMkassa(refund));
            await(back::isFinishing);
            JSONObject kept = MKassaActivity.received().get(MKassaActivity.received().size() - 1);
            assertEquals("return", kept.getString("operation"));
            assertEquals(1, kept.getJSONObject("document").getJSONArray("items").length());
            assertEquals(40.0, kept.getJSONObject("document").getDouble("total"), 0.001);
            MainScreenTests.closeShift((ActMain) main);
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
        Activity app = Robolectric.buildActivity(MKassaActivity.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), MKassaActivity.class)).create().get();
        return shadowOf(app).getResultIntent();
    }
}

package app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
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
import org.robolectric.shadows.ShadowDialog;
import stubs.backend.BackendStub;
import stubs.fiscal.NewCasStub;

/** The shift list from the backend, and a shift closed on the NewCas register (mode 11) and then on the backend. */
@RunWith(RobolectricTestRunner.class)
public class ShiftFragmentTest {

    private BackendStub backend;
    private NewCasStub register;

    @Before
    public void startStandIns() throws Exception {
        backend = BackendStub.start();
        register = NewCasStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "owner@shop.test").putString("pref_pass", "owner-pass")
                .putString("pref_client", "company-1").putString("pref_role", "owner").putString("new_cas_port_key", register.port()).commit();
        LibApp.reloadApiHost();
        com.mellelor.pos.MainScreenTests.freshLocalStore(); // an earlier screen test's shifts, stores and staff stay in the store
        // The screen binds the Sber terminal service; its LocalBinder is what it gets. No Sber terminal is installed
        // (a bound one would settle the day and close on the backend without the register's Z report).
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("ru.sberbank.upos_driver_test", "ru.sberbank.uposnative.aidl.UposTspClientAidlService"));
        SberAIDLService.connected = false;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SberAIDLService.class),
                Robolectric.buildService(SberAIDLService.class).create().get().onBind(null));
    }

    @After
    public void stopStandIns() {
        register.stop();
        backend.stop();
    }

    @Test
    public void shiftListPagesInFromTheBackend() throws Exception {
        JSONArray shifts = backend.collection("company-1", "shifts");
        long day = System.currentTimeMillis();
        for (int i = 1; i <= 25; i++) {
            // The open shift has no total yet, as the backend holds a shift just opened.
            shifts.put(new JSONObject().put("_id", "shift-" + i).put("number", String.valueOf(i))
                    .put("_register", "register-1").put("total", i == 1 ? null : (Object) (10.0 * i)).put("opened_at", day - i).put("closed_at", i == 1 ? JSONObject.NULL : (Object) (day - i + 1)));
        }
        LibApp.getPreferences().edit().putString("pref_shift_id", "shift-1").commit();
        DeviceMode.setMode(11);

        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        ShiftFragment fragment = ShiftFragment.newInstance(null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // With no cached shifts, stores and staff the host is asked to load them first, then refreshes the list.
        assertEquals(Integer.valueOf(R.id.dialog_id_progress), host.dialogsOpened.get(0));
        fragment.refreshShifts();
        // One day header and the first page of 20 shifts.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() < 21; i++) idle();
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void shiftClosesOnTheRegisterThenTheBackend() throws Exception {
        ShiftFragment fragment = showOpenShift();
        JSONArray shifts = backend.collection("company-1", "shifts");

        confirmClose(fragment);
        for (int i = 0; i < 1000 && shifts.getJSONObject(0).isNull("closed_at"); i++) idle();

        assertEquals(1, register.zReports());
        assertFalse(shifts.getJSONObject(0).isNull("closed_at"));
    }

    @Test
    public void aCloseThatNeverReachesTheBackendKeepsTheShiftToCloseAgain() throws Exception {
        ShiftFragment fragment = showOpenShift();
        backend.stop(); // no network from here on

        confirmClose(fragment);
        // The close is sent after the register's Z report (the progress shows), then fails.
        boolean sent = false;
        for (int i = 0; i < 1000 && !(sent && fragment.loadingView.getVisibility() == View.GONE); i++) {
            idle();
            sent |= fragment.loadingView.getVisibility() == View.VISIBLE;
        }

        assertEquals("shift-1", LibHelper.getShiftId());
        assertEquals(View.VISIBLE, fragment.closeButton.getVisibility());
    }


    /** The backend's open shift on the NewCas register (mode 11), its day opened with it, in the shift screen. */
    private ShiftFragment showOpenShift() throws Exception {
        backend.collection("company-1", "shifts").put(new JSONObject().put("_id", "shift-1").put("number", "1").put("_register", "register-1")
                .put("total", 10.0).put("opened_at", System.currentTimeMillis()).put("closed_at", JSONObject.NULL));
        LibApp.getPreferences().edit().putString("pref_shift_id", "shift-1").commit();
        DeviceMode.setMode(11);
        LibApp.getFiscalDevice().openShift(null);
        for (int i = 0; i < 500 && !register.isDayOpen(); i++) idle();
        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        ShiftFragment fragment = ShiftFragment.newInstance(null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static void confirmClose(ShiftFragment fragment) throws InterruptedException {
        fragment.getView().findViewById(R.id.pref_close_shift).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}

package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.sberbank.SberAIDLService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.OrderItem;
import stubs.backend.BackendStub;
import stubs.fiscal.NewCasStub;
import w0.CacheManager;

/** The open-shift dialog on the NewCas register (mode 11): a register that does not answer opens no shift (ActMainTest opens and closes one). */
@RunWith(RobolectricTestRunner.class)
public class ShiftDialogsTest {

    private BackendStub backend;
    private NewCasStub register;
    private DialogHostTest.Host host;

    @Before
    public void startStandIns() throws Exception {
        backend = BackendStub.start();
        register = NewCasStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "owner@shop.test").putString("pref_pass", "owner-pass")
                .putString("pref_client", "company-1").putString("pref_role", "owner").putString("new_cas_port_key", register.port()).commit();
        // Runs after the commit, so the API host is re-read from the URL just stored.
        LibApp.reloadApiHost();
        CacheManager.init(RuntimeEnvironment.getApplication(), "company-1"); // as at login
        DeviceMode.setMode(11);
        // The close dialog binds the Sber terminal service; no Sber terminal is installed.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("ru.sberbank.upos_driver_test", "ru.sberbank.uposnative.aidl.UposTspClientAidlService"));
        // The flag is static, so it is reset here rather than carried over from an earlier test in
        // the same process.
        SberAIDLService.connected = false;
        // Binding to this component hands back the binder of a service built in this process, so
        // no real service has to run.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SberAIDLService.class),
                Robolectric.buildService(SberAIDLService.class).create().get().onBind(null));
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show dialogs.
        host = Robolectric.buildActivity(DialogHostTest.Host.class).setup().get();
    }

    @After
    public void stopStandIns() {
        register.stop();
        backend.stop();
    }

    /**
     * show() only posts a fragment transaction; idling runs it, so getDialog() and its views exist
     * when the caller uses them.
     */
    private DialogFragment show(DialogFragment dialog) {
        dialog.show(host.getSupportFragmentManager(), "shift");
        idle();
        return dialog;
    }

    @Test
    public void withTheRegisterNotAnsweringNoShiftIsOpened() throws Exception {
        // Stopped before the dialog opens, so the confirm step cannot reach the register.
        register.stop();
        Bundle args = new Bundle();
        args.putInt("arg_dialog_id", 2131362243);
        args.putSerializable("arg_register", OrderItem.fromJson(new JSONObject("{\"_id\":\"register-1\",\"_store\":\"store-1\"}")));
        DialogFragment dialog = show(OpenShiftDialog.newInstance(args));

        dialog.getDialog().findViewById(R.id.button_confirm).performClick();
        View progress = dialog.getDialog().findViewById(R.id.progressBar);
        // Each round runs posted tasks and waits 10 ms; it stops once the progress bar is not
        // VISIBLE, or after 500 rounds, about five seconds plus idle time.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) idle();

        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.button_confirm).getVisibility());
        // Checks the three places a shift could have been recorded: the backend collection, the
        // host's result and the stored shift id.
        assertEquals(0, backend.collection("company-1", "shifts").length());
        assertEquals(0, host.resultId);
        assertEquals("", LibHelper.getShiftId());
    }

    /**
     * Runs every task queued on the main looper, then sleeps 10 ms so work on other threads can
     * progress; an interrupt is rethrown unchecked so callers need no throws clause.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}

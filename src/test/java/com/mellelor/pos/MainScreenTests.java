package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.EditText;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.sberbank.SberAIDLService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ui.main.MainFragment;
import w0.CacheManager;

/** What the screen tests share: the app's services bound as Android binds them, the fresh local store, the sign-in. */
public final class MainScreenTests {

    private MainScreenTests() {
    }

    /** The local store outlives a test: the next test starts from a fresh one, not from an earlier test's documents. */
    public static void freshLocalStore() throws Exception {
        java.lang.reflect.Field store = CacheManager.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    /** The screens bind the sync service and the Sber terminal service; each gets its own binder. No Sber terminal app is installed. */
    public static void bindAppServices() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("ru.sberbank.upos_driver_test", "ru.sberbank.uposnative.aidl.UposTspClientAidlService"));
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

    /** After the sync, the main screen on the open shift's store. */
    public static MainFragment openSaleScreen(Intent next) throws Exception {
        sync();
        // The open shift's store, with the code a sale needs.
        LibApp.getPreferences().edit().putString("pref_store_id", "store-1")
                .putString("pref_store_json", "{\"_id\":\"store-1\",\"name\":\"Main store\",\"code\":\"S1\"}").commit();
        ActMain main = openMain(next);
        return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}

package com.mellelor.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.mellelor.pos.lib.LibApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendStub;

/**
 * The start command, not a test (the normal run leaves it out; pom.xml's surefire excludes):
 * runs the app as Android would, under Robolectric. It starts the backend stand-in on a free
 * loopback port, points the app's "api_server_setting" at it, starts the launcher ActStart and
 * saves its screen to target/start/01-start.png (and the consent prompt over it to
 * 01-start-dialog.png). Given -Dstart.login and -Dstart.password it confirms the consent prompt,
 * types them into the form, taps the login button and saves the screen that follows
 * (02-after-login*.png): the main screen once the sync that it starts has ended, when its class
 * is in the build, otherwise the start screen as it stands with the started screen named on the
 * console. It plays Android's part for the app's services: one instance of each is bound and runs
 * what the app starts with startService, and what they send through an activity's
 * createPendingResult reaches that activity's onActivityResult (PendingResults).
 *   mvn -q -B test -Dtest=StartApp [-Dstart.login=owner@shop.test -Dstart.password=owner-pass]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-mdpi", shadows = StartApp.PendingResults.class)
public class StartApp {

    private static final File OUT = new File("target", "start");

    /** The app's services by class name: each bound and started as the one instance Android keeps. */
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        BackendStub backend = BackendStub.start();
        try {
            LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl()).commit();
            LibApp.reloadApiHost();
            System.out.println("backend stand-in: " + backend.baseUrl());
            // The app's own services bind as Android binds them; no Sber terminal app is installed.
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName("ru.sberbank.upos_driver_test", "ru.sberbank.uposnative.aidl.UposTspClientAidlService"));
            service(ServiceSync.class);
            service(com.mellelor.pos.sberbank.SberAIDLService.class);

            ActStart start = Robolectric.buildActivity(ActStart.class).setup().get();
            idle(20);
            save(start, "01-start");

            String login = System.getProperty("start.login", "");
            String password = System.getProperty("start.password", "");
            if (login.isEmpty()) {
                System.out.println("no -Dstart.login given: only the start screen saved");
                return;
            }
            Dialog consent = showingDialog();
            if (consent != null && consent.findViewById(R.id.btn_confirm) != null) {
                consent.findViewById(R.id.btn_confirm).performClick();
                idle(5);
            }
            start.findViewById(R.id.info_container).performClick();
            ((EditText) start.findViewById(R.id.login)).setText(login);
            ((EditText) start.findViewById(R.id.password)).setText(password);
            start.findViewById(R.id.loginBtnRipple).performClick();

            Intent next = null;
            for (int i = 0; i < 500 && next == null; i++) {
                idle(1);
                next = shadowOf(start).getNextStartedActivity();
                if (next == null && start.findViewById(R.id.form_container).getVisibility() == View.VISIBLE
                        && i > 10) {
                    break;
                }
            }
            idle(10);
            if (next == null) {
                System.out.println("login refused; the start screen stays");
                save(start, "02-after-login");
                return;
            }
            System.out.println("started: " + next.getComponent().getClassName());
            Class<? extends Activity> nextClass;
            try {
                nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(next.getComponent().getClassName()
                        + " is not in the build yet; the start screen as it was left is saved");
                save(start, "02-after-login");
                return;
            }
            Activity main = Robolectric.buildActivity(nextClass, next).setup().get();
            idle(50);
            // The sync that the main screen starts runs to its end, when its progress dialog closes.
            if (main instanceof FragmentActivity) {
                String sync = String.valueOf(R.id.dlg_sync_progress);
                for (int i = 0; i < 1500
                        && ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(sync) != null; i++) {
                    idle(1);
                }
                idle(10);
            }
            save(main, "02-after-login");
        } finally {
            backend.stop();
        }
    }

    /** Creates the service and binds it as Android would. */
    private static void service(Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type.getName(), service);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, type), new ComponentName(app, type), service.onBind(null));
    }

    /** Hands each intent that the app gave startService to its service's onStartCommand. */
    private static void runStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = services.get(started.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(started, 0, ++startId);
            }
        }
    }

    /** Runs the main looper's work and the started services, letting the network threads answer, within a bound. */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            Thread.sleep(20);
        }
    }

    /**
     * Android's part in Activity.createPendingResult, for which Robolectric gives null: a pending
     * intent whose sends come back to the activity's onActivityResult under the request code,
     * with the send's code as the result code and the latest data given for that code.
     */
    @Implements(Activity.class)
    public static class PendingResults extends ShadowActivity {

        private final Map<Integer, Intent> results = new HashMap<>();

        @Implementation
        protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
            String action = "com.mellelor.pos.start.RESULT_" + System.identityHashCode(realActivity) + "_" + requestCode;
            if (results.put(requestCode, data) == null) {
                realActivity.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        callOnActivityResult(requestCode, getResultCode(), results.get(requestCode));
                    }
                }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            }
            return PendingIntent.getBroadcast(realActivity, requestCode,
                    new Intent(action).setPackage(realActivity.getPackageName()), flags);
        }
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The activity's window to name.png, and a dialog showing over it to name-dialog.png. */
    private static void save(Activity activity, String name) throws IOException {
        write(activity.getWindow().getDecorView(), name);
        Dialog dialog = showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            write(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static void write(View view, String name) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(411, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(731, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File(OUT, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getPath());
    }
}

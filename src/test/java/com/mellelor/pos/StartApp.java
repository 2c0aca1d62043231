package com.mellelor.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mellelor.pos.lib.LibApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendStub;

/**
 * The start command, not a test (the normal run leaves it out; pom.xml's surefire excludes):
 * runs the app as Android would, under Robolectric. It starts the backend stand-in on a free
 * loopback port, points the app's "api_server_setting" at it, starts the launcher ActStart and
 * saves its screen to target/start/01-start.png (and the consent prompt over it to
 * 01-start-dialog.png). Given -Dstart.login and -Dstart.password it confirms the consent prompt,
 * types them into the form, taps the login button and saves the screen that follows
 * (02-after-login*.png): the main screen when its class is in the build, otherwise the start
 * screen as it stands with the started screen named on the console.
 *   mvn -q -B test -Dtest=StartApp [-Dstart.login=owner@shop.test -Dstart.password=owner-pass]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class StartApp {

    private static final File OUT = new File("target", "start");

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
            bindable(ServiceSync.class, Robolectric.buildService(ServiceSync.class).create().get().onBind(null));
            bindable(com.mellelor.pos.sberbank.SberAIDLService.class,
                    Robolectric.buildService(com.mellelor.pos.sberbank.SberAIDLService.class).create().get().onBind(null));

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
            save(main, "02-after-login");
        } finally {
            backend.stop();
        }
    }

    private static void bindable(Class<?> service, IBinder binder) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Runs the main looper's work, letting the network threads answer, within a bound. */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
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

/*
 * Keeps the screen on, fixes the orientation by screen size, applies the app language, and shows
 * alert dialogs requested by broadcast. A receiver, registered in onResume and unregistered in
 * onPause, turns each action_show_dialog broadcast carrying dialog_data into an AlertDialog. The
 * dialog is added to dialogs and shown once the window has focus; its button handlers remove it
 * again, and onPause dismisses and clears every tracked dialog. onResume also starts the customer
 * display or, without permission, broadcasts a dialog whose positive button opens the overlay
 * settings, and onActivityResult tries the display again when that screen returns.
 */
package app.resources;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

import app.clientdisplay.IntentDialogData;
import app.clientdisplay.PresentationHandlerImpl;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.R;
import w0.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseDialogActivity extends AppCompatActivity {
    /**
     * Dialogs created and not yet answered; showWhenFocused shows only dialogs still in this list,
     * and onPause empties it.
     */
    protected ArrayList dialogs = new ArrayList();
    private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "onReceive:dialogReceiver" + intent.getAction());
            // Broadcasts without the dialog_data extra are ignored.
            IntentDialogData intentDialogData = (IntentDialogData) intent.getParcelableExtra("dialog_data");
            if (intentDialogData != null) {
                BaseDialogActivity.this.showDialog(intentDialogData);
            }
        }
    };

    /**
     * Negative-button handler; dropping the dialog from the list stops any pending focus retry
     * from showing it again.
     */
    private void onDialogDismissed(DialogInterface dialogInterface, int i) {
        this.dialogs.remove(dialogInterface);
    }

    /**
     * Mask 15 keeps the screen-size bits, and values below 3 are the small and normal sizes, so
     * this is true on those screens or when the LibHelper device check returns true.
     */
    private boolean isTablet() {
        return (getResources().getConfiguration().screenLayout & 15) < 3 || LibHelper.isShtrihDevice();
    }

    /**
     * Shows the dialog once the window has focus. Until then it checks again every 700 ms on the
     * main looper, while the dialog is still tracked (onPause drops it).
     */
    private void showWhenFocused(final Dialog dialog, final Handler handler) {
        if (!this.dialogs.contains(dialog)) {
            return;
        }
        if (hasWindowFocus()) {
            dialog.show();
        } else {
            // Retry until the window has focus
            handler.postDelayed(() -> postShowDialog(dialog, handler), 700L);
        }
    }

    private void showDialog(final IntentDialogData intentDialogData) {
        // The handler runs on the main looper, so the delayed focus checks and dialog.show()
        // happen on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // The negative and positive buttons both remove the dialog from dialogs, and cancelability
        // follows the broadcast data.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(intentDialogData.getTitle()).setMessage(intentDialogData.getMessage())
                .setPositiveButton(intentDialogData.getPositiveButtonText(), (dialogInterface, i) -> onDialogPositive(intentDialogData, dialogInterface, i))
                .setNegativeButton(intentDialogData.getNegativeButtonText(), (dialogInterface, i) -> onDialogDismissed(dialogInterface, i))
                .setCancelable(intentDialogData.getDismissible()).create();
        // Added before the first check, because showWhenFocused returns at once for any dialog
        // that is not in the list.
        this.dialogs.add(dialog);
        showWhenFocused(dialog, handler);
    }

    private void postShowDialog(Dialog dialog, Handler handler) {
        showWhenFocused(dialog, handler);
    }

    /**
     * Positive-button handler: with an action intent it starts it for the given result code, which
     * onActivityResult then receives; the overlay-permission dialog, for example, uses 108.
     */
    private void onDialogPositive(IntentDialogData intentDialogData, DialogInterface dialogInterface, int i) {
        if (intentDialogData.getActionIntent() != null) {
            startActivityForResult(intentDialogData.getActionIntent(), intentDialogData.getResultCode());
        }
        this.dialogs.remove(dialogInterface);
    }

    /**
     * Small or normal screens, as isTablet reports them, get portrait; all others get landscape
     * that may flip with the sensor.
     */
    protected void updateOrientation() {
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * "input_method" is the input method service name; SHOW_FORCED with toggleSoftInput shows the
     * keyboard if it is hidden and hides it if it is shown.
     */
    public void toggleKeyboard() {
        ((InputMethodManager) getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Uses the content view's window token; if there is no content view yet, nothing happens.
     */
    public void hideKeyboard() {
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the context here applies LibHelper's language before the activity reads any
        // resources.
        super.attachBaseContext(LibHelper.updateLanguage(context));
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // 108 is the request code of the overlay-settings dialog sent from onResume; if the
        // display can now be shown, the handler is installed and the second display started.
        if (i == 108 && LibApp.isPresentationEnabled() && LibApp.isPresentationAvailable()) {
            LibApp.setPresentationHandler(new PresentationHandlerImpl());
            LibApp.getSecondScreen().showSecondDisplay(this);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateOrientation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts sent while the activity is paused
        // are not delivered here.
        unregisterReceiver(this.dialogReceiver);
        Iterator it = this.dialogs.iterator();
        while (it.hasNext()) {
            ((Dialog) it.next()).dismiss();
        }
        // Clearing the list also stops pending showWhenFocused retries, because they check
        // membership first.
        this.dialogs.clear();
        LibApp.setActivityVisible(false);
    }

    @Override
    public void onPointerCaptureChanged(boolean z) {
        super.onPointerCaptureChanged(z);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From API 33 the receiver is not exported, so only this app's broadcasts reach it. API 33 and later
        // use the platform overload; older versions have no flags (the broadcast names this package).
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.dialogReceiver, new IntentFilter("action_show_dialog"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.dialogReceiver, new IntentFilter("action_show_dialog"));
        }
        LibApp.setActivityVisible(true);
        // The customer display starts with the first screen shown once it is switched on. Without
        // the overlay permission a dialog leads to its settings screen, which answers as request 108.
        if (LibApp.isPresentationEnabled() && !LibApp.hasSecondScreen()) {
            if (LibApp.isPresentationAvailable()) {
                LibApp.setPresentationHandler(new PresentationHandlerImpl());
                LibApp.getSecondScreen().showSecondDisplay(this);
            } else if (DeviceInfo.hasSecondDisplay()) {
                // The broadcast is limited to this package and reaches the receiver registered
                // just above, which turns it into a dialog.
                sendBroadcast(new Intent("action_show_dialog").setPackage(getPackageName()).putExtra("dialog_data",
                        new IntentDialogData(getString(R.string.client_display_permission_title),
                                getString(R.string.client_display_permission_message), getString(android.R.string.ok),
                                getString(android.R.string.cancel), new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), 108, true)));
            }
        }
    }
}

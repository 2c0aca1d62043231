/*
 * Presents a bottom sheet of scale choices and records the one tapped. Each option button sets a
 * scale type in ScaleSettings, dismisses the sheet, sends event 2131362207 to the caller and logs
 * an analytics event. The disable button instead clears both config and type and sends 2131362204.
 * The option with id 2131363554 first connects to a scale service and does all of this only once
 * that connection reports success. buildDialog routes the five buttons to onClick.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.scale.ScaleConnector;

import analytics.Analytics;

import w0.ScaleSettings;

public class ScaleDialog extends BaseDialogSheet implements View.OnClickListener {
    /**
     * Runs from the show listener, when the window exists. It then sets the width from
     * BaseDialogSheet.dialogWidth and keeps the height at match-parent.
     */
    private static void fitWindowWidth(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        // Width is limited only on tablets.
        if (LibHelper.isTablet()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(BaseDialogSheet.dialogWidth(dialog), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

    }

    public static ScaleDialog newInstance(Bundle args) {
        ScaleDialog fragment = new ScaleDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to 0, which matches no case, so the click is ignored.
        switch (view != null ? view.getId() : 0) {
            case 2131363551:
                ScaleSettings.setScaleType("CAS");
                this.dismiss();
                this.sendDialogEvent(2131362207, this.getArguments());
                Analytics.logEvent("papp_click_scale_cas");
                break;
            case 2131363552:
                // Disabling clears the saved config as well as the type, so a later choice starts
                // without old settings.
                ScaleSettings.setScaleConfig(null);
                ScaleSettings.setScaleType(null);
                this.dismiss();
                this.sendDialogEvent(2131362204, this.getArguments());
                Analytics.logEvent("papp_click_scale_disable");
                break;
            case 2131363553:
                ScaleSettings.setScaleType("MASSA_K");
                this.dismiss();
                this.sendDialogEvent(2131362207, this.getArguments());
                Analytics.logEvent("papp_click_scale_massa_k");
                break;
            case 2131363554:
                // The connection is asynchronous: the sheet stays open until onConnected, and if
                // that never fires nothing is saved and no event is sent.
                ScaleConnector.getInstance(LibApp.getContext()).connectService(new ScaleConnector.ScaleConnectionListener() {
                    @Override
                    public void onConnected() {
                        Log.v("SUNMI", "connect to scale");
                        ScaleSettings.setScaleType("SUNMI_S2");
                        SharedPreferences prefs = LibApp.getPreferences();
                        // When preferences are unavailable, the type is still set and the sheet
                        // still closes, but the device preference and its analytics event are
                        // skipped.
                        if (prefs != null) {
                            prefs.edit().putString("pref_device_scale", "S2").apply();
                            Analytics.logEvent("papp_scale_device", "$name", "Sunmi", "data", "S2");
                        }

                        // Qualified with ScaleDialog.this because this code runs inside the
                        // anonymous listener.
                        ScaleDialog.this.dismiss();
                        ScaleDialog.this.sendDialogEvent(2131362207, ScaleDialog.this.getArguments());
                        Analytics.logEvent("papp_click_scale_sunmi_s2");
                    }

                    @Override
                    public void onDisconnected() {
                        // A disconnect is only logged; it neither resets the saved type nor
                        // reopens anything.
                        Log.v("SUNMI", "disconnect from scale");
                    }
                });
                break;
            case 2131363555:
                ScaleSettings.setScaleType("VAGAR");
                this.dismiss();
                this.sendDialogEvent(2131362207, this.getArguments());
                Analytics.logEvent("papp_click_scale_vagar");
        }

    }

    @Override
    protected Dialog buildDialog() {
        Context ctx = this.getContext();
        if (ctx == null) {
            throw new NullPointerException("ctx == null");
        } else {
            View view = View.inflate(ctx, 2131558470, null);
            view.findViewById(2131363552).setOnClickListener(this);
            view.findViewById(2131363553).setOnClickListener(this);
            view.findViewById(2131363551).setOnClickListener(this);
            view.findViewById(2131363554).setOnClickListener(this);
            view.findViewById(2131363555).setOnClickListener(this);
            final BottomSheetDialog dialog = new BottomSheetDialog(ctx);
            dialog.setContentView(view);
            // The behavior belongs to the sheet container that setContentView placed around the
            // view. Skipping collapsed makes a downward drag hide the sheet instead of stopping
            // halfway.
            BottomSheetBehavior.from((View) view.getParent()).setSkipCollapsed(true);
            dialog.setOnShowListener((dialogInterface) -> {
                fitWindowWidth(dialog, dialogInterface);
            });
            dialog.getWindow().findViewById(2131362164).setBackgroundResource(17170445);
            return dialog;
        }
    }
}

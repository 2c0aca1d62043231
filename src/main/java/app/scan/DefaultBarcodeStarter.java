package app.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import w0.ErrorReporter;

/**
 * Opens the scanner screen of the chosen scanning type (LibHelper.getScanIntent). The screen stores
 * the code in the preferences under the caller's "arg_barcode_key"; it is handed to the listener
 * once and removed, so no other screen reads it again.
 */
public class DefaultBarcodeStarter implements BarcodeStarter {

    private StateListener listener;
    private String barcodeKey;

    // Kept in a field: the preferences hold their listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (prefs, key) -> {
        if (key == null || !key.equals(barcodeKey) || !prefs.contains(key)) {
            return;
        }
        String barcode = prefs.getString(key, "");
        prefs.edit().remove(key).apply();
        prefs.unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
        if (listener != null) {
            listener.onCameraBarcode(barcode);
        }
    };

    @Override
    public void setListener(StateListener stateListener) {
        listener = stateListener;
    }

    @Override
    public void start(Activity activity, Bundle args) {
        Intent intent = LibHelper.getScanIntent();
        SharedPreferences prefs = LibApp.getPreferences();
        if (intent == null || prefs == null) {
            ErrorReporter.report(activity.getString(com.mellelor.pos.R.string.dlg_hardware_not_available));
            return;
        }
        barcodeKey = args.getString("arg_barcode_key", "arg_barcode");
        intent.putExtras(args);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        activity.startActivity(intent);
    }
}

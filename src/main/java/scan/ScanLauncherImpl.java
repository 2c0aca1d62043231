package scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellelor.pos.ActScandit;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import java.util.function.Consumer;

/**
 * Asks for the camera first, then opens the scanner LibHelper.getScanIntent chooses. The scanner
 * writes the code to the preferences under arg_barcode_key and finishes; the change is passed to
 * the callback once.
 */
public class ScanLauncherImpl implements ScanLauncher, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int REQUEST_PERMISSION_CAMERA = 102;

    private Consumer<String> callback;
    private Bundle pendingArgs;
    private String resultKey;

    @Override
    public void setCallback(Consumer<String> callback) {
        this.callback = callback;
    }

    @Override
    public void launch(Activity activity, Bundle args) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pendingArgs = args;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_CAMERA);
            return;
        }
        Intent intent = LibHelper.getScanIntent();
        SharedPreferences prefs = LibApp.getPreferences();
        if (intent == null || prefs == null) {
            return;
        }
        resultKey = args.getString(ActScandit.KEY_BARCODE_KEY, ActScandit.KEY_BARCODE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    @Override
    public void onPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        if (pendingArgs != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Bundle args = pendingArgs;
            pendingArgs = null;
            launch(activity, args);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key == null || !key.equals(resultKey)) {
            return;
        }
        String code = prefs.getString(key, null);
        if (code == null) {
            return;
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        prefs.edit().remove(key).apply();
        resultKey = null;
        if (callback != null) {
            callback.accept(code);
        }
    }
}

package w0;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellelor.pos.lib.LibApp;

/**
 * What the device offers the app: a second screen for the customer display (and whether that
 * display is switched on), and the runtime permissions.
 */
public final class DeviceInfo {
    private static boolean secondDisplay;

    private DeviceInfo() {
    }

    /** Looks again for a presentation display; pActivate also switches the customer display on. */
    public static void update(Context pContext, boolean pActivate) {
        DisplayManager manager = (DisplayManager) pContext.getSystemService(Context.DISPLAY_SERVICE);
        secondDisplay = manager != null
                && manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
        if (pActivate) {
            setActive(pContext, true);
        }
    }

    public static boolean hasSecondDisplay() {
        return secondDisplay;
    }

    public static boolean isActive() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null && prefs.getBoolean("pref_second_display_active", false);
    }

    public static void setActive(Context pContext, boolean pActive) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean("pref_second_display_active", pActive).apply();
        }
    }

    /**
     * True when every permission is granted; otherwise asks for them (the answer comes to the
     * activity's onRequestPermissionsResult with pRequestCode) and returns false.
     */
    public static boolean requestPermissions(Activity pActivity, String[] pPermissions, int pRequestCode) {
        for (String permission : pPermissions) {
            if (ContextCompat.checkSelfPermission(pActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(pActivity, pPermissions, pRequestCode);
                return false;
            }
        }
        return true;
    }
}

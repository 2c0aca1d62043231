package online;

import android.content.SharedPreferences;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

/**
 * The online-mode switch of the menu drawer (ActMain toggles it) and whether the app is online:
 * switched on with a network.
 */
public final class OnlineState {

    private static final String PREF_ENABLED = "pref_online_enabled";

    private OnlineState() {
    }

    public static boolean isEnabled() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null && prefs.getBoolean(PREF_ENABLED, false);
    }

    public static void setEnabled(boolean enabled) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean(PREF_ENABLED, enabled).apply();
        }
    }

    public static boolean isOnline() {
        return isEnabled() && LibHelper.isNetworkAvailable();
    }
}

package sync;

import android.content.SharedPreferences;

import com.mellelor.pos.lib.LibApp;

import w0.CacheManager;

/**
 * The sync switch of the menu drawer (ActMain toggles it) and whether everything made here has
 * reached the backend.
 */
public final class SyncState {

    private static final String PREF_ENABLED = "pref_sync_enabled";

    private SyncState() {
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

    /** Switched on, and no document or order is waiting to be sent. */
    public static boolean isSynced() {
        return isEnabled() && !CacheManager.hasUnsentDocuments() && !CacheManager.hasNoSendOrders();
    }
}

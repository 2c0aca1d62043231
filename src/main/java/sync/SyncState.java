package sync;

import android.content.SharedPreferences;

import com.mellelor.pos.lib.LibApp;

/**
 * The sync switch of the menu drawer.
 */
public final class SyncState {

    private static final String PREF_ENABLED = "pref_sync_enabled";

    private SyncState() {
    }

    public static boolean isEnabled() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null && prefs.getBoolean(PREF_ENABLED, false);
    }
}

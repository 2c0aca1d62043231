package com.mellelor.pos.lib;

import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The cloud fiscal register's API (DeviceMode mode 5): the session token its login gives, and
 * whether one of its requests is still running.
 */
public abstract class ApiClient {
    private static int pending;

    /** Keeps a non-empty token and answers whether it was kept. */
    public static boolean saveToken(String token) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs == null || TextUtils.isEmpty(token)) {
            return false;
        }
        prefs.edit().putString("pref_api_token", token).apply();
        return true;
    }

    public static boolean isConnected() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null && !TextUtils.isEmpty(prefs.getString("pref_api_token", ""));
    }

    public static synchronized boolean isBusy() {
        return pending > 0;
    }
}

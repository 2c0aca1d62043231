package com.mellelor.pos.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * The app's Application (named in AndroidManifest.xml). It is also the static access point for the
 * app context, the default preferences and the resources; before onCreate all three are null.
 */
public class LibApp extends Application {

    private static LibApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        reloadApiHost();
    }

    public static LibApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return instance != null ? PreferenceManager.getDefaultSharedPreferences(instance) : null;
    }

    public static Resources getAppResources() {
        return instance != null ? instance.getResources() : null;
    }

    /**
     * Rebuilds the backend addresses from the "api_server_setting" preference, after the setting
     * changed.
     */
    public static void reloadApiHost() {
        SharedPreferences prefs = getPreferences();
        VolleyApiClient.setHost(prefs != null
                ? prefs.getString("api_server_setting", VolleyApiClient.appHost)
                : VolleyApiClient.appHost);
    }
}

package com.mellelor.pos.lib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.Currency;

import app.clientdisplay.PresentationHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import w0.DeviceInfo;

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

    /** Used where the preferences (and the profile's currency in them) are not there yet. */
    public static final Currency defaultCurrency = Currency.getInstance("RUB");

    private static PresentationHandler secondScreen;

    public static String getVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return 0;
        }
    }

    public static void setPresentationHandler(PresentationHandler handler) {
        secondScreen = handler;
    }

    public static boolean hasSecondScreen() {
        return secondScreen != null;
    }

    public static PresentationHandler getSecondScreen() {
        return secondScreen;
    }

    /** The customer display is switched on (a mode was chosen in ModeSelectDialog). */
    public static boolean isPresentationEnabled() {
        return DeviceInfo.isActive();
    }

    /** A second screen is there and the window the display uses is allowed (overlay permission, API 23-29). */
    public static boolean isPresentationAvailable() {
        DeviceInfo.update(instance, false);
        return DeviceInfo.hasSecondDisplay() && (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 30
                || Settings.canDrawOverlays(instance));
    }

    private static boolean activityVisible;

    /** Whether one of the app's screens is in the foreground (BaseDialogActivity reports it). */
    public static void setActivityVisible(boolean visible) {
        activityVisible = visible;
    }

    public static FirebaseAnalytics getAnalytics() {
        return FirebaseAnalytics.getInstance(instance);
    }

    private static fiscal.newcas.FiscalService fiscalDevice;

    /** The NewCas fiscal device, in device mode 11 only. */
    public static fiscal.newcas.FiscalService getFiscalDevice() {
        if (DeviceMode.getMode() != 11) return null;
        if (fiscalDevice == null) fiscalDevice = new fiscal.newcas.NewCasFiscal();
        return fiscalDevice;
    }

    /** Whether the owner hid the shift list (settings "pref_hide_shifts_list"), so a cashier sees only the current shift. */
    public static boolean isServerMode() {
        return getPreferences().getBoolean("pref_hide_shifts_list", false);
    }

    /** Whether the account's plan includes shifts (plan limit "shifts", as w0.AppState checks it). */
    public static boolean isShiftsAllowed() {
        return w0.AppState.checkLimit("shifts", 1, 0) == types.CheckResult.SUCCESS;
    }
}

/*
 * Keeps the account login and password and the checkout activation flag, license key and workplace
 * guid in the preferences LibApp.getPreferences returns, looking them up again on every call. Each
 * getter reads one key with a default, and each setter writes one key through apply, so the value
 * is visible in memory at once while the disk write happens in the background.
 */
package credentials;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mellelor.pos.lib.LibApp;

/**
 * The LifePay account the terminal app is started with (login and password, from
 * TwoFieldInputDialog).
 */
public final class CredentialStore {

    private static final String PREF_LOGIN = "pref_lifepay_login";
    private static final String PREF_PASS = "pref_lifepay_pass";

    private CredentialStore() {
    }

    private static SharedPreferences prefs() {
        return LibApp.getPreferences();
    }

    public static String getLogin() {
        // A login that was never saved reads as the empty default, which hasCredentials then
        // counts as missing.
        return prefs().getString(PREF_LOGIN, "");
    }

    public static String getPassword() {
        return prefs().getString(PREF_PASS, "");
    }

    public static void saveLogin(String login) {
        prefs().edit().putString(PREF_LOGIN, login).apply();
    }

    public static void savePass(String pass) {
        prefs().edit().putString(PREF_PASS, pass).apply();
    }

    /** The workplace is activated in the LIFE POS Checkout app (ActMain's drawer toggle). */
    public static boolean isActivated() {
        return prefs().getBoolean("pref_checkout_activated", false);
    }

    public static void setActivated(boolean activated) {
        prefs().edit().putBoolean("pref_checkout_activated", activated).apply();
    }

    public static void setLicenseKey(String key) {
        prefs().edit().putString("pref_checkout_license_key", key).apply();
    }

    public static void setWorkplaceGuid(String guid) {
        prefs().edit().putString("pref_checkout_workplace_guid", guid).apply();
    }

    public static boolean hasCredentials() {
        // TextUtils.isEmpty treats null and "" alike, so a blank login or a blank password alone
        // makes this false.
        return !TextUtils.isEmpty(getLogin()) && !TextUtils.isEmpty(getPassword());
    }
}

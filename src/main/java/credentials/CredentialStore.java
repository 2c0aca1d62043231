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

    public static boolean hasCredentials() {
        return !TextUtils.isEmpty(getLogin()) && !TextUtils.isEmpty(getPassword());
    }
}

package w0;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mellelor.pos.lib.LibApp;

/**
 * The QR payment session of the sale screen, as the payment panel's handler reads it.
 */
public final class SessionState {

    private SessionState() {
    }

    /**
     * The device's role in the QR payment: 1 when this device issued the invoice and asks for its
     * payment status when the panel is reset; 0 (the default) otherwise. Kept under
     * "pref_session_role".
     */
    public static int getRole() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getInt("pref_session_role", 0) : 0;
    }

    /**
     * How a QR payment is taken: 1 when the O!Dengi service is connected (its SID saved), and the
     * invoice's QR is shown in the panel; 0 otherwise, the payment app is asked by intent.
     */
    public static int getMode() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null && !TextUtils.isEmpty(prefs.getString("pref_odengi_sid", "")) ? 1 : 0;
    }
}

package w0;

import com.mellelor.pos.lib.ApiClient;

/**
 * The working session of the user on this device.
 */
public final class SessionState {

    private SessionState() {
    }

    /** The cloud register's session number (ApiClient), -1 while there is none. */
    public static int getSessionId() {
        try {
            return Integer.parseInt(ApiClient.getSession().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

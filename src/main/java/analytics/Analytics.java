package analytics;

import android.util.Log;

import java.util.Map;

/**
 * The app's analytics events. The analytics service itself lies outside the app, so events are
 * recorded in the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /** pKeyValues are key, value pairs: "sum", 10.0, "uuid", "...". */
    public static void logEvent(String pName, Object... pKeyValues) {
        StringBuilder vBuilder = new StringBuilder(pName);
        for (int i = 0; i + 1 < pKeyValues.length; i += 2) {
            vBuilder.append(' ').append(pKeyValues[i]).append('=').append(pKeyValues[i + 1]);
        }
        Log.i(TAG, vBuilder.toString());
    }

    public static void logEventWithParams(String pName, Map<?, ?> pParams, Object pCallback) {
        Log.i(TAG, pName + " " + pParams);
    }

    public static void logError(String pName, Throwable pError) {
        Log.e(TAG, pName, pError);
    }
}

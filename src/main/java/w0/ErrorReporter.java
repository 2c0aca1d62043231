package w0;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.R;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Errors of the app: written to the log, shown to the user, and read out of a failed request or a
 * backend answer ({"status": false, "error": "<code>"}).
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    private static volatile String lastDetails = "";

    /** The user's text for the last failure reported here, "" before any. */
    public static String getLastDetails() {
        return lastDetails;
    }

    public static void report(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /** A failed request (VolleyError) or a caught exception. */
    public static void report(Throwable error) {
        Log.e(TAG, "code " + getCode(error), error);
        lastDetails = getDetails(error);
    }

    /** A backend answer that reports a failure. */
    public static void report(JSONObject response) {
        Log.e(TAG, "failed response: " + response);
        lastDetails = getDetails(response);
    }

    /** Shows the text (or the text of a backend error code) as a toast. */
    public static void showError(String message) {
        LibHelper.showToast(LibApp.getContext(), getMessage(message), Toast.LENGTH_LONG);
    }

    /**
     * The backend's error code of a failed request: the "error" of its answer, else the HTTP
     * status; "" when there was no answer or the problem is not a failed request.
     */
    public static String getCode(Object problem) {
        NetworkResponse response = problem instanceof VolleyError ? ((VolleyError) problem).networkResponse : null;
        if (response == null) {
            return "";
        }
        try {
            String code = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).optString("error", "");
            if (!TextUtils.isEmpty(code)) {
                return code;
            }
        } catch (Exception e) {
            // not a JSON answer: the HTTP status stands for it
        }
        return String.valueOf(response.statusCode);
    }

    /** The text the user sees for a backend error code; any other text is shown as it is. */
    public static String getMessage(String codeOrText) {
        Resources res = LibApp.getAppResources();
        if (TextUtils.isEmpty(codeOrText)) {
            return res.getString(R.string.error_code_unknown);
        }
        int id = LibHelper.getResourceId("error_code_" + codeOrText, "string");
        return id != 0 ? res.getString(id) : codeOrText;
    }

    /** What kind of failure it was: no connection, no answer in time, access, server, unreadable answer. */
    public static String getTitle(Object problem) {
        int id = R.string.error_title_request;
        if (problem instanceof NoConnectionError) {
            id = R.string.error_title_connection;
        } else if (problem instanceof TimeoutError) {
            id = R.string.error_title_timeout;
        } else if (problem instanceof AuthFailureError) {
            id = R.string.error_title_auth;
        } else if (problem instanceof ServerError) {
            id = R.string.error_title_server;
        } else if (problem instanceof ParseError) {
            id = R.string.error_title_parse;
        }
        return LibApp.getAppResources().getString(id);
    }

    /**
     * The user's text for a failure: a backend answer's or a failed request's error code as text,
     * the kind of a failed request that brought no code, or the problem as text.
     */
    public static String getDetails(Object problem) {
        if (problem instanceof JSONObject) {
            return getMessage(((JSONObject) problem).optString("error", ""));
        }
        if (problem instanceof VolleyError) {
            String code = getCode(problem);
            return TextUtils.isEmpty(code) ? getTitle(problem) : getMessage(code);
        }
        return getMessage(problem != null ? String.valueOf(problem) : "");
    }
}

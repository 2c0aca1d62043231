package aman;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import w0.ErrorReporter;
import w0.NumberUtils;

/**
 * The Aman cloud register (mode 4) at the address in "pref_aman_host" (host:port): the X report
 * (which also opens the shift), the Z report that closes it, cash in and out. Each call is a POST;
 * the answer is {"status": "ok", "body": {...}} or {"status": "error", "code", "message"}. The
 * register's name and fiscal number from the last answer head the saved reports. The register's
 * receipts go through post too (cloudkkt.CloudKktClient).
 */
public final class ReportClient {

    private static final String TAG = "ReportClient";
    private static final String PREF_HOST = "pref_aman_host";
    private static final String PREF_REGISTER_NAME = "pref_aman_register_name";
    private static final String PREF_FISCAL_NUMBER = "pref_aman_fiscal_number";

    private ReportClient() {
    }

    public interface ReportCallback {
        void onError(String code, String message);

        void onSuccess(JSONObject response);
    }

    /** The X report at body.ofd.report; the register opens its shift for it when none is open. */
    public static void requestReport(ReportCallback callback) {
        post("/report/x", new JSONObject(), callback);
    }

    /** The Z report at body.result.report, which closes the shift. */
    public static void printZReport(ReportCallback callback) {
        post("/report/z", new JSONObject(), callback);
    }

    /** Cash taken out of the drawer. */
    public static void credit(double sum, ReportCallback callback) {
        cash("out", sum, callback);
    }

    /** Cash put into the drawer. */
    public static void debit(double sum, ReportCallback callback) {
        cash("in", sum, callback);
    }

    /** The register's address (host:port), set in the register chooser. */
    public static void setHost(String host) {
        LibApp.getPreferences().edit().putString(PREF_HOST, host).apply();
    }

    public static String getRegisterName() {
        return LibApp.getPreferences().getString(PREF_REGISTER_NAME, "");
    }

    public static String getFiscalNumber() {
        return LibApp.getPreferences().getString(PREF_FISCAL_NUMBER, "");
    }

    public static String getCashierName() {
        return LibHelper.getName();
    }

    private static void cash(String type, double sum, ReportCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("sum", Math.abs(NumberUtils.round(sum, 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/cash", json, callback);
    }

    public static void post(String path, JSONObject json, ReportCallback callback) {
        SharedPreferences prefs = LibApp.getPreferences();
        String host = prefs != null ? prefs.getString(PREF_HOST, "") : "";
        try {
            json.put("cashier", LibHelper.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyApiClient.postRequestNoRetry(TAG, "http://" + host + path, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback == null) return;
                if (!"ok".equals(response.optString("status"))) {
                    callback.onError(response.optString("code", ""), response.optString("message", ""));
                    return;
                }
                JSONObject body = response.optJSONObject("body");
                JSONObject register = body != null ? body.optJSONObject("register") : null;
                if (register != null && prefs != null) {
                    prefs.edit().putString(PREF_REGISTER_NAME, register.optString("name", ""))
                            .putString(PREF_FISCAL_NUMBER, register.optString("fiscal_number", "")).apply();
                }
                callback.onSuccess(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError("-1", ErrorReporter.getDetails(error));
                }
            }
        });
    }
}

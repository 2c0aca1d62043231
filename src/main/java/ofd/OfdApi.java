package ofd;

import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.model.Document;
import app.model.DocumentItem;
import app.model.Payment;
import types.DocumentType;
import types.EntryType;
import w0.ErrorReporter;
import w0.NumberUtils;

/**
 * The OFD24 cloud register (Kyrgyzstan), first API version (mode 7), at the address in
 * "pref_ofd_host" (host:port, reached over HTTPS, or a base URL): the login that gives the token and
 * the user's kassas and sections, receipts, cash in and out and the shift close. Each call is a
 * POST carrying the token saved by setAuthToken; the answer carries "status", "result_code",
 * "result_desc" and "result_data". An answer whose "status" is false reaches onError with its
 * result_code and result_desc.
 */
public final class OfdApi {

    private static final String TAG = "OfdApi";
    private static final String PREF_HOST = "pref_ofd_host";
    private static final String PREF_TOKEN = "pref_ofd_auth_token";

    private OfdApi() {
    }

    public interface Callback {
        void onError(String code, String message);

        void onSuccess(JSONObject response);
    }

    /** The device the login comes from. */
    public static JSONObject getClientInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("os", "Android").put("os_ver", Build.VERSION.RELEASE).put("model", Build.MODEL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static void login(String login, String password, JSONObject clientInfo, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("login", login).put("password", password).put("client", clientInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/api/v1/login", json, callback);
    }

    public static void setAuthToken(String token) {
        LibApp.getPreferences().edit().putString(PREF_TOKEN, token).apply();
    }

    /** A sale, or a return for RETURN_SALE; the answer's result_data has link and text "30"/"42". */
    public static void sendDocument(Document doc, List payments, Callback callback) {
        post("/api/v1/receipt", receipt(doc, payments), callback);
    }

    /** Cash out (CREDIT, MOVE) or in (DEBIT). */
    public static void submit(Payment payment, Callback callback) {
        post("/api/v1/cash", cash(payment), callback);
    }

    /** The Z report, which closes the shift; result_data.message says how it went. */
    public static void closeShift(Callback callback) {
        post("/api/v1/shift/close", new JSONObject(), callback);
    }

    public static JSONObject receipt(Document doc, List payments) {
        JSONObject json = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                items.put(new JSONObject()
                        .put("name", item.getProduct().getName())
                        .put("quantity", Math.abs(NumberUtils.round(item.getQuantity(), 3)))
                        .put("price", Math.abs(NumberUtils.round(item.getPrice(), 2)))
                        .put("sum", Math.abs(NumberUtils.round(item.getTotal(), 2))));
            }
            JSONArray lines = Payment.paymentLines(doc, payments);
            double cash = 0;
            double card = 0;
            for (int i = 0; i < lines.length(); i++) {
                Payment payment = Payment.fromJson(lines.optJSONObject(i));
                if (payment == null) continue;
                if (payment.isCash() || payment.isChange()) {
                    cash += payment.getSum(); // the change line is negative
                } else {
                    card += payment.getSum();
                }
            }
            json.put("id", doc.getUuid());
            json.put("operation", doc.getParams().getType() == DocumentType.RETURN_SALE ? "return" : "sale");
            json.put("cashier", LibHelper.getName());
            json.put("items", items);
            json.put("total", Math.abs(NumberUtils.round(doc.getTotal(), 2)));
            json.put("cash", Math.abs(NumberUtils.round(cash, 2)));
            json.put("card", Math.abs(NumberUtils.round(card, 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    static JSONObject cash(Payment payment) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", payment.getUuid());
            json.put("type", payment.getTypeCode().getEntryType() == EntryType.DEBIT ? "in" : "out");
            json.put("sum", Math.abs(NumberUtils.round(payment.getSum(), 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    static void post(String path, JSONObject json, Callback callback) {
        SharedPreferences prefs = LibApp.getPreferences();
        String host = prefs != null ? prefs.getString(PREF_HOST, "") : "";
        try {
            json.put("auth_token", prefs != null ? prefs.getString(PREF_TOKEN, "") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyApiClient.postRequestNoRetry(TAG, VolleyApiClient.baseUrl(host) + path, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback == null) return;
                if (!response.optBoolean("status", true)) {
                    callback.onError(response.optString("result_code", ""), response.optString("result_desc", ""));
                    return;
                }
                callback.onSuccess(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    String code = error != null && error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "-1";
                    callback.onError(code, ErrorReporter.getDetails(error));
                }
            }
        });
    }
}

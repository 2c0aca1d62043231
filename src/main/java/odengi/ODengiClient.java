/*
 * send wraps each command's data in a common envelope with the SID and a seconds timestamp, signs
 * it, appends the hash and posts it once without retry. checkConnection signs with the SID and
 * password passed in, while createPayment and getStatus read the saved pair, which is empty text
 * until a check has succeeded. A reply reaches onSuccess whole, or onError with the error code and
 * description.
 */
package odengi;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.model.Document;
import w0.NumberUtils;

/**
 * O!Dengi QR payments: the merchant's SID and password (checked and kept by checkConnection), a QR
 * invoice for a document (data.invoice_id and data.qr, the image address), and the invoice's status
 * (data.status, data.payments[].status "approved"). Every request is signed with HMAC-MD5 of its JSON
 * under the password. Errors come as data.error (24 unknown SID, 14 wrong signature) and data.desc.
 */
public final class ODengiClient {

    private static final String TAG = "ODengiClient";
    private static final String PREF_URL = "pref_odengi_url";
    private static final String PREF_SID = "pref_odengi_sid";
    private static final String PREF_PASSWORD = "pref_odengi_password";
    private static final String DEFAULT_URL = "https://mw-api.dengi.kg/api/json/json.php";

    private ODengiClient() {
    }

    public interface Listener {
        void onSuccess(JSONObject result);

        void onError(String code, String reason);
    }

    private static SharedPreferences prefs() {
        return LibApp.getPreferences();
    }

    /** Checks the SID and password with the service and keeps them when they work. */
    public static void checkConnection(final String sid, final String password, final Listener listener) {
        // getBalance serves only as a probe. The pair is saved only in onSuccess, so failing
        // credentials leave any earlier saved pair in place.
        send("getBalance", new JSONObject(), sid, password, new Listener() {
            @Override
            public void onSuccess(JSONObject result) {
                prefs().edit().putString(PREF_SID, sid).putString(PREF_PASSWORD, password).apply();
                listener.onSuccess(result);
            }

            @Override
            public void onError(String code, String reason) {
                listener.onError(code, reason);
            }
        });
    }

    /** A QR invoice for the document's total, under its uuid as the order id. */
    public static void createPayment(Document document, Listener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("order_id", document.getUuid());
            data.put("desc", document.getNumber());
            data.put("amount", NumberUtils.toMinorUnits(document.getTotal(), 2));
            data.put("currency", "KGS");
        } catch (JSONException e) {
            listener.onError("", e.getMessage());
            return;
        }
        send("createInvoice", data, credentials(PREF_SID), credentials(PREF_PASSWORD), listener);
    }

    public static void getStatus(String invoiceId, String orderId, Listener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("invoice_id", invoiceId);
            data.put("order_id", orderId);
        } catch (JSONException e) {
            listener.onError("", e.getMessage());
            return;
        }
        send("statusPayment", data, credentials(PREF_SID), credentials(PREF_PASSWORD), listener);
    }

    private static String credentials(String key) {
        return prefs().getString(key, "");
    }

    private static void send(String command, JSONObject data, String sid, String password, final Listener listener) {
        JSONObject request;
        try {
            request = new JSONObject();
            request.put("cmd", command);
            request.put("version", 1005);
            request.put("sid", sid);
            // Unix time in seconds, as text.
            request.put("mktime", String.valueOf(System.currentTimeMillis() / 1000));
            request.put("lang", "ru");
            request.put("data", data);
            // The signature covers this exact serialized text, so the hash must be computed before
            // it is added.
            String unsigned = request.toString();
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hash = new StringBuilder();
            for (byte b : mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte: HmacMD5 gives 16 bytes, so the hash is 32
                // characters.
                hash.append(String.format("%02x", b));
            }
            // Drops the signed text's closing brace and appends the hash member. The text always
            // ends in "}" after at least "cmd", so the comma leaves valid JSON.
            request = new JSONObject(unsigned.substring(0, unsigned.length() - 1) + ",\"hash\":\"" + hash + "\"}");
        } catch (JSONException | GeneralSecurityException e) {
            listener.onError("", e.getMessage());
            return;
        }
        VolleyApiClient.postRequestNoRetry(TAG, prefs().getString(PREF_URL, DEFAULT_URL), request, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject answer = response.optJSONObject("data");
                // A reply without "data" counts as an error with empty code and description, as
                // does one whose data has "error".
                if (answer == null || answer.has("error")) {
                    listener.onError(answer != null ? answer.optString("error") : "", answer != null ? answer.optString("desc") : "");
                } else {
                    // The whole response is passed on, so callers read the invoice fields under
                    // "data" themselves.
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into the text "null".
                listener.onError("", String.valueOf(error.getMessage()));
            }
        });
    }
}

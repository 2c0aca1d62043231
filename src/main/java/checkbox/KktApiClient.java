/*
 * Talks to the Checkbox cloud register and keeps its register records in preferences. The sign-in
 * and organization calls use credentials passed by the caller. Shift and receipt calls go through
 * post with withActive set, and post adds the license and token of the default register, or of the
 * active one when none is marked default. The records are stored as one JSON object keyed by
 * EDRPOU, which saveCheckbox reads, changes and writes back whole. Every HTTP answer goes to
 * onSuccess as it came, and only Volley errors reach onError.
 */
package checkbox;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.Checkbox;
import app.model.Document;
import app.model.DocumentItem;
import app.model.Payment;
import types.DocumentType;
import types.EntryType;
import w0.ErrorReporter;
import w0.NumberUtils;

/**
 * The Checkbox cloud register (mode 6) at the address in "pref_checkbox_host" (host:port, reached
 * over HTTPS, or a base URL): the cashier's sign-in and organization, the shift, receipts, cash in
 * and out. Each call is a POST with the license key and the access token of the register in use;
 * the answer carries "status", "result_code", "result_desc" and "result_data". The registers
 * (Checkbox records) are kept by EDRPOU in "pref_checkbox_list", the one in use in
 * "pref_checkbox_active".
 */
public final class KktApiClient {

    private static final String TAG = "KktApiClient";
    private static final String PREF_HOST = "pref_checkbox_host";
    private static final String PREF_LIST = "pref_checkbox_list";
    private static final String PREF_ACTIVE = "pref_checkbox_active";

    private KktApiClient() {
    }

    /**
     * onError gets the HTTP status as text, or "-1" when there was no network response; onSuccess
     * gets the whole answer, and its status and result fields are not checked here.
     */
    public interface KktApiCallback {
        void onError(String code, String message);

        void onSuccess(JSONObject response);
    }

    public static void requestAccessToken(String license, String login, String password, KktApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            // If a put throws, the exception is only printed and the request is still posted with
            // the fields set so far.
            json.put("license", license).put("login", login).put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // withActive is false because the credentials come from the arguments, not from a saved
        // register.
        post("/cashier/signin", json, false, callback);
    }

    public static void requestOrganizationInfo(String token, String license, KktApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("license", license).put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/cashier/me", json, false, callback);
    }

    /** Keeps the record under its EDRPOU; a default record clears the others' default flag. */
    public static void saveCheckbox(Checkbox checkbox) {
        Map<String, Checkbox> all = getCheckboxes();
        // The flags are cleared before the put, so a record saved as default is then the only
        // default; saving a non-default record leaves the other records' flags unchanged.
        if (checkbox.isDefault()) {
            for (Checkbox other : all.values()) {
                other.setDefault(false);
            }
        }
        // A record whose EDRPOU is already saved is replaced and keeps its position, because
        // re-putting a key does not change a LinkedHashMap's order.
        all.put(checkbox.getEdrpou(), checkbox);
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Checkbox> entry : all.entrySet()) {
                json.put(entry.getKey(), entry.getValue().toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LibApp.getPreferences().edit().putString(PREF_LIST, json.toString()).apply();
    }

    public static void setActiveCheckbox(String edrpou) {
        LibApp.getPreferences().edit().putString(PREF_ACTIVE, edrpou).apply();
    }

    /** The saved records by EDRPOU, in the order they were saved. */
    public static Map<String, Checkbox> getCheckboxes() {
        Map<String, Checkbox> all = new LinkedHashMap<>();
        try {
            // With no list saved, "{}" gives an empty map. A JSON error ends the loop: records
            // read before it are returned and the rest are dropped.
            JSONObject json = new JSONObject(LibApp.getPreferences().getString(PREF_LIST, "{}"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, Checkbox.PARSER.parse(json.getJSONObject(key)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return all;
    }

    public static Checkbox getCheckbox(String edrpou) {
        // A null id returns null without reading preferences.
        return edrpou == null ? null : getCheckboxes().get(edrpou);
    }

    /** The record marked default, else the active one. */
    public static String getDefaultCheckboxId() {
        // The first record with the default flag, in saved order, wins. Otherwise PREF_ACTIVE is
        // used, which may be null; getCheckbox then returns null.
        for (Checkbox checkbox : getCheckboxes().values()) {
            if (checkbox.isDefault()) return checkbox.getEdrpou();
        }
        return LibApp.getPreferences().getString(PREF_ACTIVE, null);
    }

    /** Opens the register's shift (the shift pre-step of OpenShiftDialog and MainFragment). */
    public static void openShift(KktApiCallback callback) {
        // The body starts empty and post adds the default register's license and token.
        post("/shifts", new JSONObject(), true, callback);
    }

    /** The Z report, which closes the register's shift. */
    public static void closeShift(KktApiCallback callback) {
        post("/shifts/close", new JSONObject(), true, callback);
    }

    public static void sendDocument(Document doc, KktApiCallback callback) {
        sendDocument(doc, null, callback);
    }

    /** A sale or, for RETURN_SALE, a return; payments are the Payment lines, made from the document when none. */
    public static void sendDocument(Document doc, List payments, KktApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            JSONArray goods = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                // Amounts are sent as positive whole minor units: price and sum are multiplied by
                // 100, quantity by 1000. For example, a price of 12.5 becomes 1250 and a quantity
                // of -1.5 becomes 1500.
                goods.put(new JSONObject()
                        .put("code", item.getProduct().getCode())
                        .put("name", item.getProduct().getName())
                        .put("price", Math.round(Math.abs(item.getPrice()) * 100))
                        .put("quantity", Math.round(Math.abs(item.getQuantity()) * 1000))
                        .put("sum", Math.round(Math.abs(item.getTotal()) * 100)));
            }
            JSONArray lines = Payment.paymentLines(doc, payments);
            JSONArray pays = new JSONArray();
            for (int i = 0; i < lines.length(); i++) {
                Payment payment = Payment.fromJson(lines.optJSONObject(i));
                // Zero-sum lines are skipped. Payment values keep their sign, because Math.abs is
                // not applied here as it is for the goods.
                if (payment == null || payment.getSum() == 0) continue;
                pays.put(new JSONObject()
                        .put("type", payment.isCash() || payment.isChange() ? "CASH" : "CASHLESS")
                        .put("value", Math.round(payment.getSum() * 100)));
            }
            // The document's UUID is used as the receipt id.
            json.put("id", doc.getUuid());
            json.put("cashier_name", LibHelper.getName());
            // A return is marked by this flag, since the goods amounts are always sent as
            // positive.
            json.put("is_return", doc.getParams().getType() == DocumentType.RETURN_SALE);
            json.put("goods", goods);
            json.put("payments", pays);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/receipts/sell", json, true, callback);
    }

    /** Cash out of (CREDIT, MOVE) or into (DEBIT) the given register's drawer. */
    public static void submit(Payment payment, Checkbox checkbox, KktApiCallback callback) {
        // For example, a sum of -20.5 becomes 2050 here. It is sent as +2050 for a DEBIT entry
        // type and as -2050 for any other type.
        long value = Math.round(Math.abs(payment.getSum()) * 100);
        JSONObject json = new JSONObject();
        try {
            // This call uses the given record's own credentials, so post is called with withActive
            // false.
            json.put("license", checkbox.getLicense()).put("token", checkbox.getToken());
            json.put("id", payment.getUuid());
            json.put("payment", new JSONObject().put("type", "CASH")
                    .put("value", payment.getTypeCode().getEntryType() == EntryType.DEBIT ? value : -value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/receipts/service", json, false, callback);
    }

    private static void post(String path, JSONObject json, boolean withActive, KktApiCallback callback) {
        SharedPreferences prefs = LibApp.getPreferences();
        // Without preferences the host is empty, and that empty string is still passed to baseUrl.
        String host = prefs != null ? prefs.getString(PREF_HOST, "") : "";
        if (withActive) {
            // If no default or active record is found, the body is sent without a license or
            // token.
            Checkbox active = getCheckbox(getDefaultCheckboxId());
            try {
                if (active != null) {
                    json.put("license", active.getLicense()).put("token", active.getToken());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        VolleyApiClient.postRequestNoRetry(TAG, VolleyApiClient.baseUrl(host) + path, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) callback.onSuccess(response);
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

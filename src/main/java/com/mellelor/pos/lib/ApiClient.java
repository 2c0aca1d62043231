package com.mellelor.pos.lib;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.model.CashAccount;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import types.DocumentType;
import w0.CacheManager;

/**
 * The cloud fiscal register's API (DeviceMode mode 5): the account it is logged in with, the
 * session token its login gives, the cash desk, cashbox and session it works on, the accounts
 * picked for it, and whether one of its requests is still running.
 */
public abstract class ApiClient {
    private static int pending;

    /** Keeps a non-empty token and answers whether it was kept. */
    public static boolean saveToken(String token) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs == null || TextUtils.isEmpty(token)) {
            return false;
        }
        prefs.edit().putString("pref_api_token", token).apply();
        return true;
    }

    public static boolean isConnected() {
        return getFlag("pref_api_connected");
    }

    public static void setConnected(boolean connected) {
        put("pref_api_connected", connected);
    }

    public static boolean isTestMode() {
        return getFlag("pref_api_test_mode");
    }

    public static void setTestMode(boolean testMode) {
        put("pref_api_test_mode", testMode);
    }

    public static void setCredentials(String login, String password) {
        put("pref_api_login", login);
        put("pref_api_password", password);
    }

    /** The login is the account's e-mail. */
    public static String getLogin() {
        return get("pref_api_login");
    }

    public static String getPassword() {
        return get("pref_api_password");
    }

    public static String getCashDesk() {
        return get("pref_api_cash_desk");
    }

    public static void setCashDesk(String value) {
        put("pref_api_cash_desk", value);
    }

    public static String getCashbox() {
        return get("pref_api_cashbox");
    }

    public static void setCashbox(String value) {
        put("pref_api_cashbox", value);
    }

    /** The cashbox picked from the service's list ({"UniqueNumber": ...}) becomes the one worked on. */
    public static void selectCashbox(JSONObject cashbox) {
        setCashbox(cashbox.optString("UniqueNumber", ""));
    }

    public static String getSession() {
        return get("pref_api_session");
    }

    public static void setSession(String value) {
        put("pref_api_session", value);
    }

    public static String getCashier() {
        return get("pref_api_cashier");
    }

    public static void setCashier(String value) {
        put("pref_api_cashier", value);
    }

    public static String getStore() {
        return get("pref_api_store");
    }

    public static void setStore(String value) {
        put("pref_api_store", value);
    }

    public static String getTerminal() {
        return get("pref_api_terminal");
    }

    public static void setTerminal(String value) {
        put("pref_api_terminal", value);
    }

    /** Ids of the app's accounts whose money goes through the register. */
    public static Set<String> getSelectedAccounts() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? new HashSet<>(prefs.getStringSet("pref_api_accounts", new HashSet<>()))
                : new HashSet<>();
    }

    public static void saveSelectedAccounts(Set<String> ids) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            prefs.edit().putStringSet("pref_api_accounts", new HashSet<>(ids)).apply();
        }
    }

    /** The selected accounts that the cache knows. */
    public static List<CashAccount> getCashboxes() {
        List<CashAccount> list = new ArrayList<>();
        Map<?, ?> accounts = CacheManager.getAccountsMap();
        for (String id : getSelectedAccounts()) {
            Object account = accounts.get(id);
            if (account instanceof CashAccount) {
                list.add((CashAccount) account);
            }
        }
        return list;
    }

    private static String get(String key) {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getString(key, "") : "";
    }

    private static boolean getFlag(String key) {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null && prefs.getBoolean(key, false);
    }

    private static void put(String key, Object value) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs == null) {
            return;
        }
        if (value instanceof Boolean) {
            prefs.edit().putBoolean(key, (Boolean) value).apply();
        } else {
            prefs.edit().putString(key, (String) value).apply();
        }
    }

    public static synchronized boolean isBusy() {
        return pending > 0;
    }

    /**
     * The service's address: the "pref_api_host" setting when it is set (a stand-in in tests),
     * else the service's test or working host as test mode says.
     */
    public static String getHost() {
        String host = get("pref_api_host");
        if (!TextUtils.isEmpty(host)) {
            return host;
        }
        return isTestMode() ? "https://devkkm.webkassa.kz" : "https://kkm.webkassa.kz";
    }

    /** Answers {"Data": {"Token"}} or {"Errors": [{"Code", "Text"}]}. */
    public static void login(String tag, String login, String password, VolleyApiClient.ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("Login", login);
            body.put("Password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(tag, "/api/Authorize", body, callback);
    }

    /** The account's cashboxes: {"Data": {"List": [{"UniqueNumber", ...}]}}. */
    public static void loadCashboxes(String tag, VolleyApiClient.ApiCallback callback) {
        post(tag, "/api/Cashboxes", withToken(), callback);
    }

    /**
     * Money put into (pOperationType 0) or taken out of (1) the cashbox being worked on, under the
     * app's reference.
     */
    public static void sendOperation(String tag, String reference, double amount, long operationType,
                                     VolleyApiClient.ApiCallback callback) {
        JSONObject body = withToken();
        try {
            body.put("CashboxUniqueNumber", getCashbox());
            body.put("OperationType", operationType);
            body.put("Sum", amount);
            body.put("ExternalCheckNumber", reference);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(tag, "/api/MoneyOperation", body, callback);
    }

    /**
     * Registers a sale or a return sale (OperationType 2 or 3) with its lines and payments (the
     * app's cash 1 and card 2 are the service's 0 and 1), under the document's uuid. The answer's
     * Data holds CheckNumber, TicketUrl, ShiftNumber, Cashbox {..., Ofd {Name, Host}} and
     * TicketPrintFormat.
     */
    public static void sendCheck(String tag, Document doc, List<?> payments, String returnDetails,
                                 final VolleyApiClient.ApiCallback callback) {
        JSONObject body = withToken();
        try {
            body.put("CashboxUniqueNumber", getCashbox());
            body.put("OperationType", doc.getParams().getType() == DocumentType.RETURN_SALE ? 3 : 2);
            JSONArray positions = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                positions.put(new JSONObject()
                        .put("PositionName", item.getTitle())
                        .put("Count", item.getQuantity())
                        .put("Price", item.getPrice())
                        .put("Discount", item.getDiscountAmount())
                        .put("Tax", item.getTaxTotal()));
            }
            body.put("Positions", positions);
            JSONArray paid = new JSONArray();
            for (Object payment : payments) {
                if (payment instanceof DocumentPayment) {
                    paid.put(new JSONObject()
                            .put("Sum", ((DocumentPayment) payment).getAmount())
                            .put("PaymentType", ((DocumentPayment) payment).getType() == 2 ? 1 : 0));
                }
            }
            body.put("Payments", paid);
            body.put("Change", doc.getChange());
            body.put("ExternalCheckNumber", doc.getUuid());
            if (!TextUtils.isEmpty(returnDetails)) {
                body.put("ReturnBasisDetails", returnDetails);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(tag, "/api/Check", body, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response != null ? response.optJSONObject("Data") : null;
                JSONObject cashbox = data != null ? data.optJSONObject("Cashbox") : null;
                JSONObject ofd = cashbox != null ? cashbox.optJSONObject("Ofd") : null;
                if (ofd != null && !TextUtils.isEmpty(ofd.optString("Host"))) {
                    put("pref_api_ofd_host", ofd.optString("Host"));
                }
                if (callback != null) callback.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onErrorResponse(error);
            }
        });
    }

    /** The OFD's host of the cashbox as the service last reported it with a check. */
    public static String getOfdHost() {
        return get("pref_api_ofd_host");
    }

    /** The print lines of a registered check, by the app's document uuid: Data.Lines. */
    public static void getTicketById(String tag, String externalCheckNumber, VolleyApiClient.ApiCallback callback) {
        JSONObject body = withToken();
        try {
            body.put("CashboxUniqueNumber", getCashbox());
            body.put("ExternalCheckNumber", externalCheckNumber);
            body.put("IsDuplicate", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(tag, "/api/Ticket/PrintFormat", body, callback);
    }

    /** The shift report of the cashbox: with close the Z report, which closes the shift, else the X report. */
    public static void closeWebkassaShift(String tag, boolean close, VolleyApiClient.ApiCallback callback) {
        JSONObject body = withToken();
        try {
            body.put("CashboxUniqueNumber", getCashbox());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(tag, close ? "/api/ZReport" : "/api/XReport", body, callback);
    }

    private static JSONObject withToken() {
        JSONObject body = new JSONObject();
        try {
            body.put("Token", get("pref_api_token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /** One try only: a repeated money operation or check must not be sent twice. */
    private static void post(String tag, String path, JSONObject body, final VolleyApiClient.ApiCallback callback) {
        synchronized (ApiClient.class) {
            pending++;
        }
        VolleyApiClient.postRequestNoRetry(tag, getHost() + path, body, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                done();
                if (callback != null) callback.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                done();
                if (callback != null) callback.onErrorResponse(error);
            }
        });
    }

    private static synchronized void done() {
        pending--;
    }
}

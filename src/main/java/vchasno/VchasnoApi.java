/*
 * Builds the device manager's JSON request for each register task, posts it with VolleyApiClient
 * and turns the answer into one Callback call. The host choice, LAN address and device name live
 * in the app preferences. Every task except connect reads them at call time through host() and
 * getDeviceName(). sendDocument and submit turn a Document with its payments, or a cash Payment,
 * into the fiscal "receipt" object, and execute wraps it with the task number and the cashier's
 * name.
 */
package vchasno;

import android.content.SharedPreferences;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.model.Document;
import app.model.DocumentItem;
import app.model.Payment;
import types.DocumentType;
import types.EntryType;
import w0.ErrorReporter;
import w0.NumberUtils;

/**
 * The Vchasno PRRO device manager (mode 13), on this device ("localhost") or on the LAN: one POST
 * to http://host:3939/dm/execute per task. The answer carries "res" (0 is done), "errortxt",
 * "info" (with the receipt's "qr") and "pf_image", the printed form as a data URI.
 */
public final class VchasnoApi {

    private static final String TAG = "VchasnoApi";
    private static final String PREF_LOCALHOST = "pref_vchasno_localhost";
    private static final String PREF_IP = "pref_vchasno_ip";
    private static final String PREF_DEVICE_NAME = "pref_vchasno_device_name";
    /**
     * Added to the host only when the stored or given host has no port of its own.
     */
    private static final int PORT = 3939;

    // device manager tasks
    private static final int TASK_OPEN_SHIFT = 0;
    private static final int TASK_SALE = 1;
    private static final int TASK_RETURN = 2;
    private static final int TASK_CASH_IN = 3;
    private static final int TASK_CASH_OUT = 4;
    private static final int TASK_Z_REPORT = 11;
    private static final int TASK_STATE = 18;

    /**
     * Values of pays[].type: a payment line that is cash goes as PAY_CASH, and every other payment
     * goes as PAY_CARD.
     */
    private static final int PAY_CASH = 0;
    private static final int PAY_CARD = 2;

    private VchasnoApi() {
    }

    public interface Callback {
        void onError(String code, String message);

        void onSuccess(JSONObject response);
    }

    /**
     * False also when there are no preferences, so the LAN address from getIp is used then.
     */
    public static boolean isLocalhost() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null && prefs.getBoolean(PREF_LOCALHOST, false);
    }

    public static void setLocalhost(boolean localhost) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            prefs.edit().putBoolean(PREF_LOCALHOST, localhost).apply();
        }
    }

    /**
     * An empty string when nothing is stored, which makes the request address just ":3939".
     */
    public static String getIp() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getString(PREF_IP, "") : "";
    }

    public static void setIp(String ip) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            prefs.edit().putString(PREF_IP, ip).apply();
        }
    }

    public static String getDeviceName() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getString(PREF_DEVICE_NAME, "") : "";
    }

    public static void setDeviceName(String deviceName) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            prefs.edit().putString(PREF_DEVICE_NAME, deviceName).apply();
        }
    }

    /** Asks the register at ip for its state, with the settings not yet stored. */
    public static void connect(String ip, String deviceName, Callback callback) {
        // Takes the address and name as arguments instead of reading the preferences, so the
        // settings screen can test values before it stores them.
        execute(ip, deviceName, TASK_STATE, null, callback);
    }

    /** Opens the register's shift (OpenShiftDialog's pre-step). */
    public static void openShift(Callback callback) {
        execute(host(), getDeviceName(), TASK_OPEN_SHIFT, null, callback);
    }

    /** The Z report, which closes the register's shift. */
    public static void closeShift(Callback callback) {
        execute(host(), getDeviceName(), TASK_Z_REPORT, null, callback);
    }

    /**
     * A sale or return receipt. payments are the document's Payment lines; with none they are
     * made from the document.
     */
    public static void sendDocument(Document doc, List payments, Callback callback) {
        // Each element of payments must be a Payment; any other element fails the cast.
        List<Payment> lines = new ArrayList<>();
        if (payments != null && !payments.isEmpty()) {
            for (Object payment : payments) {
                lines.add((Payment) payment);
            }
        } else {
            // With no lines given, the lines come from Payment.createPayments for the document,
            // read back one JSON object at a time; a null line is skipped below.
            JSONArray array = Payment.createPayments(doc, true);
            for (int i = 0; i < array.length(); i++) {
                lines.add(Payment.fromJson(array.optJSONObject(i)));
            }
        }
        JSONObject receipt = new JSONObject();
        try {
            JSONArray rows = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                // Quantity is rounded to 3 decimals and price and cost to 2, all without sign;
                // sale or return is carried by the task, not by the sign.
                rows.put(new JSONObject()
                        .put("code", item.getProduct().getId())
                        .put("name", item.getProduct().getName())
                        .put("cnt", Math.abs(NumberUtils.round(item.getQuantity(), 3)))
                        .put("price", Math.abs(NumberUtils.round(item.getPrice(), 2)))
                        .put("cost", Math.abs(NumberUtils.round(item.getTotal(), 2))));
            }
            JSONArray pays = new JSONArray();
            double change = 0;
            for (Payment payment : lines) {
                if (payment == null) continue;
                // Change lines are not sent as payments; their absolute sums are added up and
                // attached to a cash line below.
                if (payment.isChange()) {
                    change += Math.abs(payment.getSum());
                } else {
                    pays.put(new JSONObject().put("type", payment.isCash() ? PAY_CASH : PAY_CARD)
                            .put("sum", Math.abs(NumberUtils.round(payment.getSum(), 2))));
                }
            }
            // the change is given from the cash line
            for (int i = 0; i < pays.length() && change > 0; i++) {
                // The whole change goes on the first cash line only, e.g. cash 200, card 50 and
                // change 30 give the cash entry "change": 30. With no cash line the change is not
                // sent.
                if (pays.getJSONObject(i).getInt("type") == PAY_CASH) {
                    pays.getJSONObject(i).put("change", NumberUtils.round(change, 2));
                    change = 0;
                }
            }
            // The receipt total is the document total without sign, rounded to 2 decimals.
            receipt.put("sum", Math.abs(NumberUtils.round(doc.getTotal(), 2)));
            receipt.put("rows", rows);
            receipt.put("pays", pays);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // RETURN_SALE uses the return task; SALE and CHANGE both use the sale task.
        int task = doc.getParams().getType() == DocumentType.RETURN_SALE ? TASK_RETURN : TASK_SALE;
        execute(host(), getDeviceName(), task, receipt, callback);
    }

    /** Cash taken out of the drawer, or for DEBIT put into it; the answer carries the slip's pf_image. */
    public static void submit(Payment payment, Callback callback) {
        JSONObject receipt = new JSONObject();
        try {
            // The slip carries only the amount, without sign, rounded to 2 decimals.
            receipt.put("sum", Math.abs(NumberUtils.round(payment.getAmount(), 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // DEBIT puts cash in; every other entry type, NONE included, takes cash out.
        int task = payment.getTypeCode().getEntryType() == EntryType.DEBIT ? TASK_CASH_IN : TASK_CASH_OUT;
        execute(host(), getDeviceName(), task, receipt, callback);
    }

    private static String host() {
        return isLocalhost() ? "localhost" : getIp();
    }

    /**
     * Every task goes through here. receipt is null for the shift and state tasks, which then send
     * no "receipt" object.
     */
    private static void execute(String host, String deviceName, int task, JSONObject receipt, Callback callback) {
        JSONObject request = new JSONObject();
        try {
            JSONObject fiscal = new JSONObject().put("task", task).put("cashier", LibHelper.getName());
            if (receipt != null) {
                fiscal.put("receipt", receipt);
            }
            // need_pf_img asks the device manager for the printed form, which comes back as
            // "pf_image".
            request.put("ver", 6).put("source", TAG).put("device", deviceName).put("type", 1)
                    .put("need_pf_img", 1).put("fiscal", fiscal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // a host given with its port ("host:port") is used as it is
        String address = host.contains(":") ? host : host + ":" + PORT;
        VolleyApiClient.postRequestNoRetry(TAG, "http://" + address + "/dm/execute", request, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // With a null callback the request is still sent and the answer is dropped.
                if (callback == null) return;
                // An answer without "res" reads as -1 and is an error, e.g. {"res": 5, "errortxt":
                // "..."} gives onError("5", "...").
                int res = response.optInt("res", -1);
                if (res == 0) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(String.valueOf(res), response.optString("errortxt", ""));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Transport failures use the code "-1" too, so by the code alone a caller
                    // cannot tell them from an answer that lacks "res".
                    callback.onError("-1", ErrorReporter.getDetails(error));
                }
            }
        });
    }
}

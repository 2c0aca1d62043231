package posaz;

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
import w0.ErrorReporter;
import w0.NumberUtils;

/**
 * The PosAz fiscal service (mode 9) at the address in "pref_posaz_host" (host:port): receipts and
 * the shift close, one POST each. The answer carries "code" (0 is done), "message" and "data".
 */
public final class PosAzClient {

    private static final String TAG = "PosAzClient";
    private static final String PREF_HOST = "pref_posaz_host";

    private PosAzClient() {
    }

    public interface Callback {
        void onError(String code, String message);

        void onSuccess(JSONObject response);
    }

    /**
     * A sale, or a return of the receipt whose fiscal id is parentId. payments are the document's
     * Payment lines; with none they are made from the document.
     */
    public static void sendDocument(Document doc, List payments, String parentId, Callback callback) {
        // Each element must be a Payment, since the cast throws otherwise.
        List<Payment> lines = new ArrayList<>();
        if (payments != null && !payments.isEmpty()) {
            for (Object payment : payments) {
                lines.add((Payment) payment);
            }
        } else {
            // With no lines given, they are made from the document and parsed back through
            // Payment.fromJson. Any that parse to null are skipped in the sum loop.
            JSONArray array = Payment.createPayments(doc, true);
            for (int i = 0; i < array.length(); i++) {
                lines.add(Payment.fromJson(array.optJSONObject(i)));
            }
        }
        JSONObject json = new JSONObject();
        try {
            JSONArray items = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                // Quantity is rounded to three places, price and sum to two, all positive, so a
                // return's negative lines go out as positive amounts.
                items.put(new JSONObject()
                        .put("name", item.getProduct().getName())
                        .put("quantity", Math.abs(NumberUtils.round(item.getQuantity(), 3)))
                        .put("price", Math.abs(NumberUtils.round(item.getPrice(), 2)))
                        .put("sum", Math.abs(NumberUtils.round(item.getTotal(), 2))));
            }
            // Cash and change lines add up together: 1000 in cash with -150 change gives 850.
            // Every other line counts as cashless.
            double cash = 0;
            double cashless = 0;
            for (Payment payment : lines) {
                if (payment == null) continue;
                if (payment.isCash() || payment.isChange()) {
                    cash += payment.getSum(); // the change line is negative
                } else {
                    cashless += payment.getSum();
                }
            }
            // A return goes out as "money_back" with the parent id. A sale carries no parent. A
            // null parentId leaves the key out, since JSONObject.put with null removes the name.
            boolean isReturn = doc.getParams().getType() == DocumentType.RETURN_SALE;
            json.put("type", isReturn ? "money_back" : "sale");
            if (isReturn) {
                json.put("parent_document", parentId);
            }
            json.put("cashier", LibHelper.getName());
            json.put("items", items);
            // The total is sent apart from the cash and cashless sums, which are not checked
            // against it here.
            json.put("sum", Math.abs(NumberUtils.round(doc.getTotal(), 2)));
            json.put("cash_sum", Math.abs(NumberUtils.round(cash, 2)));
            json.put("cashless_sum", Math.abs(NumberUtils.round(cashless, 2)));
        } catch (JSONException e) {
            // The body built so far is still posted after a JSON error.
            e.printStackTrace();
        }
        post("/receipts", json, callback);
    }

    /** Cash taken out of the drawer (the operation's amount). */
    public static void credit(Payment payment, Callback callback) {
        cash("out", payment, callback);
    }

    /** Cash put into the drawer. */
    public static void debit(Payment payment, Callback callback) {
        cash("in", payment, callback);
    }

    private static void cash(String type, Payment payment, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            // Takes the payment's amount, rounded to two places and made positive, whichever
            // direction the type gives.
            json.put("cashier", LibHelper.getName()).put("type", type)
                    .put("sum", Math.abs(NumberUtils.round(payment.getAmount(), 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/cash", json, callback);
    }

    /** Opens the shift (OpenShiftDialog's pre-step). */
    public static void openShift(Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("cashier", LibHelper.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/shift/open", json, callback);
    }

    /** The Z report, which closes the shift. */
    public static void closeShift(Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("cashier", LibHelper.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/shift/close", json, callback);
    }

    private static void post(String path, JSONObject json, Callback callback) {
        SharedPreferences prefs = LibApp.getPreferences();
        String host = prefs != null ? prefs.getString(PREF_HOST, "") : "";
        VolleyApiClient.postRequestNoRetry(TAG, "http://" + host + path, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback == null) return;
                // A reply without "code" reads as -1, so it goes to onError.
                int code = response.optInt("code", -1);
                if (code == 0) {
                    callback.onSuccess(response);
                } else {
                    callback.onError(String.valueOf(code), response.optString("message", ""));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    // Network failures always report "-1", without the HTTP status.
                    callback.onError("-1", ErrorReporter.getDetails(error));
                }
            }
        });
    }
}

package cashbox;

import android.content.SharedPreferences;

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
import w0.ErrorReporter;
import w0.NumberUtils;

/**
 * The Shtrih cash register's web service (mode 1) at the address in "pref_cashbox_host" (host:port):
 * shift open, receipts and the Z report, one POST each. The answer carries "code" (0 is done) and
 * "message"; a transport error is code -1.
 */
public final class CashboxClient {

    private static final String TAG = "CashboxClient";
    private static final String PREF_HOST = "pref_cashbox_host";

    private CashboxClient() {
    }

    public interface Callback {
        void onSuccess();

        void onError(int code, String message);
    }

    /** Opens the register's shift (the shift pre-step of OpenShiftDialog and MainFragment). */
    public static void openShift(Callback callback) {
        post("/shift/open", cashier(), callback);
    }

    /** The Z report, which closes the register's shift. */
    public static void closeShift(Callback callback) {
        post("/shift/close", cashier(), callback);
    }

    /** Cash taken out of the drawer. */
    public static void credit(double sum, Callback callback) {
        cash("out", sum, callback);
    }

    /** Cash put into the drawer. */
    public static void debit(double sum, Callback callback) {
        cash("in", sum, callback);
    }

    private static void cash(String type, double sum, Callback callback) {
        JSONObject json = cashier();
        try {
            json.put("type", type).put("sum", Math.abs(NumberUtils.round(sum, 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/cash", json, callback);
    }

    /** A sale or, for RETURN_SALE, a return; payments are the Payment lines, made from the document when none. */
    public static void sendDocument(Document doc, List payments, Callback callback) {
        JSONObject json = cashier();
        try {
            JSONArray items = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                items.put(new JSONObject()
                        .put("name", item.getProduct().getName())
                        .put("quantity", Math.abs(NumberUtils.round(item.getQuantity(), 3)))
                        .put("price", Math.abs(NumberUtils.round(item.getPrice(), 2))));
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
            json.put("type", doc.getParams().getType() == DocumentType.RETURN_SALE ? "return" : "sale");
            json.put("items", items);
            json.put("cash", Math.abs(NumberUtils.round(cash, 2)));
            json.put("card", Math.abs(NumberUtils.round(card, 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/receipt", json, callback);
    }

    private static JSONObject cashier() {
        JSONObject json = new JSONObject();
        try {
            json.put("cashier", LibHelper.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static void post(String path, JSONObject json, Callback callback) {
        SharedPreferences prefs = LibApp.getPreferences();
        String host = prefs != null ? prefs.getString(PREF_HOST, "") : "";
        VolleyApiClient.postRequestNoRetry(TAG, "http://" + host + path, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback == null) return;
                int code = response.optInt("code", -1);
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, response.optString("message", ""));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(-1, ErrorReporter.getDetails(error));
                }
            }
        });
    }
}

package cloudkkt;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

import aman.ReportClient;
import app.model.Document;
import fiscal.client.FiscalClient;
import ofd.OfdApi;

/**
 * The Aman cloud register's receipts (mode 4): a sale, or a return for RETURN_SALE, posted to
 * "/receipt" at aman.ReportClient's address, with the lines, total and the cash and card parts as
 * the OFD clients send them. The answer's body carries the receipt {number, link} and
 * the register {name, fiscal_number, registration_number, factory_number, taxpayer_id, shift}; the
 * register's values of the last receipt head the printed receipt.
 */
public final class CloudKktClient {

    private static JSONObject register = new JSONObject();

    private CloudKktClient() {
    }

    public interface ResultCallback extends ReportClient.ReportCallback {
    }

    public static void sendDocument(Document doc, ResultCallback callback) {
        sendDocument(doc, null, callback);
    }

    public static void sendDocument(Document doc, List payments, ResultCallback callback) {
        ReportClient.post("/receipt", OfdApi.receipt(doc, payments), new ReportClient.ReportCallback() {
            @Override
            public void onError(String code, String message) {
                callback.onError(code, message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONObject body = response.optJSONObject("body");
                if (body != null && body.optJSONObject("register") != null) {
                    register = body.optJSONObject("register");
                }
                callback.onSuccess(response);
            }
        });
    }

    public static String getRegistrationNumber() {
        return register.optString("registration_number", "");
    }

    public static String getFactoryNumber() {
        return register.optString("factory_number", "");
    }

    public static String getFiscalStorageNumber() {
        return register.optString("fiscal_number", "");
    }

    public static String getTaxpayerId() {
        return register.optString("taxpayer_id", "");
    }

    public static String getCashierName() {
        return ReportClient.getCashierName();
    }

    public static String getShiftNumber() {
        return register.optString("shift", "");
    }

    /** The receipt in the answer: {number, link}. */
    public static JSONObject getReceiptData(JSONObject response) {
        JSONObject body = response != null ? response.optJSONObject("body") : null;
        JSONObject receipt = body != null ? body.optJSONObject("receipt") : null;
        return receipt != null ? receipt : new JSONObject();
    }

    /** Tells the cashier the register's number of the receipt. */
    public static void openReceipt(Context context, JSONObject receipt) {
        FiscalClient.showResult(context, receipt.optString("number", ""));
    }
}

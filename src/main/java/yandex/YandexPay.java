/*
 * Sends Yandex Pay create, result, cancel and return operations to the backend integration and
 * hands each answer to a YandexCallback. startPayment stores the integration id and a fresh key in
 * static fields that requestResult and cancel reuse, so those two must follow it. A refund passes
 * its own key and integration and leaves the stored pair untouched.
 */
package yandex;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.VolleyApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import payment.YandexCallback;

/**
 * Yandex Pay payments through the shop backend's integration: a payment is created for a new
 * transaction key, its result asked for until it is final, cancelled while open, and returned by
 * its key (the sale_token). One payment is open at a time.
 */
public final class YandexPay {

    private static final String TAG = "YandexPay";

    private static String integrationId;
    private static String transactionKey;

    private YandexPay() {
    }

    public static String newTransactionKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * Starting another payment overwrites the stored pair, after which the earlier payment can no
     * longer be queried or cancelled through this class.
     */
    public static void startPayment(double amount, String integration, YandexCallback callback) {
        integrationId = integration;
        transactionKey = newTransactionKey();
        send("OPERATION_CREATE", "create", integrationId, transactionKey, amount, callback);
    }

    public static void requestResult(YandexCallback callback) {
        send("OPERATION_RESULT", "result", integrationId, transactionKey, 0, callback);
    }

    public static void cancel(YandexCallback callback) {
        send("OPERATION_CANCEL", "cancel", integrationId, transactionKey, 0, callback);
    }

    public static void startRefund(String key, double amount, String integration, YandexCallback callback) {
        send("OPERATION_RETURN", "return", integration, key, amount, callback);
    }

    /**
     * Result and cancel send an amount of 0. A failed backend answer reports its "error" as the
     * code, falling back to the operation name. A network failure reports the operation name and
     * the error's message, which is "null" when it has none.
     */
    private static void send(final String operation, String path, String integration, String key, double amount,
                             final YandexCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("transactionKey", key);
            json.put("amount", amount);
        } catch (JSONException e) {
            // JSONObject.put rejects a NaN or infinite amount, and the callback then gets the
            // operation name with that exception's message.
            callback.onError(operation, e.getMessage());
            return;
        }
        VolleyApiClient.postIntegrationOperation(TAG, integration, path, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response.optBoolean("status", false)) {
                    callback.onResult(operation, response);
                } else {
                    callback.onError(response.optString("error", operation), response.optString("message", ""));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(operation, String.valueOf(error.getMessage()));
            }
        });
    }
}

package payment;

import org.json.JSONObject;

/**
 * Answers of yandex.YandexPay: the operation (OPERATION_CREATE, OPERATION_RESULT, OPERATION_CANCEL,
 * OPERATION_RETURN) with the backend's reply, whose "data" holds code (1 done), status (1 final),
 * result and sale_token; or an error code and message.
 */
public interface YandexCallback {

    void onResult(String operation, JSONObject response);

    void onError(String code, String message);
}

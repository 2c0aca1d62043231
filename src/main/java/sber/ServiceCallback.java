package sber;

/**
 * Receives what SberAIDLService reports: the step or operation code ("CONNECTION", "1" sale, "3"
 * refund, "7" totals) and a message or the result JSON.
 */
public interface ServiceCallback {

    void onSuccess(String operation, String response);

    void onError(String operation, String message);

    void onProgress(String operation, String message);
}

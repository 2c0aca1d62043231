package payment;

import android.app.Activity;
import android.content.Intent;

import paymentdata.PaymentRequest;
import paymentdata.PaymentResponse;
import paymentdata.PaymentSettleRequest;
import paymentdata.PaymentSettleResponse;
import paymentdata.TransactionResponse;

/**
 * Starts the PSP payment app (PAX) for a request and reads its answer in onActivityResult. The
 * app answers with "rsp_code" (0 approved), "rsp_msg" and, for a transaction, "rrn".
 */
public class PaymentClient {

    /** The request code of the payment app's answers. */
    public static final int REQUEST_CODE = 4201;

    private boolean settle;

    public void send(Activity activity, PaymentRequest request) {
        settle = request instanceof PaymentSettleRequest;
        activity.startActivityForResult(request.toIntent(), REQUEST_CODE);
    }

    /** The answer, or null when the result is not the payment app's. */
    public PaymentResponse parseResponse(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return settle ? new PaymentSettleResponse(-1, "") : new TransactionResponse(-1, "", "");
        }
        int code = data.getIntExtra("rsp_code", -1);
        String message = data.getStringExtra("rsp_msg");
        if (settle) {
            return new PaymentSettleResponse(code, message != null ? message : "");
        }
        String rrn = data.getStringExtra("rrn");
        return new TransactionResponse(code, message != null ? message : "", code == 0 && rrn != null ? rrn : "");
    }
}

// Stand-in for the LifePay app (started by the actions of credentials.LifePayIntents for a card payment on its
// terminal or a QR payment, and for their refunds with "primary_transaction"). It is not the vendor's app: it
// approves every request and answers as the app's result handlers read: "code" 0, the request's "metadata",
// a "request_id", and "data" {"print_view": slip} for the terminal or "transaction" {...} for QR. A login and
// password are optional (the app is signed in on its own). Under Robolectric a test registers it for both
// actions with ShadowPackageManager (addActivityIfNotPresent, addIntentFilterForActivity).
package lifepay.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class LifePayActivity extends Activity {
    private static long lastRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent answer = new Intent();
        answer.putExtra("metadata", request.getSerializableExtra("metadata"));
        boolean terminal = request.getAction() != null && request.getAction().endsWith("TERMINAL_PAYMENT");
        long amount = request.getLongExtra("amount", 0);
        String requestId = String.valueOf(++lastRequest);
        boolean refund = request.hasExtra("primary_transaction");
        try {
            JSONObject result = new JSONObject().put("id", requestId).put("amount", amount)
                    .put("type", refund ? "refund" : "payment");
            if (terminal) {
                result.put("print_view", String.format(Locale.US, "%s\n%d.%02d\nAPPROVED",
                        refund ? "REFUND" : "PAYMENT", amount / 100, amount % 100));
                answer.putExtra("data", result.toString());
            } else {
                answer.putExtra("transaction", result.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer.putExtra("code", 0);
        answer.putExtra("request_id", requestId);
        setResult(RESULT_OK, answer);
        finish();
    }
}

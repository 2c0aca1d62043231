// Stand-in for the PosPay app (action "pos.pay", type text/plain: "type" 1 payment or 2 refund, "amount" in minor
// units as text, "merchantId", "discount", "option"), which the sale screen and the return by sale start. It is
// not the vendor's app: it approves every request with an amount and answers as their result handlers read: the
// "response" extra holding {"errorCode": false, "data": {"rrn", "amount", "type"}}; a request without an amount
// gets {"errorCode": true, "errorDescription"}. Under Robolectric a test registers it for the action with
// ShadowPackageManager (addActivityIfNotPresent, addIntentFilterForActivity).
package pospay.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class PosPayActivity extends Activity {
    private static long lastRrn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String amount = request.getStringExtra("amount");
        JSONObject response = new JSONObject();
        try {
            if (TextUtils.isEmpty(amount)) {
                response.put("errorCode", true).put("errorDescription", "no amount");
            } else {
                response.put("errorCode", false).put("data", new JSONObject()
                        .put("rrn", String.format(Locale.US, "%012d", ++lastRrn))
                        .put("amount", amount)
                        .put("type", request.getIntExtra("type", 1)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra("response", response.toString()));
        finish();
    }
}

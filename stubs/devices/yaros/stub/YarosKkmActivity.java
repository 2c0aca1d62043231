// Stand-in for the Yaros KKM app (package kg.yaros.kkm, action "YAROS_KKM_ACTION", extra "data": {id, operation
// INCOME | INCOME_RETURN, cashless, fd_number (returns), products[{id, name, price, quantity}]}), which the sale
// screen and the return by sale start in mode 10. It is not the vendor's app: it keeps the fiscal numbers of the
// sales it registered and answers as their result handlers read, the "result_data" extra holding {"status": "OK",
// "cashless", "qr": "fd_number=" and the receipt's fiscal number} or {"status": "ERROR", "errorDescription"}: a
// return must name a sale it registered, a request needs products. Under Robolectric a test registers it as
// kg.yaros.kkm's activity for the action (with the DEFAULT category) with ShadowPackageManager.
package yaros.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class YarosKkmActivity extends Activity {
    private static final Set<String> sales = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONObject result = new JSONObject();
        try {
            JSONObject request = new JSONObject(String.valueOf(getIntent().getStringExtra("data")));
            JSONArray products = request.optJSONArray("products");
            String operation = request.optString("operation");
            if (products == null || products.length() == 0) {
                result.put("status", "ERROR").put("errorDescription", "No products");
            } else if ("INCOME_RETURN".equals(operation) && !sales.contains(request.optString("fd_number"))) {
                result.put("status", "ERROR").put("errorDescription", "Unknown sale " + request.optString("fd_number"));
            } else if (!"INCOME".equals(operation) && !"INCOME_RETURN".equals(operation)) {
                result.put("status", "ERROR").put("errorDescription", "Unknown operation " + operation);
            } else {
                String fdNumber = String.valueOf(100000 + sales.size() + 1);
                if ("INCOME".equals(operation)) sales.add(fdNumber);
                result.put("status", "OK").put("cashless", request.optBoolean("cashless")).put("qr", "fd_number=" + fdNumber);
            }
        } catch (JSONException e) {
            try {
                result.put("status", "ERROR").put("errorDescription", "Invalid request");
            } catch (JSONException ignored) {
                // not reached: the keys and values are plain
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("result_data", result.toString()));
        finish();
    }
}

// Stand-in for the mKassa app (action "mkassa.intent.action.FISCAL", extra "operation" sale | return | open_shift |
// close_shift, "document" the JSON of mkassa.DocumentJsonBuilder), which the sale screen, the return by sale and the
// shift screens start. It is not the vendor's app: it keeps its shift, the receipts it registered (received()) and their
// fiscal ids, and answers as the result handlers read: "isSuccess", "errors" (texts) and "data" (a map with "url" and
// "id"). A return must
// name a sale it registered ("fiscal_number"); a receipt needs the open shift. Under Robolectric a test registers it
// for the action (with the DEFAULT category) with ShadowPackageManager (addActivityIfNotPresent,
// addIntentFilterForActivity).
package mkassa.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MKassaActivity extends Activity {
    private static boolean shiftOpen;
    private static final Set<String> sales = new HashSet<>();
    private static final List<JSONObject> received = new ArrayList<>();

    /** The receipts it registered, each {operation, document} as it was sent, the last one last. */
    public static List<JSONObject> received() {
        return received;
    }

    public static boolean isShiftOpen() {
        return shiftOpen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String operation = String.valueOf(request.getStringExtra("operation"));
        ArrayList<String> errors = new ArrayList<>();
        HashMap<String, Object> data = new HashMap<>();
        try {
            switch (operation) {
                case "open_shift":
                    shiftOpen = true;
                    break;
                case "close_shift":
                    if (!shiftOpen) errors.add("The shift is not open");
                    shiftOpen = false;
                    break;
                case "sale":
                case "return": {
                    JSONObject doc = new JSONObject(String.valueOf(request.getStringExtra("document")));
                    if (!shiftOpen) errors.add("The shift is not open");
                    if (operation.equals("return") && !sales.contains(doc.optString("fiscal_number"))) {
                        errors.add("Unknown sale " + doc.optString("fiscal_number"));
                    }
                    if (errors.isEmpty()) {
                        String id = "MK" + doc.getString("id");
                        if (operation.equals("sale")) sales.add(id);
                        received.add(new JSONObject().put("operation", operation).put("document", doc));
                        data.put("id", id);
                        data.put("url", "https://receipts.mkassa.test/" + id);
                    }
                    break;
                }
                default:
                    errors.add("Unknown operation " + operation);
            }
        } catch (JSONException e) {
            errors.add("Invalid document");
        }
        Intent result = new Intent().putExtra("isSuccess", errors.isEmpty()).putStringArrayListExtra("errors", errors);
        if (!data.isEmpty()) result.putExtra("data", data);
        setResult(RESULT_OK, result);
        finish();
    }
}

/*
 * STAND-IN, not app code: the Shtrih cash register's web service that cashbox.CashboxClient drives
 * (mode 1), for tests and local runs. It keeps the shift, the receipts and the cash in the drawer.
 * Routes, each a POST answering {"code": 0 | error code, "message": text}:
 *   /shift/open   opens the shift (code 2 when it is open already)
 *   /receipt      {type sale | return, items[{quantity, price}], cash, card}: needs the open shift,
 *                 payments covering the items, for a return the cash in the drawer
 *   /cash         {type in | out, sum}: needs the open shift; puts the sum into the drawer or takes it
 *                 out (code 5 when the drawer holds less)
 *   /shift/close  the Z report: closes the shift
 * It listens on a free loopback port; host() is the value for the app's "pref_cashbox_host".
 */
package stubs.fiscal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class CashboxStub extends JsonStubServer {

    private final JSONArray receipts = new JSONArray();

    private CashboxStub() throws IOException {
    }

    public static CashboxStub start() throws IOException {
        return new CashboxStub();
    }

    public synchronized JSONArray receipts() {
        return receipts;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().host());
    }

    @Override
    JSONObject refusal(int status) {
        return status == 404 ? answer(404, "Not found") : answer(1, "Invalid request");
    }

    @Override
    JSONObject route(String path, JSONObject json) throws JSONException {
        switch (path) {
            case "/shift/open":
                if (shiftOpen) return answer(2, "The shift is already open");
                shiftOpen = true;
                return answer(0, "");
            case "/receipt": {
                if (!shiftOpen) return answer(3, "The shift is not open");
                long sum = 0;
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    sum += Math.round(item.getDouble("quantity") * item.getDouble("price") * 100);
                }
                long cashPart = Math.round(json.optDouble("cash", 0) * 100);
                if (cashPart + Math.round(json.optDouble("card", 0) * 100) < sum) return answer(4, "The receipt is not paid in full");
                boolean isReturn = "return".equals(json.optString("type"));
                if (isReturn && cashPart > cash) return answer(5, "Not enough cash in the drawer");
                cash += isReturn ? -cashPart : cashPart;
                receipts.put(json);
                return answer(0, "");
            }
            case "/cash": {
                if (!shiftOpen) return answer(3, "The shift is not open");
                long sum = Math.round(json.getDouble("sum") * 100);
                boolean isOut = "out".equals(json.optString("type"));
                if (isOut && sum > cash) return answer(5, "Not enough cash in the drawer");
                cash += isOut ? -sum : sum;
                return answer(0, "");
            }
            case "/shift/close":
                if (!shiftOpen) return answer(3, "The shift is not open");
                shiftOpen = false;
                return answer(0, "");
            default:
                return null;
        }
    }

    private static JSONObject answer(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * STAND-IN, not app code: the PosAz fiscal service that posaz.PosAzClient drives (mode 9), for
 * tests and local runs. It keeps the shift, the receipts by fiscal id and the cash in the drawer.
 * Routes, each a POST answering {"code": 0 | error code, "message": text, "data": {...}}:
 *   /receipts     {type "sale" | "money_back", parent_document (returns), items[{sum}], sum, cash_sum,
 *                 cashless_sum}: the payments must cover the sum, a return must name a sale and its
 *                 cash leaves the drawer; the first receipt opens the shift. data {document_id, number}
 *   /cash         {type "in" | "out", sum}: puts the sum into the drawer or takes it out (code 5 when
 *                 the drawer holds less). data {cash}
 *   /shift/open   opens the shift. data {}
 *   /shift/close  the Z report: closes the shift. data {z}
 * It listens on a free loopback port; host() is the value for the app's "pref_posaz_host".
 */
package stubs.fiscal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PosAzStub extends JsonStubServer {

    private int zReports;
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();

    private PosAzStub() throws IOException {
    }

    public static PosAzStub start() throws IOException {
        return new PosAzStub();
    }

    /** The receipts it registered, by fiscal id, as it received them. */
    public synchronized Map<String, JSONObject> receipts() {
        return receipts;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().host());
    }

    @Override
    JSONObject refusal(int status) {
        return status == 404 ? error(404, "Not found") : error(1, "Invalid request");
    }

    @Override
    JSONObject route(String path, JSONObject json) throws JSONException {
        switch (path) {
            case "/receipts":
                return receipt(json);
            case "/cash": {
                long sum = Math.round(json.getDouble("sum") * 100);
                boolean isOut = "out".equals(json.optString("type"));
                if (isOut && sum > cash) return error(5, "Not enough cash in the drawer");
                cash += isOut ? -sum : sum;
                return ok(new JSONObject().put("cash", cash / 100.0));
            }
            case "/shift/open":
                shiftOpen = true;
                return ok(new JSONObject());
            case "/shift/close":
                if (!shiftOpen) return error(3, "The shift is not open");
                shiftOpen = false;
                zReports++;
                return ok(new JSONObject().put("z", zReports));
            default:
                return null;
        }
    }

    private JSONObject receipt(JSONObject json) throws JSONException {
        boolean isReturn = "money_back".equals(json.optString("type"));
        if (!isReturn && !"sale".equals(json.optString("type"))) return error(1, "Receipt type not supported");
        long sum = Math.round(json.getDouble("sum") * 100);
        long cashPart = Math.round(json.optDouble("cash_sum", 0) * 100);
        long paid = cashPart + Math.round(json.optDouble("cashless_sum", 0) * 100);
        if (paid < sum) return error(4, "The receipt is not paid in full");
        if (isReturn) {
            JSONObject parent = receipts.get(json.optString("parent_document"));
            if (parent == null || !"sale".equals(parent.optString("type"))) return error(6, "Unknown parent document");
            if (cashPart > cash) return error(5, "Not enough cash in the drawer");
        }
        cash += isReturn ? -cashPart : cashPart;
        shiftOpen = true;
        String id = "PAZ" + (receipts.size() + 1);
        receipts.put(id, json);
        return ok(new JSONObject().put("document_id", id).put("number", receipts.size()));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "").put("data", data);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

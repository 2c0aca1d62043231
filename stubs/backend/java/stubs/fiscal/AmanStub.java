/*
 * STAND-IN, not app code: the Aman cloud register that aman.ReportClient and cloudkkt.CloudKktClient
 * drive (mode 4), for tests and local runs. It keeps the shift, the receipts by id and the cash in the
 * drawer. Routes, each a POST answering {"status": "ok", "body": {"register": {name, fiscal_number,
 * registration_number, factory_number, taxpayer_id, shift}, ...}} or {"status": "error", "code",
 * "message"}:
 *   /report/x   the X report; opens the shift when none is open. body.ofd.report {shift, cash}
 *   /report/z   the Z report; closes the shift (code "3" when none is open). body.result.report
 *   /cash       {type in | out, sum}: needs the open shift and, to take out, the cash. body {cash}
 *   /receipt    {id, operation sale | return, items [{name, quantity, price, sum}], total, cash, card}:
 *               needs the open shift, the payments covering the total, for a return the cash in the
 *               drawer; an id once only. body.receipt {number, link}
 * It listens on a free loopback port; host() is the value for the app's "pref_aman_host".
 */
package stubs.fiscal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AmanStub extends JsonStubServer {
    public static final String NAME = "Aman 1";
    public static final String FISCAL_NUMBER = "4000123456";
    public static final String REGISTRATION_NUMBER = "0000123456001";
    public static final String FACTORY_NUMBER = "AM000001";
    public static final String TAXPAYER_ID = "01234567890123";

    private int shift;
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();

    private AmanStub() throws IOException {
    }

    public static AmanStub start() throws IOException {
        return new AmanStub();
    }

    /** The receipts it registered by id, as it received them. */
    public synchronized Map<String, JSONObject> receipts() {
        return receipts;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().host());
    }

    @Override
    JSONObject refusal(int status) {
        return status == 404 ? error("404", "Not found") : error("1", "Invalid request");
    }

    @Override
    JSONObject route(String path, JSONObject json) throws JSONException {
        switch (path) {
            case "/report/x":
                if (!shiftOpen) {
                    shiftOpen = true;
                    shift++;
                }
                return ok(new JSONObject().put("ofd", new JSONObject().put("report", report())));
            case "/report/z":
                if (!shiftOpen) return error("3", "The shift is not open");
                shiftOpen = false;
                return ok(new JSONObject().put("result", new JSONObject().put("report", report())));
            case "/cash": {
                if (!shiftOpen) return error("3", "The shift is not open");
                long sum = Math.round(json.getDouble("sum") * 100);
                boolean out = "out".equals(json.optString("type"));
                if (out && sum > cash) return error("5", "Not enough cash in the drawer");
                cash += out ? -sum : sum;
                return ok(new JSONObject().put("cash", cash / 100.0));
            }
            case "/receipt":
                return receipt(json);
            default:
                return null;
        }
    }

    private JSONObject receipt(JSONObject json) throws JSONException {
        if (!shiftOpen) return error("3", "The shift is not open");
        String id = json.optString("id");
        if (receipts.containsKey(id)) return error("6", "Receipt already registered");
        boolean isReturn = "return".equals(json.optString("operation"));
        long total = Math.round(json.getDouble("total") * 100);
        long cashPart = Math.round(json.optDouble("cash", 0) * 100);
        if (cashPart + Math.round(json.optDouble("card", 0) * 100) < total) return error("4", "The receipt is not paid in full");
        if (isReturn && cashPart > cash) return error("5", "Not enough cash in the drawer");
        cash += isReturn ? -cashPart : cashPart;
        receipts.put(id, json);
        String number = String.valueOf(receipts.size());
        return ok(new JSONObject().put("receipt", new JSONObject().put("number", number).put("link", "http://" + host() + "/r/" + id)));
    }

    private JSONObject report() throws JSONException {
        return new JSONObject().put("shift", shift).put("cash", cash / 100.0);
    }

    private JSONObject ok(JSONObject body) throws JSONException {
        body.put("register", new JSONObject().put("name", NAME).put("fiscal_number", FISCAL_NUMBER)
                .put("registration_number", REGISTRATION_NUMBER).put("factory_number", FACTORY_NUMBER)
                .put("taxpayer_id", TAXPAYER_ID).put("shift", shift));
        return new JSONObject().put("status", "ok").put("body", body);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("status", "error").put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

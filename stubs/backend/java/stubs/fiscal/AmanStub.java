/*
 * STAND-IN, not app code: the Aman cloud register that aman.ReportClient drives (mode 4), for tests
 * and local runs. It keeps the shift and the cash in the drawer. Routes, each a POST answering
 * {"status": "ok", "body": {"register": {name, fiscal_number}, ...}} or {"status": "error", "code",
 * "message"}:
 *   /report/x   the X report; opens the shift when none is open. body.ofd.report {shift, cash}
 *   /report/z   the Z report; closes the shift (code "3" when none is open). body.result.report
 *   /cash       {type in | out, sum}: needs the open shift and, to take out, the cash. body {cash}
 * It listens on a free loopback port; host() is the value for the app's "pref_aman_host".
 */
package stubs.fiscal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class AmanStub extends JsonStubServer {
    public static final String NAME = "Aman 1";
    public static final String FISCAL_NUMBER = "4000123456";

    private int shift;

    private AmanStub() throws IOException {
    }

    public static AmanStub start() throws IOException {
        return new AmanStub();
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
            default:
                return null;
        }
    }

    private JSONObject report() throws JSONException {
        return new JSONObject().put("shift", shift).put("cash", cash / 100.0);
    }

    private static JSONObject ok(JSONObject body) throws JSONException {
        body.put("register", new JSONObject().put("name", NAME).put("fiscal_number", FISCAL_NUMBER));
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

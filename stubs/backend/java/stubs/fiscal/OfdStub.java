/*
 * STAND-IN, not app code: the OFD24 cloud register (Kyrgyzstan) that ofd.OfdApi (API v1, mode 7) and
 * ofd.Ofd24Api (API v2, mode 8) drive, for tests and local runs. One user (login "kassir", password
 * "secret") with one kassa and one section; it keeps the shift, the receipts by id and the cash in
 * the drawer (tyiyn). Every route is a POST answering {"status": true, "result_data": {...}} or
 * {"status": false, "result_code", "result_desc"}; all but the login need the login's auth_token.
 *   /api/v1/login        {login, password, client} -> result_data {auth_token, user_kassas {kassa[{id,
 *                        name, nsp_cash, nsp_card}], company {pay_nds}}, sections[{id, name_ru}]}
 *   /api/v1/receipt      {id, operation sale|return, total, cash, card}: payments must cover the total,
 *                        a return's cash must be in the drawer; the first receipt opens the shift
 *                        -> result_data {link, text {"30", "42"}}
 *   /api/v2/shift/open   opens the shift -> result_data {message}
 *   /api/v2/receipt      as v1, but the shift must be open -> result_data.data {link, txt,
 *                        operatorResponse {"1040"}}
 *   /api/v{1,2}/cash     {type in|out, sum} -> result_data {balance}
 *   /api/v{1,2}/shift/close  the Z report -> result_data {message}
 * It listens on a free loopback port; "http://" + host() is the value for the app's "pref_ofd_host".
 */
package stubs.fiscal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class OfdStub extends JsonStubServer {
    public static final String LOGIN = "kassir";
    public static final String PASSWORD = "secret";
    private static final String TOKEN = "ofd-token-1";

    private int shiftNumber;
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();

    private OfdStub() throws IOException {
    }

    public static OfdStub start() throws IOException {
        return new OfdStub();
    }

    public synchronized Map<String, JSONObject> receipts() {
        return receipts;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().host());
    }

    @Override
    JSONObject refusal(int status) {
        return status == 404 ? error("404", "Not found") : error("400", "Invalid request");
    }

    @Override
    JSONObject route(String path, JSONObject json) throws JSONException {
        if (path.equals("/api/v1/login")) {
            if (!LOGIN.equals(json.optString("login")) || !PASSWORD.equals(json.optString("password"))) {
                return error("1", "Wrong login or password");
            }
            JSONObject kassa = new JSONObject().put("id", 7).put("name", "Kassa 1").put("nsp_cash", 2).put("nsp_card", 1);
            return ok(new JSONObject().put("auth_token", TOKEN)
                    .put("user_kassas", new JSONObject().put("kassa", new JSONArray().put(kassa))
                            .put("company", new JSONObject().put("pay_nds", false)))
                    .put("sections", new JSONArray().put(new JSONObject().put("id", 1).put("name_ru", "Main"))));
        }
        if (!TOKEN.equals(json.optString("auth_token"))) return error("2", "Not authorized");
        switch (path) {
            case "/api/v1/receipt":
                if (!shiftOpen) open();
                return receipt(json, false);
            case "/api/v2/receipt":
                if (!shiftOpen) return error("3", "The shift is not open");
                return receipt(json, true);
            case "/api/v2/shift/open":
                if (!shiftOpen) open();
                return ok(new JSONObject().put("message", "Shift " + shiftNumber + " is open"));
            case "/api/v1/cash":
            case "/api/v2/cash": {
                if (!shiftOpen) return error("3", "The shift is not open");
                long sum = Math.round(json.getDouble("sum") * 100);
                boolean out = "out".equals(json.optString("type"));
                if (out && sum > cash) return error("5", "Not enough cash in the drawer");
                cash += out ? -sum : sum;
                return ok(new JSONObject().put("balance", cash / 100.0));
            }
            case "/api/v1/shift/close":
            case "/api/v2/shift/close":
                if (!shiftOpen) return error("3", "The shift is not open");
                shiftOpen = false;
                return ok(new JSONObject().put("message", "Z report " + shiftNumber + ", cash " + cash / 100.0));
            default:
                return null;
        }
    }

    private void open() {
        shiftOpen = true;
        shiftNumber++;
    }

    private JSONObject receipt(JSONObject json, boolean v2) throws JSONException {
        String id = json.optString("id");
        if (receipts.containsKey(id)) return error("6", "Receipt already registered");
        boolean isReturn = "return".equals(json.optString("operation"));
        if (!isReturn && !"sale".equals(json.optString("operation"))) return error("1", "Operation not supported");
        long total = Math.round(json.getDouble("total") * 100);
        long cashPart = Math.round(json.optDouble("cash", 0) * 100);
        if (cashPart + Math.round(json.optDouble("card", 0) * 100) < total) return error("4", "The receipt is not paid in full");
        if (isReturn && cashPart > cash) return error("5", "Not enough cash in the drawer");
        cash += isReturn ? -cashPart : cashPart;
        receipts.put(id, json);
        String link = "http://" + host() + "/r/" + id;
        String text = (isReturn ? "RETURN" : "SALE") + "\nTOTAL " + total / 100.0;
        if (v2) {
            return ok(new JSONObject().put("data", new JSONObject().put("link", link).put("txt", text)
                    .put("operatorResponse", new JSONObject().put("1040", String.valueOf(receipts.size())))));
        }
        return ok(new JSONObject().put("link", link).put("text", new JSONObject().put("30", text).put("42", text)));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", true).put("result_data", data);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("status", false).put("result_code", code).put("result_desc", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

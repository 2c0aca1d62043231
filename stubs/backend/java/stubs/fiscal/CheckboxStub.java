/*
 * STAND-IN, not app code: the Checkbox cloud register that checkbox.KktApiClient drives (mode 6), for
 * tests and local runs. One cashier (license "LIC-1", login "cashier", password "pass") of one
 * organization; it keeps the shift, the receipts and the cash in the drawer (kopecks). Every route is
 * a POST answering {"status": true, ...} or {"status": false, "result_code", "result_desc"}:
 *   /cashier/signin   {license, login, password} -> access_token
 *   /cashier/me       {license, token} -> info.organization {title, edrpou, tax_number}
 *   /shifts           {token} opens the shift -> result_data {shift_id}
 *   /receipts/sell    {token, id, is_return, goods[{sum}], payments[{type CASH|CASHLESS, value}]}: needs
 *                     the open shift, payments covering the goods, for a return the cash in the drawer
 *                     -> result_data {id, tax_url, text}
 *   /receipts/service {token, payment {type CASH, value (+ in, - out)}} -> result_data {balance}
 *   /shifts/close     {token} the Z report -> result_data {text}
 * It listens on a free loopback port; "http://" + host() is the value for the app's "pref_checkbox_host".
 */
package stubs.fiscal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CheckboxStub extends JsonStubServer {
    public static final String LICENSE = "LIC-1";
    public static final String LOGIN = "cashier";
    public static final String PASSWORD = "pass";
    public static final String EDRPOU = "12345678";
    private static final String TOKEN = "cb-token-1";

    private long sales;
    private final Map<String, JSONObject> receipts = new LinkedHashMap<>();

    private CheckboxStub() throws IOException {
    }

    public static CheckboxStub start() throws IOException {
        return new CheckboxStub();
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
        if (path.equals("/cashier/signin")) {
            if (!LICENSE.equals(json.optString("license")) || !LOGIN.equals(json.optString("login"))
                    || !PASSWORD.equals(json.optString("password"))) {
                return error("401", "Wrong login or password");
            }
            return new JSONObject().put("status", true).put("access_token", TOKEN);
        }
        if (!TOKEN.equals(json.optString("token"))) return error("403", "Not signed in");
        switch (path) {
            case "/cashier/me":
                return new JSONObject().put("status", true).put("info", new JSONObject().put("organization",
                        new JSONObject().put("title", "Shop LLC").put("edrpou", EDRPOU).put("tax_number", "1234567890")));
            case "/shifts":
                if (shiftOpen) return error("409", "The shift is already open");
                shiftOpen = true;
                sales = 0;
                return ok(new JSONObject().put("shift_id", "shift-" + System.nanoTime()));
            case "/receipts/sell":
                return receipt(json);
            case "/receipts/service": {
                if (!shiftOpen) return error("410", "The shift is not open");
                long value = json.getJSONObject("payment").getLong("value");
                if (cash + value < 0) return error("422", "Not enough cash in the drawer");
                cash += value;
                return ok(new JSONObject().put("balance", cash));
            }
            case "/shifts/close":
                if (!shiftOpen) return error("410", "The shift is not open");
                shiftOpen = false;
                return ok(new JSONObject().put("text", "Z REPORT\nSALES " + sales + "\nCASH " + cash));
            default:
                return null;
        }
    }

    private JSONObject receipt(JSONObject json) throws JSONException {
        if (!shiftOpen) return error("410", "The shift is not open");
        if (receipts.containsKey(json.optString("id"))) return error("409", "Receipt already registered");
        long sum = 0;
        JSONArray goods = json.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) sum += goods.getJSONObject(i).getLong("sum");
        long paid = 0;
        long cashPart = 0;
        JSONArray payments = json.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            paid += payment.getLong("value");
            if ("CASH".equals(payment.optString("type"))) cashPart += payment.getLong("value");
        }
        if (paid < sum) return error("422", "The receipt is not paid in full");
        boolean isReturn = json.optBoolean("is_return");
        if (isReturn && cashPart > cash) return error("422", "Not enough cash in the drawer");
        cash += isReturn ? -cashPart : cashPart;
        sales += isReturn ? -sum : sum;
        String id = json.optString("id");
        receipts.put(id, json);
        return ok(new JSONObject().put("id", id).put("tax_url", "http://" + host() + "/check/" + id)
                .put("text", (isReturn ? "RETURN" : "SALE") + "\nTOTAL " + sum));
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

/*
 * STAND-IN, not app code: the Vchasno PRRO device manager (normally http://host:3939/dm/execute)
 * that vchasno.VchasnoApi drives, for tests and local runs. One route, POST /dm/execute, with
 * {"device": name, "fiscal": {"task": n, "receipt": {...}}}; it keeps the register's shift, its
 * receipts and the cash in the drawer. Tasks:
 *   0 open shift (answers info {})
 *   1 sale, 2 return: receipt {sum, rows[{cnt, price, cost}], pays[{type 0 cash | 2 card, sum, change}]};
 *     the pays must cover the sum; a return pays its cash out of the drawer. The first receipt opens
 *     the shift. Answers info {doccode, qr}
 *   3 cash in, 4 cash out: receipt {sum}; a cash out needs that much in the drawer. Answers info {cash}
 *   10 X report, 11 Z report (closes the shift; answers info {z})
 *   18 state: info {shift_open, cash, receipts}
 * Every answer is {"res": 0 | error code, "errortxt": text, "info": {...}, "pf_image": data URI};
 * a device name other than its own answers res 2. It listens on a free loopback port; host() is
 * the value for VchasnoApi.setIp.
 */
package stubs.fiscal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class VchasnoStub extends JsonStubServer {

    // a 1x1 white PNG: the printed form
    private static final String IMAGE = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGP4DwABAQEAWk1v8QAAAABJRU5ErkJggg==";

    private final String device;
    private int receipts;
    private int zReports;
    private final JSONArray received = new JSONArray();

    private VchasnoStub(String device) throws IOException {
        super("/dm/execute");
        this.device = device;
    }

    public static VchasnoStub start(String device) throws IOException {
        return new VchasnoStub(device);
    }

    /** The receipts it registered, as it received them. */
    public synchronized JSONArray receipts() {
        return received;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? args[0] : "PRRO").host());
    }

    @Override
    JSONObject refusal(int status) {
        return error(1, "Invalid request");
    }

    @Override
    JSONObject route(String path, JSONObject json) throws JSONException {
        return execute(json);
    }

    private JSONObject execute(JSONObject request) throws JSONException {
        if (!device.equals(request.optString("device"))) return error(2, "Device not found");
        JSONObject fiscal = request.getJSONObject("fiscal");
        switch (fiscal.getInt("task")) {
            case 0:
                shiftOpen = true;
                return ok(new JSONObject());
            case 1:
            case 2:
                return receipt(fiscal.getInt("task") == 2, fiscal.getJSONObject("receipt"));
            case 3:
            case 4: {
                long sum = Math.round(fiscal.getJSONObject("receipt").getDouble("sum") * 100);
                if (fiscal.getInt("task") == 4 && sum > cash) return error(5, "Not enough cash in the drawer");
                cash += fiscal.getInt("task") == 4 ? -sum : sum;
                return ok(new JSONObject().put("cash", cash / 100.0));
            }
            case 10:
                return ok(new JSONObject().put("cash", cash / 100.0));
            case 11:
                if (!shiftOpen) return error(3, "The shift is not open");
                shiftOpen = false;
                zReports++;
                return ok(new JSONObject().put("z", zReports));
            case 18:
                return ok(new JSONObject().put("shift_open", shiftOpen).put("cash", cash / 100.0).put("receipts", receipts));
            default:
                return error(1, "Task not supported");
        }
    }

    private JSONObject receipt(boolean isReturn, JSONObject receipt) throws JSONException {
        long sum = Math.round(receipt.getDouble("sum") * 100);
        long paid = 0, cashPart = 0;
        JSONArray pays = receipt.getJSONArray("pays");
        for (int i = 0; i < pays.length(); i++) {
            JSONObject pay = pays.getJSONObject(i);
            long amount = Math.round(pay.getDouble("sum") * 100) - Math.round(pay.optDouble("change", 0) * 100);
            paid += amount;
            if (pay.getInt("type") == 0) cashPart += amount;
        }
        if (paid < sum) return error(4, "The receipt is not paid in full");
        if (isReturn && cashPart > cash) return error(5, "Not enough cash in the drawer");
        cash += isReturn ? -cashPart : cashPart;
        shiftOpen = true;
        receipts++;
        received.put(receipt);
        return ok(new JSONObject().put("doccode", receipts).put("qr", "http://" + host() + "/check/" + receipts));
    }

    private static JSONObject ok(JSONObject info) throws JSONException {
        return new JSONObject().put("res", 0).put("errortxt", "").put("info", info).put("pf_image", IMAGE);
    }

    private static JSONObject error(int code, String text) {
        try {
            return new JSONObject().put("res", code).put("errortxt", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

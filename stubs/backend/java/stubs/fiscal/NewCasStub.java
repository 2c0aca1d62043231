/*
 * STAND-IN, not app code: the NewCas fiscal service that runs on the device (normally
 * localhost:4445 for the cloud register, :4447 for the local one) and that
 * fiscal.newcas.NewCasFiscal drives, for tests and local runs. It keeps the register's day (shift),
 * its receipts by fiscal document number and its Z reports. Every route is a POST answering
 * {"status": 0, ...} or {"status": 3, "errorMessage": text}:
 *   /fiscal/bills/openAndCloseRec/          recType 1 sale, 2 return of receipt sourceFDNumber; goods[{count,
 *                                           price, total}], discounts[{amount}], payItems[{payType, total}];
 *                                           the day must be open and the receipt paid. Answers fdNumber
 *   /fiscal/shifts/getDayState/             dayState: 0 closed, 1 opened
 *   /fiscal/shifts/openDay/ {cashierName}   opens the day
 *   /fiscal/shifts/closeDay/ {cashierName}  Z report: closes the day
 *   /fiscal/shifts/printXReport/            X report of the open day
 *   /fiscal/commons/printLastDocument/, /fiscal/commons/printLastZReport/
 *   /fiscal/commons/getRegistrationStatus/  fmNumber, the fiscal memory's number
 * It listens on a free loopback port; port() is the value for the app's "new_cas_port_key".
 */
package stubs.fiscal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NewCasStub extends JsonStubServer {

    private static final String FM_NUMBER = "0000000000012345";

    private boolean dayOpen;
    private int zReports;
    private final Map<Integer, JSONObject> receipts = new LinkedHashMap<>();

    private NewCasStub() throws IOException {
    }

    public static NewCasStub start() throws IOException {
        return new NewCasStub();
    }

    public String port() {
        return String.valueOf(listeningPort());
    }

    /** The receipts it registered, by fiscal document number, as it received them. */
    public synchronized Map<Integer, JSONObject> receipts() {
        return receipts;
    }

    public synchronized boolean isDayOpen() {
        return dayOpen;
    }

    public synchronized int zReports() {
        return zReports;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().port());
    }

    @Override
    JSONObject refusal(int status) {
        return status == 404 ? failure("Not found") : failure("Invalid request");
    }

    @Override
    JSONObject parse(String body) throws JSONException {
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    @Override
    JSONObject route(String path, JSONObject json) throws JSONException {
        switch (path.replaceAll("/+$", "")) {
            case "/fiscal/bills/openAndCloseRec":
                return receipt(json);
            case "/fiscal/shifts/getDayState":
                return ok().put("dayState", dayOpen ? 1 : 0);
            case "/fiscal/shifts/openDay":
                if (dayOpen) return failure("The day is already open");
                dayOpen = true;
                return ok();
            case "/fiscal/shifts/closeDay":
                if (!dayOpen) return failure("The day is not open");
                dayOpen = false;
                zReports++;
                return ok().put("zNumber", zReports);
            case "/fiscal/shifts/printXReport":
                return dayOpen ? ok() : failure("The day is not open");
            case "/fiscal/commons/printLastDocument":
            case "/fiscal/commons/printLastZReport":
                return ok();
            case "/fiscal/commons/getRegistrationStatus":
                return ok().put("fmNumber", FM_NUMBER);
            default:
                return null;
        }
    }

    private JSONObject receipt(JSONObject json) throws JSONException {
        if (!dayOpen) return failure("The day is not open");
        int type = json.optInt("recType");
        if (type == 2) {
            if (!FM_NUMBER.equals(json.optString("sourceFMNumber"))) return failure("Unknown fiscal memory number");
            JSONObject source = receipts.get(json.optInt("sourceFDNumber", -1));
            if (source == null || source.optInt("recType") != 1) return failure("Unknown source receipt");
        } else if (type != 1) {
            return failure("Receipt type not supported");
        }
        double total = 0;
        JSONArray goods = json.optJSONArray("goods");
        if (goods == null || goods.length() == 0) return failure("The receipt has no goods");
        for (int i = 0; i < goods.length(); i++) {
            total += goods.getJSONObject(i).getDouble("total");
        }
        JSONArray discounts = json.optJSONArray("discounts");
        for (int i = 0; discounts != null && i < discounts.length(); i++) {
            total -= discounts.getJSONObject(i).optDouble("amount", 0);
        }
        double paid = 0;
        JSONArray payItems = json.optJSONArray("payItems");
        for (int i = 0; payItems != null && i < payItems.length(); i++) {
            paid += payItems.getJSONObject(i).getDouble("total");
        }
        if (paid + 0.005 < total) return failure("The receipt is not paid in full");
        int fdNumber = receipts.size() + 1;
        receipts.put(fdNumber, json);
        return ok().put("fdNumber", fdNumber);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 0);
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("status", 3).put("errorMessage", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

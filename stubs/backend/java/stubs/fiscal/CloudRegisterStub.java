/*
 * STAND-IN, not app code: a small in-memory HTTP server that plays the cloud fiscal register service
 * (Webkassa-style JSON API) for com.mellelor.pos.lib.ApiClient in tests and local runs. One account
 * (login "cashier@shop.test", password "cashier-pass") with one cashbox ("SWK00000001"), whose drawer
 * starts empty and holds the cash it is sent: cash in and out, and the cash part of checks. Answers are {"Data": ...} or {"Errors": [{"Code", "Text"}]}:
 * - POST /api/Authorize {Login, Password} -> {Token}; code 2 for a wrong login or password;
 * - POST /api/Cashboxes {Token} -> {List: [{UniqueNumber, RegistrationNumber, IdentityNumber, Name}]};
 * - POST /api/MoneyOperation {Token, CashboxUniqueNumber, OperationType 0 in / 1 out, Sum,
 *   ExternalCheckNumber} -> {Sum, DateTime, Cashbox}; code 1 for a bad token, 3 for an unknown
 *   cashbox, 11 when more is taken out than the cashbox holds;
 * - POST /api/Check {Token, CashboxUniqueNumber, OperationType 2 sale / 3 return, Positions [{PositionName,
 *   Count, Price, Discount}], Payments [{Sum, PaymentType 0 cash / 1 card}], Change, ExternalCheckNumber}
 *   -> {CheckNumber, ShiftNumber, TicketUrl, Cashbox {..., Ofd {Name, Host}}, TicketPrintFormat []};
 *   the cash payments less the change go into the drawer on a sale and out of it on a return;
 *   code 12 when the payments do not cover the lines, 13 for a repeated ExternalCheckNumber, 11 when a
 *   return pays back more cash than the drawer holds;
 * - POST /api/Ticket/PrintFormat {Token, CashboxUniqueNumber, ExternalCheckNumber} -> {Lines [{Order,
 *   Type, Value}]}; code 14 for an unknown check;
 * - POST /api/XReport, /api/ZReport {Token, CashboxUniqueNumber} -> {ShiftNumber, SumInNormal {Sell,
 *   Return}, CheckCount}; the Z report closes the shift and the next check opens shift + 1.
 * It listens on a free loopback port; baseUrl() is the value for the app's "pref_api_host".
 */
package stubs.fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class CloudRegisterStub {
    public static final String CASHBOX = "SWK00000001";

    private final HttpServer server;
    private String token;
    private double cash;
    private int shiftNumber = 1;
    private int checkNumber;
    private double sold;
    private double returned;
    private int checkCount;
    private final JSONObject checks = new JSONObject();

    private CloudRegisterStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CloudRegisterStub start() throws IOException {
        return new CloudRegisterStub();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized double getCash() {
        return cash;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), body);
            }
        } catch (JSONException e) {
            answer = error(0, String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, JSONObject body) throws JSONException {
        if (path.equals("/api/Authorize")) {
            if (!"cashier@shop.test".equals(body.optString("Login")) || !"cashier-pass".equals(body.optString("Password"))) {
                return error(2, "Wrong login or password");
            }
            token = UUID.randomUUID().toString();
            return data(new JSONObject().put("Token", token));
        }
        if (token == null || !token.equals(body.optString("Token"))) {
            return error(1, "Invalid token");
        }
        switch (path) {
            case "/api/Cashboxes":
                return data(new JSONObject().put("List", new JSONArray().put(cashbox())));
            case "/api/MoneyOperation": {
                if (!CASHBOX.equals(body.optString("CashboxUniqueNumber"))) {
                    return error(3, "Unknown cashbox");
                }
                double sum = body.getDouble("Sum");
                int type = body.getInt("OperationType");
                if (type == 1 && sum > cash) {
                    return error(11, "Not enough cash in the cashbox");
                }
                cash += type == 1 ? -sum : sum;
                return data(new JSONObject().put("Sum", sum).put("DateTime", System.currentTimeMillis())
                        .put("Cashbox", cashbox()));
            }
            case "/api/Check":
                return check(body);
            case "/api/Ticket/PrintFormat": {
                JSONObject check = checks.optJSONObject(body.optString("ExternalCheckNumber"));
                if (check == null) {
                    return error(14, "Check not found");
                }
                return data(new JSONObject().put("Lines", check.getJSONArray("Lines")));
            }
            case "/api/XReport":
            case "/api/ZReport": {
                if (!CASHBOX.equals(body.optString("CashboxUniqueNumber"))) {
                    return error(3, "Unknown cashbox");
                }
                JSONObject report = new JSONObject().put("ShiftNumber", shiftNumber).put("CheckCount", checkCount)
                        .put("SumInNormal", new JSONObject().put("Sell", sold).put("Return", returned));
                if (path.equals("/api/ZReport")) {
                    shiftNumber++;
                    sold = 0;
                    returned = 0;
                    checkCount = 0;
                }
                return data(report);
            }
            default:
                return error(0, "Unknown request " + path);
        }
    }

    private JSONObject check(JSONObject body) throws JSONException {
        if (!CASHBOX.equals(body.optString("CashboxUniqueNumber"))) {
            return error(3, "Unknown cashbox");
        }
        String external = body.optString("ExternalCheckNumber");
        if (checks.has(external)) {
            return error(13, "Check already registered");
        }
        double total = 0;
        JSONArray lines = new JSONArray();
        JSONArray positions = body.optJSONArray("Positions");
        for (int i = 0; positions != null && i < positions.length(); i++) {
            JSONObject position = positions.getJSONObject(i);
            double sum = position.getDouble("Count") * position.getDouble("Price") - position.optDouble("Discount", 0);
            total += sum;
            lines.put(new JSONObject().put("Order", i).put("Type", 0)
                    .put("Value", position.optString("PositionName") + " " + sum));
        }
        double change = body.optDouble("Change", 0);
        double paid = -change;
        double cashPart = -change;
        JSONArray payments = body.optJSONArray("Payments");
        for (int i = 0; payments != null && i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            paid += payment.getDouble("Sum");
            if (payment.optInt("PaymentType") == 0) cashPart += payment.getDouble("Sum");
        }
        if (paid + 0.005 < total) {
            return error(12, "Payments do not cover the check");
        }
        boolean isReturn = body.optInt("OperationType") == 3;
        if (isReturn && cashPart > cash + 0.005) {
            return error(11, "Not enough cash in the cashbox");
        }
        cash += isReturn ? -cashPart : cashPart;
        if (isReturn) returned += total; else sold += total;
        checkCount++;
        checkNumber++;
        checks.put(external, new JSONObject().put("Lines", lines));
        JSONObject cashbox = cashbox().put("Address", "1 Market street")
                .put("Ofd", new JSONObject().put("Name", "OFD stand-in").put("Host", "ofd.example"));
        return data(new JSONObject().put("CheckNumber", String.valueOf(checkNumber)).put("ShiftNumber", shiftNumber)
                .put("TicketUrl", "http://ofd.example/ticket/" + checkNumber).put("Cashbox", cashbox)
                .put("TicketPrintFormat", new JSONArray()));
    }

    private static JSONObject cashbox() throws JSONException {
        return new JSONObject().put("UniqueNumber", CASHBOX).put("RegistrationNumber", "000000000001")
                .put("IdentityNumber", "1").put("Name", "Till 1");
    }

    private static JSONObject data(JSONObject data) throws JSONException {
        return new JSONObject().put("Data", data);
    }

    private static JSONObject error(int code, String text) {
        try {
            return new JSONObject().put("Errors", new JSONArray().put(new JSONObject().put("Code", code).put("Text", text)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

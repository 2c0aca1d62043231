/*
 * STAND-IN, not app code: the HTTP fiscal register on the LAN that fiscal.client.FiscalClient
 * drives (its /cgi/... routes behind HTTP Digest auth), for tests and local runs. It keeps the
 * register's state in memory: the shift, the receipts, the cash in the drawer and the Z reports.
 * Routes:
 *   GET  /cgi/state                   {"model","name","serial","tin","address","fiscal","shift","cash","receipts","z"}
 *   POST /cgi/chk  {"F": [...]}       sale: "S" lines {qty, price}, "D" {sum}, "P" {sum[, no]}; P without
 *                                     "no" is cash, change comes out of it. Answers {"id": receipt number}
 *   POST /cgi/chk  {"R": [...]}       return, the same lines; the cash paid back leaves the drawer
 *   POST /cgi/chk  {"IO": [...]}      cash in ("IO" {sum > 0}) or out (sum < 0)
 *   POST /cgi/chk  {"L": []}          empty receipt
 *   GET  /cgi/proc/printreport?0      Z report: closes the shift and clears its totals
 *   GET  /cgi/proc/printreport?1      report 1, which the app prints when it opens a shift: opens the shift
 *   GET  /cgi/proc/printreport?10     X report: the shift's totals, which stay
 *   GET  /desc                        error texts: {"def": "en", "en": {"err": {code: text}}}
 * Errors answer 200 with {"err": [{"e": code}]}. A receipt or cash move opens a closed shift, as
 * the register does. It listens on a free loopback port; host() is the value for the app's
 * "pref_micro_ua_host".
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
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class LanRegisterStub {

    private static final String REALM = "register";
    private static final String ERR_NOT_PAID = "11";
    private static final String ERR_NO_CASH = "12";
    private static final String ERR_FORMAT = "13";

    private final HttpServer server;
    private final String login;
    private final String password;
    private final String nonce = UUID.randomUUID().toString().replace("-", "");

    private boolean shiftOpen;
    private int receipts;           // receipts made, the number each receipt gets
    private int zReports;
    private long cash;              // in the drawer, in cents
    private long sales, returns;    // this shift's totals, in cents
    private final JSONArray documents = new JSONArray();

    private LanRegisterStub(String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LanRegisterStub start(String login, String password) throws IOException {
        return new LanRegisterStub(login, password);
    }

    /** host:port, the value for "pref_micro_ua_host". */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The receipts and cash moves it registered, as it received them. */
    public synchronized JSONArray documents() {
        return documents;
    }

    /** The Z reports it printed. */
    public synchronized int zReports() {
        return zReports;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? args[0] : "service", args.length > 1 ? args[1] : "").host());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!authorized(exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        JSONObject answer;
        int code = 200;
        try {
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
            }
        } catch (JSONException e) {
            answer = error(ERR_FORMAT);
        }
        if (answer == null) {
            code = 404;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, String query, String body) throws JSONException {
        switch (path) {
            case "/cgi/state":
                return new JSONObject().put("model", "LAN register stand-in").put("name", "Demo Shop")
                        .put("serial", "SN0000001").put("tin", "1234567890").put("address", "1 Main Street")
                        .put("fiscal", "FN0000001").put("shift", shiftOpen).put("cash", cash / 100.0)
                        .put("receipts", receipts).put("z", zReports);
            case "/desc":
                return new JSONObject().put("def", "en").put("en", new JSONObject().put("err", new JSONObject()
                        .put(ERR_NOT_PAID, "The receipt is not paid in full")
                        .put(ERR_NO_CASH, "Not enough cash in the drawer")
                        .put(ERR_FORMAT, "The request is not understood")));
            case "/cgi/proc/printreport":
                return report(query);
            case "/cgi/chk":
                return receipt(new JSONObject(body));
            default:
                return null;
        }
    }

    private JSONObject report(String kind) throws JSONException {
        JSONObject totals = new JSONObject().put("sales", sales / 100.0).put("returns", returns / 100.0)
                .put("cash", cash / 100.0);
        if ("0".equals(kind)) {
            zReports++;
            shiftOpen = false;
            sales = 0;
            returns = 0;
            return totals.put("z", zReports);
        }
        if ("1".equals(kind)) {
            shiftOpen = true;
            return new JSONObject();
        }
        return "10".equals(kind) ? totals : error(ERR_FORMAT);
    }

    private JSONObject receipt(JSONObject json) throws JSONException {
        boolean isReturn = json.has("R");
        JSONArray lines = json.optJSONArray(isReturn ? "R" : json.has("F") ? "F" : json.has("IO") ? "IO" : "L");
        if (lines == null) {
            return error(ERR_FORMAT);
        }
        long total = 0, paid = 0, cashPaid = 0, moved = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.has("S")) {
                JSONObject s = line.getJSONObject("S");
                total += Math.round(s.getDouble("qty") * s.getDouble("price") * 100);
            } else if (line.has("D")) {
                total += Math.round(line.getJSONObject("D").getDouble("sum") * 100);
            } else if (line.has("P")) {
                JSONObject p = line.getJSONObject("P");
                long sum = Math.round(p.getDouble("sum") * 100);
                paid += sum;
                if (!p.has("no")) cashPaid += sum;
            } else if (line.has("IO")) {
                moved += Math.round(line.getJSONObject("IO").getDouble("sum") * 100);
            }
        }
        if (json.has("IO")) {
            if (cash + moved < 0) return error(ERR_NO_CASH);
            cash += moved;
        } else if (json.has("F") || isReturn) {
            if (paid < total) return error(ERR_NOT_PAID);
            long cashPart = Math.max(0, cashPaid - (paid - total));   // change comes out of the cash
            if (isReturn && cash < cashPart) return error(ERR_NO_CASH);
            cash += isReturn ? -cashPart : cashPart;
            if (isReturn) returns += total; else sales += total;
        }
        shiftOpen = true;
        receipts++;
        documents.put(json);
        return new JSONObject().put("id", receipts);
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("err", new JSONArray().put(new JSONObject().put("e", code)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP Digest (RFC 2617, qop=auth, MD5) ----

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) {
            return false;
        }
        Map<String, String> f = new HashMap<>();
        for (String part : header.substring(7).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
        }
        if (!login.equals(f.get("username")) || !nonce.equals(f.get("nonce"))) {
            return false;
        }
        String ha1 = md5(login + ":" + REALM + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + f.get("uri"));
        String expected = f.containsKey("qop")
                ? md5(ha1 + ":" + nonce + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return expected.equals(f.get("response"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

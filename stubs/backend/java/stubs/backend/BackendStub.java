/*
 * STAND-IN, not app code: a small in-memory HTTP server that plays the shop backend for
 * com.mellelor.pos.lib.VolleyApiClient in tests and local runs. It is seeded from
 * stubs/backend/seed.json, keeps what it is sent, and answers from what it holds in the shape the
 * app reads: {"status": true, "data": ..., "total": n, "objects": n}, or {"status": false,
 * "error": "<code>"} ("501" wrong login or password, "403" no access to the company, "404" not
 * found, "409" a create repeated with the same X-Request-Id). The account's plan is billing: every
 * account answers unpaid until setPaid(login, true) is called (tests only).
 * It listens on a free loopback port: java -cp <test classes>:<android-all jar> stubs.backend.BackendStub
 * [seed.json] prints its base address, the value for the app's "api_server_setting".
 */
package stubs.backend;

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
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BackendStub {

    private final HttpServer server;
    private final JSONObject seed;
    private final JSONObject users = new JSONObject();
    private final JSONObject companies;
    private final Set<String> paid = new HashSet<>();
    private final Set<String> requestIds = new HashSet<>();
    private final JSONArray events = new JSONArray();
    private final JSONObject terminalPayments = new JSONObject();
    private final JSONObject invoices = new JSONObject();

    private BackendStub(JSONObject seed) throws IOException, JSONException {
        this.seed = seed;
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("login"), list.getJSONObject(i));
        }
        companies = seed.getJSONObject("companies");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStub start(Path seedFile) throws IOException, JSONException {
        return new BackendStub(new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
    }

    /** The default seed, found from the project's base folder. */
    public static BackendStub start() throws IOException, JSONException {
        return start(Paths.get("stubs", "backend", "seed.json"));
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized void setPaid(String login, boolean isPaid) {
        if (isPaid) paid.add(login); else paid.remove(login);
    }

    /** What the stand-in holds for a company's collection ("documents", "products", ...). */
    public synchronized JSONArray collection(String company, String name) throws JSONException {
        return list(company, name);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BackendStub stub = args.length > 0 ? start(Paths.get(args[0])) : start();
        System.out.println(stub.baseUrl());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int code = 200;
        try {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            synchronized (this) {
                answer = route(exchange, body);
            }
            if (answer == null) {
                code = 404;
                answer = error("404");
            }
        } catch (Exception e) {
            code = 500;
            answer = new JSONObject();
            try {
                answer.put("status", false).put("error", String.valueOf(e));
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(HttpExchange exchange, String body) throws JSONException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String first = path[0];

        if (first.equals("json")) {
            JSONObject location = new JSONObject(seed.getJSONObject("location").toString());
            location.put("status", "success");
            location.put("query", exchange.getRemoteAddress().getAddress().getHostAddress());
            return location;
        }
        if (first.equals("analytics")) {
            events.put(new JSONObject(body));
            return ok(null);
        }
        if (first.equals("odengi")) {
            return odengi(body);
        }
        if (first.equals("uds")) {
            return uds(method, path, query, body);
        }
        if (!first.equals("api") || path.length < 2) {
            return null;
        }
        if (path[1].equals("ping")) {
            return ok(null);
        }
        JSONObject user = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            return error("501");
        }
        if (path[1].equals("profile")) {
            return profile(user);
        }
        if (path[1].equals("metrics")) {
            events.put(new JSONObject(body));
            return ok(null);
        }
        String company = path[1];
        if (!user.getJSONObject("positions").has(company) || !companies.has(company) || path.length < 3) {
            return error("403");
        }
        String name = path[2];
        String id = path.length > 3 ? path[3] : "";
        String requestId = exchange.getRequestHeaders().getFirst("X-Request-Id");
        switch (name) {
            case "documents":
                if (method.equals("POST") && id.equals("search")) {
                    return page(filter(list(company, name), new JSONObject(body)), query);
                }
                if (method.equals("POST")) {
                    JSONObject doc = new JSONObject(body);
                    doc.put("doc_type", id);
                    doc.put("synced", true); // what the backend holds is sent, whatever flag came with it
                    return create(company, name, doc, requestId, user);
                }
                if (method.equals("GET") && !id.isEmpty()) { // one document comes as a list of one, as the receipt screen reads it
                    JSONObject doc = find(list(company, name), id);
                    return doc != null ? ok(new JSONArray().put(doc)) : error("404");
                }
                break;
            case "money":
                if (method.equals("POST") && id.equals("search")) {
                    return page(filter(money(company), new JSONObject(body)), query);
                }
                if (method.equals("POST")) {
                    JSONArray operations = new JSONArray(body);
                    JSONArray created = new JSONArray();
                    for (int i = 0; i < operations.length(); i++) {
                        created.put(create(company, name, operations.getJSONObject(i), null, user).get("data"));
                    }
                    return ok(created);
                }
                break;
            case "shifts":
                return shifts(company, method, path, query, body, user);
            case "registers": // a register with an open shift holds that shift's cash, as GET shifts/{id}/cash answers it
                for (int i = 0; method.equals("GET") && !id.isEmpty() && i < list(company, "shifts").length(); i++) {
                    JSONObject shift = list(company, "shifts").getJSONObject(i);
                    if (id.equals(shift.optString("_register")) && shift.isNull("closed_at")) {
                        return shifts(company, method, new String[]{"api", company, "shifts", shift.getString("_id"), "cash"}, query, body, user);
                    }
                }
                break;
            case "marking":
                return marking(new JSONObject(body));
            case "integrations":
                if (method.equals("POST") && path.length > 4) return terminalPayment(path[4], new JSONObject(body));
                break;
            case "loyalty":
                JSONObject loyalty = companies.getJSONObject(company).optJSONObject("loyalty");
                return loyalty != null ? ok(loyalty) : error("404");
            default:
                break;
        }
        if (method.equals("GET") && id.isEmpty()) {
            JSONArray items = list(company, name);
            if ("true".equals(query.get("debt"))) { // clients who owe: a positive balance, the ones ClientSearchFragment lists
                JSONArray debtors = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    if (items.getJSONObject(i).optDouble("balance", 0) > 0) debtors.put(items.get(i));
                }
                items = debtors;
            }
            return page(items, query);
        }
        if (method.equals("GET")) {
            JSONObject item = find(list(company, name), id);
            return item != null ? ok(item) : error("404");
        }
        if (method.equals("POST") && id.isEmpty()) {
            return create(company, name, new JSONObject(body), requestId, user);
        }
        if (method.equals("PUT") && !id.isEmpty()) {
            JSONObject item = find(list(company, name), id);
            if (item == null) return error("404");
            JSONObject changes = new JSONObject(body);
            for (String key : keys(changes)) {
                if (!key.equals("_id")) item.put(key, changes.get(key));
            }
            return ok(item);
        }
        return null;
    }

    private JSONObject authorize(String header) throws JSONException {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        JSONObject user = users.optJSONObject(pair.substring(0, colon));
        return user != null && user.getString("password").equals(pair.substring(colon + 1)) ? user : null;
    }

    // ---- answers ----

    private JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"_id", "name", "email", "phone", "inn", "pic", "created"}) {
            profile.put(key, user.opt(key));
        }
        profile.put("uds_api_key", user.opt("uds_api_key"));
        profile.put("uds_company_id", user.opt("uds_company_id"));
        profile.put("markirovka_api_key", user.opt("markirovka_api_key"));
        JSONObject plan = seed.getJSONObject("plans").getJSONObject(
                paid.contains(user.getString("login")) ? "paid" : "unpaid");
        JSONObject positions = new JSONObject();
        JSONObject own = user.getJSONObject("positions");
        for (String companyId : keys(own)) {
            JSONObject company = companies.getJSONObject(companyId);
            JSONObject position = new JSONObject(own.getJSONObject(companyId).toString());
            JSONObject data = new JSONObject();
            data.put("settings", company.getJSONObject("settings"));
            data.put("registration", company.optString("registration", ""));
            data.put("created", company.optLong("created", 0));
            data.put("billing", plan.getJSONObject("billing"));
            data.put("tarif", plan.getJSONObject("tarif"));
            data.put("restrictions", plan.getJSONObject("restrictions"));
            JSONObject staff = new JSONObject();
            for (String login : keys(users)) {
                JSONObject other = users.getJSONObject(login);
                JSONObject otherPosition = other.getJSONObject("positions").optJSONObject(companyId);
                if (otherPosition != null) {
                    staff.put(other.getString("_id"), new JSONObject()
                            .put("type", otherPosition.optString("type"))
                            .put("data", new JSONObject().put("created", other.optLong("created", 0))));
                }
            }
            data.put("staff", staff);
            position.put("data", data);
            if (!position.has("stopped")) position.put("stopped", JSONObject.NULL);
            positions.put(companyId, position);
        }
        profile.put("positions", positions);
        return ok(new JSONArray().put(profile));
    }

    private JSONObject shifts(String company, String method, String[] path, Map<String, String> query,
                              String body, JSONObject user) throws JSONException {
        JSONArray shifts = list(company, "shifts");
        String id = path.length > 3 ? path[3] : "";
        if (method.equals("POST") && id.equals("search")) {
            for (int i = 0; i < shifts.length(); i++) totals(company, shifts.getJSONObject(i));
            return page(filter(shifts, new JSONObject(body)), query);
        }
        if (method.equals("POST") && id.isEmpty()) {
            JSONObject shift = new JSONObject(body);
            shift.put("_user", user.getString("_id"));
            shift.put("username", user.optString("name"));
            shift.put("number", String.valueOf(shifts.length() + 1));
            shift.put("opened_at", shift.optLong("open", System.currentTimeMillis()));
            shift.put("closed_at", JSONObject.NULL);
            // A shift is opened on a register and so in the register's store.
            JSONObject register = find(list(company, "registers"), shift.optString("_register"));
            JSONObject store = register != null ? find(list(company, "stores"), register.optString("_store")) : null;
            if (store != null) shift.put("_store", store.getString("_id")).put("store_name", store.optString("name"));
            // It opens with the money its register holds.
            shift.put("money_start", register != null ? register.optDouble("money", 0) : 0);
            return create(company, "shifts", shift, null, user).put("data", totals(company, shift)); // totals once it has its id
        }
        JSONObject shift = find(shifts, id);
        if (shift == null) return error("404");
        JSONObject register = find(list(company, "registers"), shift.optString("_register"));
        if (method.equals("POST") && path.length > 4 && path[4].equals("close")) {
            if (!shift.isNull("closed_at")) return error("409");
            JSONObject changes = new JSONObject(body);
            for (String key : keys(changes)) shift.put(key, changes.get(key));
            shift.put("closed_at", changes.optLong("close", System.currentTimeMillis()));
            // The register keeps the cash the shift leaves, the next shift's opening money.
            if (register != null) register.put("money", totals(company, shift).getDouble("cash_balance"));
            return ok(shift);
        }
        if (method.equals("GET") && path.length > 4 && path[4].equals("cash")) {
            // The cash of an open shift: its register with the money the shift's cash leaves in it.
            return register != null ? ok(new JSONObject(register.toString())
                    .put("money", totals(company, shift).getDouble("cash_balance"))) : error("404");
        }
        return method.equals("GET") ? ok(totals(company, shift)) : null;
    }

    /**
     * Puts into the shift what a backend reckons for it from what it holds: the sales and returns posted in the
     * shift ("_shift") with their cash and card payments (a document's {"amount", "type": 1 cash, 2 card}, or a
     * money payment's {"sum", "cash"}), the cash moves of the shift (debit in, credit out), and the cash balance:
     * the opening money, plus cash sales and cash in, less cash returns and cash out.
     */
    private JSONObject totals(String company, JSONObject shift) throws JSONException {
        String id = shift.optString("_id");
        double[] sums = new double[8]; // sales, returns, cash sales, card sales, cash returns, card returns, in, out
        int[] counts = new int[2];
        JSONArray documents = list(company, "documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject doc = documents.getJSONObject(i);
            if (!id.equals(doc.optString("_shift"))) continue;
            int kind = doc.optString("doc_type").equals("return_sales") ? 1 : 0;
            sums[kind] += doc.optDouble("total", 0);
            counts[kind]++;
            JSONArray payments = doc.optJSONArray("payments");
            for (int j = 0; payments != null && j < payments.length(); j++) {
                JSONObject payment = payments.getJSONObject(j);
                boolean cash = payment.optBoolean("cash", payment.optInt("type") == 1);
                sums[2 + 2 * kind + (cash ? 0 : 1)] += payment.optDouble("sum", payment.optDouble("amount", 0));
            }
        }
        for (String name : new String[]{"money", "orders"}) {
            JSONArray moves = list(company, name);
            for (int i = 0; i < moves.length(); i++) {
                JSONObject move = moves.getJSONObject(i);
                if (!id.equals(move.optString("_shift"))) continue;
                if (move.optString("type").equals("debit")) sums[6] += move.optDouble("sum", 0);
                if (move.optString("type").equals("credit")) sums[7] += move.optDouble("sum", 0);
            }
        }
        return shift.put("sales_amount", sums[0]).put("refund_amount", sums[1]).put("total", sums[0] - sums[1])
                .put("cash_amount", sums[2]).put("card_amount", sums[3]).put("cash_returns", sums[4])
                .put("card_returns", sums[5]).put("cash_income", sums[6]).put("cash_expenses", sums[7])
                .put("sale_count", counts[0]).put("refund_count", counts[1])
                .put("cash_balance", shift.optDouble("money_start", 0) + sums[2] - sums[4] + sums[6] - sums[7]);
    }

    private JSONObject marking(JSONObject request) throws JSONException {
        JSONArray codes = request.optJSONArray("codes");
        JSONObject known = seed.optJSONObject("marking");
        JSONArray results = new JSONArray();
        for (int i = 0; codes != null && i < codes.length(); i++) {
            String code = codes.getString(i);
            // A code it holds answers with its fields (errorCode, found, isBlocked, sold, ...); others are not found.
            JSONObject held = known != null ? known.optJSONObject(code) : null;
            results.put((held != null ? new JSONObject(held.toString()) : new JSONObject().put("found", false)).put("cis", code));
        }
        return ok(null).put("codes", results).put("reqId", java.util.UUID.randomUUID().toString())
                .put("reqTimestamp", System.currentTimeMillis());
    }

    /**
     * A payment integration's terminal (Yandex Pay): "create" a payment for a transaction key, its "result"
     * (approved as soon as it is asked for), "cancel", "return" of an approved one (up to its amount).
     */
    private JSONObject terminalPayment(String operation, JSONObject request) throws JSONException {
        String key = request.optString("transactionKey");
        JSONObject payment = terminalPayments.optJSONObject(key);
        JSONObject data = new JSONObject().put("code", 0);
        if (operation.equals("create") && payment == null) {
            terminalPayments.put(key, new JSONObject().put("amount", request.optDouble("amount")).put("status", 0));
            data.put("code", 1);
        } else if (payment != null && operation.equals("result")) {
            payment.put("status", 1).put("result", true);
            data.put("status", 1).put("result", true).put("sale_token", key);
        } else if (payment != null && operation.equals("cancel") && payment.optInt("status") == 0) {
            terminalPayments.remove(key);
            data.put("code", 1);
        } else if (payment != null && operation.equals("return") && payment.optBoolean("result")
                && request.optDouble("amount") <= payment.optDouble("amount")) {
            payment.put("amount", payment.optDouble("amount") - request.optDouble("amount"));
            data.put("code", 1);
        }
        return ok(data);
    }

    /**
     * O!Dengi QR payments for the merchant of the seed ("odengi": sid, password): a request signed with HMAC-MD5
     * of its JSON (without "hash") under the password; "getBalance", "createInvoice" (the invoice is paid at
     * once by a customer) and "statusPayment". Errors: 24 unknown SID, 14 wrong signature.
     */
    private JSONObject odengi(String body) throws JSONException {
        JSONObject request = new JSONObject(body);
        JSONObject merchant = seed.getJSONObject("odengi");
        JSONObject data = new JSONObject();
        String unsigned = body.replaceFirst(",\\s*\"hash\"\\s*:\\s*\"[0-9a-f]*\"", "");
        if (!merchant.getString("sid").equals(request.optString("sid"))) {
            data.put("error", 24).put("desc", "unknown sid");
        } else if (!hmacMd5(merchant.getString("password"), unsigned).equals(request.optString("hash"))) {
            data.put("error", 14).put("desc", "wrong hash");
        } else if (request.optString("cmd").equals("createInvoice")) {
            String id = "inv-" + (invoices.length() + 1);
            invoices.put(id, new JSONObject().put("amount", request.getJSONObject("data").optLong("amount")));
            data.put("invoice_id", id).put("qr", "https://qr.example/" + id + ".png");
        } else if (request.optString("cmd").equals("statusPayment")) {
            JSONObject invoice = invoices.optJSONObject(request.getJSONObject("data").optString("invoice_id"));
            if (invoice == null) return new JSONObject().put("data", new JSONObject().put("error", 404).put("desc", "no invoice"));
            data.put("status", "processed").put("payments", new JSONArray().put(
                    new JSONObject().put("status", "approved").put("amount", invoice.optLong("amount"))));
        } else {
            data.put("balance", 0);
        }
        return new JSONObject().put("data", data);
    }

    private static String hmacMd5(String key, String text) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacMD5");
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject uds(String method, String[] path, Map<String, String> query, String body) throws JSONException {
        JSONObject uds = seed.getJSONObject("uds");
        if (path.length > 1 && path[1].equals("customers")) {
            JSONArray customers = uds.getJSONArray("customers");
            for (int i = 0; i < customers.length(); i++) {
                JSONObject customer = customers.getJSONObject(i);
                if ((query.containsKey("code") && query.get("code").equals(customer.optString("code")))
                        || (query.containsKey("phone") && query.get("phone").equals(customer.optString("phone")))) {
                    // The customer as a participant of the program, and the purchase of the "total" asked about: the
                    // points it may take are the customer's, up to the program's share of the total.
                    JSONObject participant = new JSONObject().put("id", customer.optString("uid"))
                            .put("points", customer.optDouble("points", 0))
                            .put("discountRate", customer.optDouble("discountRate", 0))
                            .put("cashbackRate", customer.optDouble("cashbackRate", 0));
                    JSONObject user = new JSONObject().put("uid", customer.optString("uid"))
                            .put("displayName", customer.optString("displayName")).put("phone", customer.optString("phone"))
                            .put("participant", participant);
                    double total = Double.parseDouble(query.getOrDefault("total", "0"));
                    double share = uds.getJSONObject("settings").getJSONObject("loyaltyProgramSettings").optDouble("maxScoresDiscount", 0);
                    double maxPoints = Math.min(customer.optDouble("points", 0), Math.floor(total * share) / 100);
                    return new JSONObject().put("user", user)
                            .put("purchase", new JSONObject().put("total", total).put("maxPoints", maxPoints));
                }
            }
            return new JSONObject().put("errorCode", "notFound");
        }
        if (path.length > 1 && path[1].equals("settings")) {
            return uds.getJSONObject("settings");
        }
        if (path.length > 1 && path[1].equals("operations")) {
            JSONArray operations = uds.getJSONArray("operations");
            if (path.length == 2 && method.equals("POST")) {
                JSONObject operation = new JSONObject(body).put("id", operations.length() + 1);
                operations.put(operation);
                return operation;
            }
            for (int i = 0; path.length > 2 && i < operations.length(); i++) {
                JSONObject operation = operations.getJSONObject(i);
                if (path[2].equals(operation.optString("id"))) {
                    if (path.length > 3 && path[3].equals("refund")) operation.put("refunded", new JSONObject(body));
                    return operation;
                }
            }
            return new JSONObject().put("errorCode", "notFound");
        }
        return null;
    }

    // ---- data ----

    private JSONArray list(String company, String name) throws JSONException {
        JSONObject data = companies.getJSONObject(company).getJSONObject("data");
        if (!data.has(name)) data.put(name, new JSONArray());
        return data.getJSONArray(name);
    }

    /**
     * All money movements held: moves, cash orders, and the payments inside the documents, each
     * payment marked with its document's "doc_id".
     */
    private JSONArray money(String company) throws JSONException {
        JSONArray all = new JSONArray();
        for (String name : new String[]{"money", "orders"}) {
            JSONArray items = list(company, name);
            for (int i = 0; i < items.length(); i++) all.put(items.get(i));
        }
        JSONArray documents = list(company, "documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            JSONArray payments = document.optJSONArray("payments");
            for (int j = 0; payments != null && j < payments.length(); j++) {
                all.put(new JSONObject(payments.getJSONObject(j).toString()).put("doc_id", document.getString("_id")));
            }
        }
        return all;
    }

    private JSONObject create(String company, String name, JSONObject item, String requestId,
                              JSONObject user) throws JSONException {
        if (requestId != null && !requestIds.add(company + "/" + name + "/" + requestId)) {
            return error("409");
        }
        // An id of its own where none is sent, or the app's temporary one ("prefix_temp_id...").
        if (!item.has("_id") || item.optString("_id").startsWith("prefix_temp_id")) item.put("_id", UUID.randomUUID().toString());
        if (!item.has("_user")) item.put("_user", user.getString("_id"));
        if (!item.has("created")) item.put("created", System.currentTimeMillis());
        list(company, name).put(item);
        return ok(item);
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && (id.equals(item.optString("_id")) || id.equals(item.optString("uuid")))) return item;
        }
        return null;
    }

    /**
     * Keeps the items that match every key of the filter: an array value matches when the item's
     * value (under the key, or under "_" + the key without its plural "s") is in it; any other value
     * matches when equal.
     */
    private static JSONArray filter(JSONArray items, JSONObject filter) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean match = true;
            for (String key : keys(filter)) {
                Object wanted = filter.get(key);
                if (wanted instanceof JSONArray) {
                    Object value = item.has(key) ? item.opt(key) : item.opt("_" + key.replaceAll("s$", ""));
                    boolean in = false;
                    for (int j = 0; j < ((JSONArray) wanted).length(); j++) {
                        in |= String.valueOf(((JSONArray) wanted).get(j)).equals(String.valueOf(value));
                    }
                    match &= in;
                } else {
                    match &= String.valueOf(wanted).equals(String.valueOf(item.opt(key)));
                }
            }
            if (match) result.put(item);
        }
        return result;
    }

    private static JSONObject page(JSONArray items, Map<String, String> query) throws JSONException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.length() && page.length() < limit; i++) page.put(items.get(i));
        return ok(page).put("total", items.length()).put("objects", page.length());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static java.util.List<String> keys(JSONObject object) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject answer = new JSONObject().put("status", true);
        if (data != null) answer.put("data", data);
        return answer;
    }

    private static JSONObject error(String code) {
        try {
            return new JSONObject().put("status", false).put("error", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

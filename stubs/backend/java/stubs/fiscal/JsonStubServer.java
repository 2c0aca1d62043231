/*
 * STAND-IN scaffolding, not app code: the small HTTP server the JSON fiscal stand-ins share. It
 * listens on a free loopback port, reads each request's body as JSON, hands it to the stand-in's
 * route() under the stand-in's lock and writes the answer as JSON with 200, or refusal(404) with 404
 * when route() does not know the path; a body that is no JSON gets refusal(400) with 200.
 */
package stubs.fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

abstract class JsonStubServer {
    private final HttpServer server;
    /** The register state the stand-ins keep: whether its shift is open, the cash in its drawer in minor units. */
    boolean shiftOpen;
    long cash;

    JsonStubServer() throws IOException {
        this("/");
    }

    JsonStubServer(String context) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(context, this::handle);
        server.start();
    }

    /** "localhost:port", the value for the app's host setting. */
    public String host() {
        return "localhost:" + listeningPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized boolean isShiftOpen() {
        return shiftOpen;
    }

    public synchronized long cash() {
        return cash;
    }

    int listeningPort() {
        return server.getAddress().getPort();
    }

    /** The answer to a request on path, or null when the path is unknown. */
    abstract JSONObject route(String path, JSONObject json) throws JSONException;

    /** The answer to a body that is no JSON (400) or to an unknown path (404). */
    abstract JSONObject refusal(int status);

    JSONObject parse(String body) throws JSONException {
        return new JSONObject(body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject answer;
        try {
            synchronized (this) {
                answer = route(exchange.getRequestURI().getPath(), parse(body));
            }
        } catch (JSONException e) {
            answer = refusal(400);
        }
        int status = answer != null ? 200 : 404;
        byte[] bytes = (answer != null ? answer : refusal(404)).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

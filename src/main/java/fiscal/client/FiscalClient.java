/*
 * Drives a networked fiscal register over HTTP: it keeps the device's host, login and password in
 * SharedPreferences, turns sales documents, cash movements and report requests into JSON and sends
 * them to the device's /cgi paths. Every request runs as an AsyncTask whose OkHttp client answers
 * digest challenges, and its result comes back on the main thread through a JsonCallback. A reply
 * can be HTTP-successful yet still carry an "err" field, so each operation passes the body through
 * handleError. handleError turns the error code into text from the device's /desc description,
 * which is fetched once and cached. The /cgi/state reply is also cached, and the header getters
 * read from that cache.
 */
package fiscal.client;

import app.model.Document;
import app.model.DocumentItem;
import app.model.Payment;
import app.model.Product;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import analytics.Analytics;

import w0.NumberUtils;

import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.mellelor.pos.lib.LibApp;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members, so all callers share the same settings, auth cache, description and state,
 * and no instance is ever needed.
 */
public abstract class FiscalClient {

    /**
     * One auth cache shared by every task's client. Each request builds a new OkHttpClient, so
     * without this map the digest state from one request could not be reused by the next. Tasks
     * run on background threads, hence the concurrent map.
     */
    private static final Map cookies = new ConcurrentHashMap<>();
    /**
     * Used for each body that Post, Put and Patch send.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Null until the first successful /desc reply. Once set it is never refreshed, so all later
     * error codes are translated from that first description.
     */
    private static JSONObject cachedDescription = null;
    /**
     * Starts as an empty object, so the header getters return "" until requestState succeeds.
     */
    private static JSONObject cachedState = new JSONObject();

    /**
     * Checks host and credentials the caller passes in, not the stored ones. Success means HTTP
     * 2xx and no "err" in the body. Unlike requestState, the reply is not stored in cachedState.
     * With a null callback the reply is read and then dropped.
     */
    public static void checkDevice(String host, String login, String password, final ReceiptCallback callback) {
        new RequestTask(HttpMethod.Get, "http://" + host + "/cgi/state", login, password, null, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    // A 2xx reply can still report a device error in its body, so it only counts
                    // as success once handleError finds no error code.
                    handleError(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * Results come back through the callback only: onStart first, then onHostFound for each open
     * port, then onHostsFound with the full list.
     */
    public static void scanHosts(HostScanCallback hostScanCallback) {
        new HostScanTask(hostScanCallback).execute();
    }

    /**
     * Returns false, and stores nothing, when LibApp has no preferences object. A null host
     * removes the key, so getHost falls back to "". apply() writes asynchronously, but a later
     * getHost in the same process already sees the new value.
     */
    public static boolean setHost(String host) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            if (host == null) {
                prefs.edit().remove("pref_micro_ua_host").apply();
            } else {
                prefs.edit().putString("pref_micro_ua_host", host).apply();
            }
            return true;
        }
        return false;
    }

    /**
     * Same contract as setHost, for the login used in digest authentication.
     */
    public static boolean setLogin(String login) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            if (login == null) {
                prefs.edit().remove("pref_micro_ua_login").apply();
            } else {
                prefs.edit().putString("pref_micro_ua_login", login).apply();
            }
            return true;
        }
        return false;
    }

    /**
     * Same contract as setHost, for the password used in digest authentication.
     */
    public static boolean setPassword(String password) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            if (password == null) {
                prefs.edit().remove("pref_micro_ua_password").apply();
            } else {
                prefs.edit().putString("pref_micro_ua_password", password).apply();
            }
            return true;
        }
        return false;
    }

    public static String getHost() {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            return prefs.getString("pref_micro_ua_host", "");
        }
        return "";
    }

    public static String getLogin() {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            return prefs.getString("pref_micro_ua_login", "");
        }
        return "";
    }

    public static String getPassword() {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            return prefs.getString("pref_micro_ua_password", "");
        }
        return "";
    }

    /**
     * Maps a VAT percentage to the tax group number sent as "tax" on each item line. A null rate
     * gives 0.
     */
    private static int taxGroupCode(Double tax) {
        if (tax == null) {
            return 0; // тариф пусто
        }
        // Rates configured through LibHelper take precedence. The fixed table below is consulted
        // only when the configured map has no exact key for this rate.
        final Map<Double, Integer> gropus = LibHelper.getVatGroups(new HashMap<Double, Integer>());
        final Integer taxCode = gropus.get(tax);
        // Lookup is by exact Double equality, so 20.0 matches a key of 20.0, but a computed
        // 19.999999 would miss both the map and the fallbacks.
        if (taxCode != null) {
            return taxCode;
        }
        // fallback for the common VAT rates
        if (tax == 20.) {
            return 1;
        } else if (tax == 7.) {
            return 2;
        } else if (tax == 0.) {
            return 3;
        } else if (tax == 5.) {
            return 5;
        }
        // A rate that is neither configured nor one of the four fallbacks, for example 12.0 when
        // no mapping exists, ends here with group 0, the same as a null rate.
        return 0;
    }

    /**
     * Finds devices by trying a TCP connect to port 80 on every address of the local /24 network.
     * The probes run in parallel on a thread pool, and each hit is reported as soon as it is
     * found.
     */
    private static class HostScanTask extends AsyncTask<Void, String, List<String>> {

        private final HostScanCallback hostScanCallback;
        /**
         * A cached pool grows one thread per waiting probe, so up to 255 connects can be pending
         * at the same time.
         */
        private final ExecutorService executor;

        HostScanTask(HostScanCallback hostScanCallback) {
            this.hostScanCallback = hostScanCallback;
            this.executor = Executors.newCachedThreadPool();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return scanSubnet(params);
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            notifyHostsFound(strings);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (hostScanCallback != null) {
                hostScanCallback.onStart();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            notifyHostFound(values);
        }

        protected List<String> scanSubnet(Void... voids) {
            // Probe threads append at the same time, so a thread-safe list is needed.
            List<String> result = new CopyOnWriteArrayList<>();

            final String localIpAddress = LibHelper.getLocalIpAddress();
            if (localIpAddress != null) {
                final int i = localIpAddress.lastIndexOf('.');
                final String subnet = localIpAddress.substring(0, i + 1);
                // The index equals the last octet, so the slot for the device's own address stays
                // null and is skipped when waiting.
                final Future[] futures = new Future[256];
                for (int j = 0; j < futures.length; j++) {
                    final String host = subnet + j;
                    // Skips the device running the app, which could itself listen on port 80.
                    if (!host.equals(localIpAddress)) {
                        futures[j] = executor.submit(() -> probeHost(host, result));
                        try {
                            // Staggers the probes instead of opening 255 sockets at once. An
                            // interrupt during the pause is only printed, and the loop goes on.
                            TimeUnit.MILLISECONDS.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The task blocks here until every probe has finished, so the list passed to
                // onPostExecute is complete. A failed future is printed and ignored.
                for (int j = 0; j < futures.length; j++) {
                    if (futures[j] != null) {
                        try {
                            futures[j].get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Hands back a plain copy, so the callback gets an ordinary list in order of
            // discovery.
            return new ArrayList<>(result);
        }

        /**
         * A host counts as found when the TCP handshake completes. Nothing is sent, so any service
         * on port 80 qualifies. Timeouts and refusals are printed and skipped.
         */
        private void probeHost(String host, List<String> result) {
            Socket socket = null;
            try {
                InetSocketAddress address = new InetSocketAddress(host, 80);
                socket = new Socket();
                // A 5000 ms connect timeout bounds how long an unreachable address holds a pool
                // thread.
                socket.connect(address, 5000);
                result.add(host);
                // Called from a pool thread. AsyncTask delivers it to onProgressUpdate on the main
                // thread.
                publishProgress(host);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs on the main thread with the final list, which may be empty.
         */
        protected void notifyHostsFound(List<String> strings) {
            super.onPostExecute(strings);
            if (hostScanCallback != null) {
                hostScanCallback.onHostsFound(strings);
            }
        }

        /**
         * Only the first value is passed on, because each publishProgress call carries one host.
         */
        protected void notifyHostFound(String... values) {
            super.onProgressUpdate(values);
            if (hostScanCallback != null) {
                if (values != null && values.length > 0) {
                    hostScanCallback.onHostFound(values[0]);
                }
            }
        }
    }

    /**
     * Same request flow as RequestTask, but records the response, its headers, the parsed body and
     * any failure through Analytics under one event name. It also reports a transport failure with
     * its own code and message.
     */
    private static class LoggedRequestTask extends AsyncTask<Void, Void, LoggedRequestTask.LoggedRequestResult> {

        private final Request request;
        private final OkHttpClient client;
        private final JsonCallback callback;

        /**
         * Mirrors RequestTask's constructor: same method-to-builder mapping, same shared auth
         * cache.
         */
        LoggedRequestTask(HttpMethod method, String url, String login, String password, JSONObject body, final JsonCallback callback) {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            switch (method) {
                case Get:
                    requestBuilder.get();
                    break;
                case Post:
                    // A null body is sent as "{}", so the device always receives valid JSON on
                    // Post, Put and Patch.
                    requestBuilder.post(RequestBody.create((body == null ? new JSONObject() : body).toString(), JSON_MEDIA_TYPE));
                    break;
                case Put:
                    requestBuilder.put(RequestBody.create((body == null ? new JSONObject() : body).toString(), JSON_MEDIA_TYPE));
                    break;
                case Patch:
                    requestBuilder.patch(RequestBody.create((body == null ? new JSONObject() : body).toString(), JSON_MEDIA_TYPE));
                    break;
                case Delete:
                    requestBuilder.delete();
                    break;
                default:
                    throw new IllegalArgumentException("method = " + method);
            }
            this.request = requestBuilder.build();
            // The caching decorator stores the negotiated digest state in the shared map, and the
            // interceptor adds it to later requests before any challenge arrives.
            final CachingAuthenticatorDecorator authHandler = new CachingAuthenticatorDecorator(new DigestAuthenticator(new Credentials(login, password)), cookies);
            this.client = new OkHttpClient.Builder().authenticator(authHandler).addInterceptor(new AuthenticationCacheInterceptor(cookies)).build();
            this.callback = callback;
        }

        @Override
        protected LoggedRequestResult doInBackground(Void... voids) {
            // Logged before the call, so the analytics show a started request even when the
            // network call throws.
            Analytics.logEvent("papp_shift_close", "doInBackground", "Start");
            int code;
            boolean successful;
            String message;
            JSONObject body;
            try {
                Response response = client.newCall(request).execute();

                Analytics.logEvent("papp_shift_close", "response", response.toString());

                Analytics.logEvent("papp_shift_close", "response.body", response.body().toString());

                Analytics.logEvent("papp_shift_close", "response.headers", response.headers().toMultimap().toString());

                code = response.code();
                successful = response.isSuccessful();
                message = response.message();

                JSONObject json = null;
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        String text;
                        final String header = response.headers().get("Content-Encoding");
                        if (header != null && header.equals("deflate")) {
                            // A deflate-encoded body is passed as bytes to NumberUtils.inflate
                            // with "{}" as the second argument. Any other encoding is read as
                            // text.
                            text = NumberUtils.inflate(responseBody.bytes(), "{}");
                        } else {
                            text = responseBody.string();
                        }
                        json = new JSONObject(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A body that is missing or not a JSON object becomes an empty object, so
                // callbacks never receive null.
                body = json == null ? new JSONObject() : json;

            } catch (Exception e) {
                e.printStackTrace();
                Analytics.logEvent("papp_shift_close", "response error", e.toString(),
                        "response error message", e.getMessage());
                // A network or I/O failure yields null, which onPostExecute turns into an error
                // callback.
                return null;
            }
            return new LoggedRequestResult(String.valueOf(code), successful, message, body);

        }

        @Override
        protected void onPostExecute(LoggedRequestResult requestResult) {
            super.onPostExecute(requestResult);
            if (callback != null) {
                if (requestResult != null) {
                    Analytics.logEvent("papp_shift_close", "full response", requestResult.body.toString());
                    if (requestResult.isSuccess()) {
                        callback.onResponse(requestResult.getBody());
                    } else {
                        callback.onError(requestResult.getCode(), requestResult.getMessage());
                    }
                } else {
                    // Transport failures reach the caller as code "shift close" and message
                    // "response is null". HTTP errors arrive as the status code string and reason
                    // phrase.
                    callback.onError("shift close", "response is null");
                }
            }
        }

        private static class LoggedRequestResult {
            private final String code;
            private final boolean success;
            private final String message;
            private final JSONObject body;

            LoggedRequestResult(String code, boolean success, String message, JSONObject body) {
                this.code = code;
                this.success = success;
                this.message = message;
                this.body = body;
            }

            public String getCode() {
                return code;
            }

            public boolean isSuccess() {
                return success;
            }

            public JSONObject getBody() {
                return body;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    /**
     * Runs one authenticated HTTP request off the main thread, parses the reply as a JSON object,
     * and reports on the main thread through a JsonCallback. AsyncTask.execute uses the serial
     * executor, so requests run one after another and wait behind a running host scan.
     */
    private static class RequestTask extends AsyncTask<Void, Void, RequestTask.RequestResult> {

        private final Request request;
        private final OkHttpClient client;
        private final JsonCallback callback;

        /**
         * Builds the request now and sends it later in doInBackground. An unknown method throws
         * here, in the caller's thread, before anything is queued.
         */
        RequestTask(HttpMethod method, String url, String login, String password, JSONObject body, final JsonCallback callback) {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            switch (method) {
                case Get:
                    requestBuilder.get();
                    break;
                case Post:
                    requestBuilder.post(RequestBody.create((body == null ? new JSONObject() : body).toString(), JSON_MEDIA_TYPE));
                    break;
                case Put:
                    requestBuilder.put(RequestBody.create((body == null ? new JSONObject() : body).toString(), JSON_MEDIA_TYPE));
                    break;
                case Patch:
                    requestBuilder.patch(RequestBody.create((body == null ? new JSONObject() : body).toString(), JSON_MEDIA_TYPE));
                    break;
                case Delete:
                    requestBuilder.delete();
                    break;
                default:
                    throw new IllegalArgumentException("method = " + method);
            }
            this.request = requestBuilder.build();
            // A fresh client for each task, but all of them share the static cookies map. That is
            // how one digest handshake can serve later requests.
            final CachingAuthenticatorDecorator authHandler = new CachingAuthenticatorDecorator(new DigestAuthenticator(new Credentials(login, password)), cookies);
            this.client = new OkHttpClient.Builder().authenticator(authHandler).addInterceptor(new AuthenticationCacheInterceptor(cookies)).build();
            this.callback = callback;
        }

        /**
         * Only a thrown exception makes this return null. Non-2xx replies still produce a result
         * with success false and the status code.
         */
        @Override
        protected RequestResult doInBackground(Void... voids) {
            int code;
            boolean successful;
            String message;
            JSONObject body;
            try {
                Response response = client.newCall(request).execute();
                code = response.code();
                successful = response.isSuccessful();
                message = response.message();

                JSONObject json = null;
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        String text;
                        final String header = response.headers().get("Content-Encoding");
                        if (header != null && header.equals("deflate")) {
                            // The Content-Encoding header is checked by hand. A deflate body is
                            // passed as bytes to NumberUtils.inflate, with "{}" as the second
                            // argument.
                            text = NumberUtils.inflate(responseBody.bytes(), "{}");
                        } else {
                            text = responseBody.string();
                        }
                        // Text that is not a JSON object, such as an empty body or an array, is
                        // printed and treated as an empty object below.
                        json = new JSONObject(text);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                body = json == null ? new JSONObject() : json;

            } catch (Exception e) {
                e.printStackTrace();
                // Covers connect failures, timeouts and body read errors alike, and all of them
                // are reported as code "-1".
                return null;
            }
            return new RequestResult(String.valueOf(code), successful, message, body);
        }

        @Override
        protected void onPostExecute(RequestResult requestResult) {
            super.onPostExecute(requestResult);
            if (callback != null) {
                if (requestResult != null) {
                    if (requestResult.isSuccess()) {
                        callback.onResponse(requestResult.getBody());
                    } else {
                        callback.onError(requestResult.getCode(), requestResult.getMessage());
                    }
                } else {
                    // A transport failure has no HTTP status, so "-1" with an empty message stands
                    // in for it.
                    callback.onError("-1", "");
                }
            }
        }

        /**
         * Carries the doInBackground outcome to the main thread. The code is the HTTP status as a
         * string, as in "401".
         */
        private static class RequestResult {
            private final String code;
            private final boolean success;
            private final String message;
            private final JSONObject body;

            RequestResult(String code, boolean success, String message, JSONObject body) {
                this.code = code;
                this.success = success;
                this.message = message;
                this.body = body;
            }

            public String getCode() {
                return code;
            }

            public boolean isSuccess() {
                return success;
            }

            public JSONObject getBody() {
                return body;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    /**
     * onResponse gets a non-null JSON object. onError gets either an HTTP status and reason, "-1",
     * or a translated device error code.
     */
    public interface JsonCallback {
        void onError(String code, String message);

        void onResponse(JSONObject json);
    }

    /**
     * Fetches the device's self-description, whose language sections map error codes to text. A
     * successful reply replaces cachedDescription before the caller's callback runs.
     */
    public static void fetchDescription(String host, String login, String password, final JsonCallback callback) {
        new RequestTask(HttpMethod.Get, "http://" + host + "/desc", login, password, null, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                // Cached even when the callback is null, so this call can be used just to preload
                // error texts.
                cachedDescription = json;
                if (callback != null) {
                    callback.onResponse(json);
                }
            }
        }).execute();
    }

    /**
     * Looks up description[lang].err[code], where LibHelper chooses lang from the app language and
     * the description's "def" field. For example, code "E1" returns its text in that language, or
     * "E1" itself when any level is missing.
     */
    private static String translateError(JSONObject description, String code) {
        final String lang = LibHelper.getAppLanguage(description.optString("def"));
        final JSONObject i18n = description.optJSONObject(lang);
        if (i18n != null) {
            final JSONObject err = i18n.optJSONObject("err");
            if (err != null) {
                return err.optString(code, code);
            }
        }
        return code;
    }

    /**
     * Uses the cached description when present. Otherwise it fetches /desc first, which also fills
     * the cache, so only the first error of a session costs an extra request.
     */
    private static void resolveErrorMessage(String host, String login, String password, String code, final MessageCallback callback) {
        if (cachedDescription != null) {
            callback.onMessage(translateError(cachedDescription, code));
        } else {
            fetchDescription(host, login, password, new JsonCallback() {
                @Override
                public void onError(String code, String message) {
                    // The /desc request failed, so no text is available. Callers fold this code
                    // and message into their own error message.
                    callback.onError(code, message);
                }

                @Override
                public void onResponse(JSONObject json) {
                    callback.onMessage(translateError(json, code));
                }
            });
        }
    }

    /**
     * Delivers either the translated text of an error code or the failure of the /desc request.
     */
    public interface MessageCallback {
        void onError(String code, String message);

        void onMessage(String message);
    }

    /**
     * onHostFound may come several times and in any order. onHostsFound comes once, after all
     * probes have finished.
     */
    public interface HostScanCallback {
        void onStart();

        void onHostFound(String host);

        void onHostsFound(List<String> hosts);
    }

    /**
     * Same decisions as handleError, plus an Analytics record of the raw reply. printReportZero
     * uses it.
     */
    private static void handleErrorLogged(String host, String login, String password, JSONObject json, final JsonCallback callback) {
        final String errString = json.optString("err");

        final JSONArray errArray = json.optJSONArray("err");
        JSONObject err = null;
        if (errArray != null && errArray.length() > 0) {
            err = errArray.optJSONObject(0);
        } else {
            err = json.optJSONObject("err");
        }
        // Logged before any branch, so the raw reply is recorded whether or not it holds an error.
        Analytics.logEvent("papp_shift_close", "handleError response", json.toString());

        if (errArray != null && errArray.length() <= 0) {
            callback.onResponse(json);
        } else if (err != null) {
            final String errCode = err.optString("e");
            if (TextUtils.isEmpty(errCode)) {
                callback.onResponse(json);
            } else {
                final String errF = err.optString("f");
                final String errLine = err.optString("line");

                final StringBuilder codeBuilder = new StringBuilder(errCode);
                if (!TextUtils.isEmpty(errF)) {
                    codeBuilder.append(" f: ").append(errF);
                }
                if (!TextUtils.isEmpty(errLine)) {
                    codeBuilder.append(" line: ").append(errLine);
                }

                resolveErrorMessage(host, login, password, errCode, new MessageCallback() {
                    @Override
                    public void onError(String code, String message) {
                        callback.onError(codeBuilder.toString(), code + " " + message);
                    }

                    @Override
                    public void onMessage(String message) {
                        callback.onError(codeBuilder.toString(), message);
                    }
                });
            }
        } else if (!TextUtils.isEmpty(errString)) {
            resolveErrorMessage(host, login, password, errString, new MessageCallback() {
                @Override
                public void onError(String code, String message) {
                    callback.onError(errString, code + " " + message);
                }

                @Override
                public void onMessage(String message) {
                    callback.onError(errString, message);
                }
            });
        } else {
            callback.onResponse(json);
        }
    }

    /**
     * Decides whether a 2xx reply reports a device error. An empty "err" array, an "err" object
     * without "e", or no "err" at all count as success. A non-empty "e", or a non-empty "err"
     * string, becomes onError with translated text. Translation can take a network round trip, so
     * the callback may arrive later.
     */
    private static void handleError(String host, String login, String password, JSONObject json, final JsonCallback callback) {
        final String errString = json.optString("err");

        final JSONArray errArray = json.optJSONArray("err");
        JSONObject err = null;
        // With an array, only the first entry is examined. Later errors in the same array are not
        // reported.
        if (errArray != null && errArray.length() > 0) {
            err = errArray.optJSONObject(0);
        } else {
            err = json.optJSONObject("err");
        }

        // An empty array means the device listed no errors.
        if (errArray != null && errArray.length() <= 0) {
            callback.onResponse(json);
        } else if (err != null) {
            final String errCode = err.optString("e");
            // An "err" object without a code is treated as no error.
            if (TextUtils.isEmpty(errCode)) {
                callback.onResponse(json);
            } else {
                final String errF = err.optString("f");
                final String errLine = err.optString("line");

                // Example: {"err":[{"e":"E1","f":"3","line":"40"}]} gives the code "E1 f: 3 line:
                // 40". Only "E1" is looked up for the message text.
                final StringBuilder codeBuilder = new StringBuilder(errCode);
                if (!TextUtils.isEmpty(errF)) {
                    codeBuilder.append(" f: ").append(errF);
                }
                if (!TextUtils.isEmpty(errLine)) {
                    codeBuilder.append(" line: ").append(errLine);
                }

                // Even if the text lookup fails, the result is still reported as an error, with
                // the lookup's code and message joined into the message.
                resolveErrorMessage(host, login, password, errCode, new MessageCallback() {
                    @Override
                    public void onError(String code, String message) {
                        callback.onError(codeBuilder.toString(), code + " " + message);
                    }

                    @Override
                    public void onMessage(String message) {
                        callback.onError(codeBuilder.toString(), message);
                    }
                });
            }
        } else if (!TextUtils.isEmpty(errString)) {
            // A plain string "err" is translated directly and used unchanged as the error code.
            resolveErrorMessage(host, login, password, errString, new MessageCallback() {
                @Override
                public void onError(String code, String message) {
                    callback.onError(errString, code + " " + message);
                }

                @Override
                public void onMessage(String message) {
                    callback.onError(errString, message);
                }
            });
        } else {
            // No "err" key, or one of another type, counts as success.
            callback.onResponse(json);
        }
    }

    /**
     * Reads the stored connection settings each time, so a setHost call takes effect on the next
     * request. Unset values are sent as "".
     */
    public static void getState(StatusCallback callback) {
        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();

        requestState(host, login, password, callback);
    }

    /**
     * GET /cgi/state. On success it replaces cachedState, even when the callback is null, and
     * passes model, name and serial, each "" when absent. Unlike checkDevice, it does not inspect
     * "err".
     */
    public static void requestState(String host, String login, String password, final StatusCallback callback) {
        new RequestTask(HttpMethod.Get, "http://" + host + "/cgi/state", login, password, null, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                // Replaced whole, so fields that are missing from a newer reply read as ""
                // afterwards.
                cachedState = json;
                if (callback != null) {
                    callback.onStatus(new DeviceInfo(json.optString("model", ""), json.optString("name", ""), json.optString("serial", "")));
                }
            }
        }).execute();
    }

    /**
     * Posts a cash movement as an "IO" list: an optional shift comment line, an optional cashier
     * comment line, and then the sum. If JSON building fails, the request still goes out with
     * whatever was built.
     */
    public static void debit(Context context, double sum, String comment, final ReceiptCallback callback) {
        final Resources resources = context.getResources();

        JSONObject json = new JSONObject();
        JSONArray objects = new JSONArray();
        try {
            // A shift number is added only when LibHelper has a non-empty one, so the line can be
            // missing before a shift exists.
            final String shiftNumber = LibHelper.getShiftNumber();
            if (!TextUtils.isEmpty(shiftNumber)) {
                JSONObject tmpJson = new JSONObject();
                JSONObject tmpObj = new JSONObject();
                tmpObj.put("cm", resources.getString(R.string.shift) + ": " + shiftNumber);
                tmpJson.put("C", tmpObj);
                objects.put(tmpJson);
            }

            if (!TextUtils.isEmpty(comment)) {
                JSONObject tmpJson = new JSONObject();
                JSONObject tmpObj = new JSONObject();
                tmpObj.put("cm", resources.getString(R.string.cashier) + ": " + comment);
                tmpJson.put("C", tmpObj);
                objects.put(tmpJson);
            }

            JSONObject tmpJson = new JSONObject();
            JSONObject tmpObj = new JSONObject();
            // The abs makes the sent sum non-negative whatever sign the caller passes. credit is
            // the same request with the sign reversed.
            tmpObj.put("sum", Math.abs(NumberUtils.round(sum, 2)));
            tmpJson.put("IO", tmpObj);
            objects.put(tmpJson);

            // The array sits under the same "IO" key that also names its last element.
            json.put("IO", objects);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();
        new RequestTask(HttpMethod.Post, "http://" + host + "/cgi/chk", login, password, json, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    handleError(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * Identical to debit except for the sign of the final sum.
     */
    public static void credit(Context context, double sum, String comment, final ReceiptCallback callback) {
        final Resources resources = context.getResources();

        JSONObject json = new JSONObject();
        JSONArray objects = new JSONArray();
        try {
            final String shiftNumber = LibHelper.getShiftNumber();
            if (!TextUtils.isEmpty(shiftNumber)) {
                JSONObject tmpJson = new JSONObject();
                JSONObject tmpObj = new JSONObject();
                tmpObj.put("cm", resources.getString(R.string.shift) + ": " + shiftNumber);
                tmpJson.put("C", tmpObj);
                objects.put(tmpJson);
            }

            if (!TextUtils.isEmpty(comment)) {
                JSONObject tmpJson = new JSONObject();
                JSONObject tmpObj = new JSONObject();
                tmpObj.put("cm", resources.getString(R.string.cashier) + ": " + comment);
                tmpJson.put("C", tmpObj);
                objects.put(tmpJson);
            }

            JSONObject tmpJson = new JSONObject();
            JSONObject tmpObj = new JSONObject();
            // The magnitude is negated, so the sum is non-positive for any input, and a caller
            // passing 50 or -50 sends the same value.
            tmpObj.put("sum", Math.abs(NumberUtils.round(sum, 2)) * -1);
            tmpJson.put("IO", tmpObj);
            objects.put(tmpJson);

            json.put("IO", objects);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();
        new RequestTask(HttpMethod.Post, "http://" + host + "/cgi/chk", login, password, json, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    handleError(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        }).execute();
    }

    // close the shift
    public static void printReportZero(final ReceiptCallback callback) {
        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();
        // Sent through the logged task and handleErrorLogged, so the request, reply and error
        // decision for this report are all recorded in Analytics.
        new LoggedRequestTask(HttpMethod.Get, "http://" + host + "/cgi/proc/printreport?0", login, password, null, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    handleErrorLogged(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * Posts a check whose "L" list is empty and reports success when the device returns no error.
     */
    public static void sendEmptyCheck(final ReceiptCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("L", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();
        new RequestTask(HttpMethod.Post, "http://" + host + "/cgi/chk", login, password, json, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    handleError(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * Same as sendDocument with payments derived from the document. The device reply is dropped,
     * so callers that need parseResult must use sendDocument.
     */
    public static void sendReceipt(Document document, final ReceiptCallback callback) {
        sendDocument(document, null, new Callback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Builds a sale or return check: comment lines, then one "S" line per item, each followed by
     * its "D" discount line if any, then the "P" payment lines. The body goes under "F" for a sale
     * or "R" for a return. After the device accepts it, the cached state is refreshed before
     * success is reported.
     */
    public static void sendDocument(Document document, List<Payment> payments, final Callback callback) {
        final List<Payment> paymentsList;
        // The caller's list is copied. Only a null or empty list makes the payments come from the
        // document.
        if (payments != null && !payments.isEmpty()) {
            paymentsList = new ArrayList<>(payments);
        } else {
            paymentsList = new ArrayList<>();
            // Entries that Payment.fromJson cannot turn into a Payment are skipped.
            final JSONArray paymentsArray = Payment.createPayments(document, true);
            for (int i = 0, length = paymentsArray.length(); i < length; i++) {
                final Payment payment = Payment.fromJson(paymentsArray.optJSONObject(i));
                if (payment != null) {
                    paymentsList.add(payment);
                }
            }
        }
        JSONObject json = new JSONObject();
        JSONArray objects = new JSONArray();
        try {
            final String shiftNumber = LibHelper.getShiftNumber();
            if (!TextUtils.isEmpty(shiftNumber)) {
                JSONObject jsonC = new JSONObject();
                JSONObject objectC = new JSONObject();
                // Text comes from LibApp's context, unlike debit and credit, which use the
                // caller's context.
                objectC.put("cm", LibApp.getContext().getString(R.string.shift) + ": " + shiftNumber);
                jsonC.put("C", objectC);
                objects.put(jsonC);
            }
            final String cashier = LibHelper.getName();
            if (!TextUtils.isEmpty(cashier)) {
                // Example: with a 9-character label such as "Cashier: ", a 14-character name gives
                // 23 characters, so only the bare name is sent. The cutoff counts only characters,
                // not the rendered width.
                final String cashierName = LibApp.getContext().getString(R.string.cashier) + ": " + cashier;
                if (cashierName.length() > 22) { // labelled name longer than 22 characters: print the bare name
                    JSONObject jsonC = new JSONObject();
                    JSONObject objectC = new JSONObject();
                    objectC.put("cm", cashier);
                    jsonC.put("C", objectC);
                    objects.put(jsonC);
                } else {
                    JSONObject jsonC = new JSONObject();
                    JSONObject objectC = new JSONObject();
                    objectC.put("cm", cashierName);
                    jsonC.put("C", objectC);
                    objects.put(jsonC);
                }
            }

            // Item order is kept, and each item's 1-based position is passed to formatCode.
            final List<DocumentItem> leftItems = document.getItems();
            for (int i = 0, size = leftItems.size(); i < size; i++) {
                final DocumentItem item = leftItems.get(i);

                JSONObject tmpJson = new JSONObject();
                JSONObject tmpObj = new JSONObject();

                final Product product = item.getProduct();

                // The position lets NumberUtils.formatCode build a code even for products whose
                // own code is empty or repeated.
                final String code = NumberUtils.formatCode(product.getCode(), (i + 1));
                tmpObj.put("code", code);
                // Quantity and price are sent without a sign, even on returns. Direction is
                // carried only by the top-level "F" or "R" key.
                tmpObj.put("qty", Math.abs(NumberUtils.round(item.getQuantity(), 3)));
                tmpObj.put("price", Math.abs(NumberUtils.round(item.getPrice(), 2)));

                final String name = product.getName();
                tmpObj.put("name", name);

                // An unmapped or null VAT rate is sent as tax group 0, not left out.
                final int taxCode = taxGroupCode(product.getVat());
                tmpObj.put("tax", taxCode);

                // Sent only when the product has a non-empty value, so the key is absent
                // otherwise.
                if (!TextUtils.isEmpty(product.getUktzed())) {
                    tmpObj.put("uktzed", product.getUktzed());
                }

                // A marking code becomes an "excise" array with a single "stamp" entry. Items
                // without one carry no "excise" key.
                if (!TextUtils.isEmpty(item.getMarkingCode())) {
                    JSONArray tmpArray = new JSONArray();
                    JSONObject tmpObj2 = new JSONObject();
                    tmpObj2.put("stamp", item.getMarkingCode());
                    tmpArray.put(tmpObj2);

                    tmpObj.put("excise", tmpArray);
                }

                tmpJson.put("S", tmpObj);
                objects.put(tmpJson);

                // A discount is sent as a separate negative "D" line right after its item's "S"
                // line. A zero discount adds no line.
                final double discounted = Math.abs(NumberUtils.round(item.getDiscount(), 2));
                if (discounted > 0) {
                    JSONObject tmpDiscountJson = new JSONObject();
                    JSONObject tmpDiscountObj = new JSONObject();
                    tmpDiscountObj.put("sum", discounted * -1);
                    tmpDiscountJson.put("D", tmpDiscountObj);
                    objects.put(tmpDiscountJson);
                }
            }

            // Sums only non-cash payments. Change and cash entries add nothing here, because the
            // cash part is later derived from the document total.
            double check = 0;
            for (Payment payment : paymentsList) {
                if (payment != null) {
                    if (payment.isChange()) {
                        final double change = Math.abs(payment.getSum());
                    } else if (!payment.isCash()) { // cash is the remainder, sent as P without "no"
                        final double sum = Math.abs(payment.getSum());
                        check += sum;
                    }
                }
            }
            // Example: total 100 with a card payment of 60 sends P {sum 60, no 2} and then P {sum
            // 40}. A card payment of 100 or more sends only the first line.
            if (check > 0) {
                JSONObject tmpJson = new JSONObject();
                JSONObject tmpObj = new JSONObject();
                tmpObj.put("sum", NumberUtils.round(check, 2));
                tmpObj.put("no", 2);
                tmpJson.put("P", tmpObj);
                objects.put(tmpJson);

                // Cash is whatever the non-cash payments leave of the total. When they cover it,
                // no cash line is sent.
                final double back = document.getTotal() - check;
                if (back > 0) {
                    JSONObject tmpJson2 = new JSONObject();
                    JSONObject tmpObj2 = new JSONObject();
                    tmpObj2.put("sum", NumberUtils.round(back, 2));
                    tmpJson2.put("P", tmpObj2);
                    objects.put(tmpJson2);
                }
            } else {
                // Without non-cash payments, the whole total goes as one cash line, whatever the
                // cash entries themselves held.
                JSONObject tmpJson = new JSONObject();
                JSONObject tmpObj = new JSONObject();
                tmpObj.put("sum", NumberUtils.round(document.getTotal(), 2));
                tmpJson.put("P", tmpObj);
                objects.put(tmpJson);
            }

            // Only SALE and RETURN_SALE get the lines. Any other type posts an empty JSON object.
            switch (document.getParams().getType()) {
                case SALE:
                    json.put("F", objects);
                    break;
                case RETURN_SALE:
                    json.put("R", objects);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();
        // The body always goes to /cgi/chk. Which check the device makes depends only on the
        // top-level key.
        new RequestTask(HttpMethod.Post, "http://" + host + "/cgi/chk", login, password, json, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    handleError(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            // Refreshes cachedState so the header getters reflect the device after
                            // this check, then reports success.
                            requestState(host, login, password, new StatusCallback() {
                                @Override
                                public void onError(String code, String message) {
                                    // The check is already accepted, so a failed state refresh
                                    // still counts as success, and the check reply is passed on
                                    // unchanged.
                                    callback.onSuccess(json);
                                }

                                @Override
                                public void onStatus(DeviceInfo deviceInfo) {
                                    callback.onSuccess(json);
                                }
                            });
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * GET of report 10 via the normal task. Success means a 2xx reply with no device error.
     */
    public static void printReportTen(final ReceiptCallback callback) {
        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();
        new RequestTask(HttpMethod.Get, "http://" + host + "/cgi/proc/printreport?10", login, password, null, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    handleError(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        }).execute();
    }

    /**
     * GET of report 1, handled the same way as printReportTen.
     */
    public static void printReportOne(ReceiptCallback callback) {
        final String host = getHost();
        final String login = getLogin();
        final String password = getPassword();
        new RequestTask(HttpMethod.Get, "http://" + host + "/cgi/proc/printreport?1", login, password, null, new JsonCallback() {
            @Override
            public void onError(String code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }

            @Override
            public void onResponse(JSONObject json) {
                if (callback != null) {
                    handleError(host, login, password, json, new JsonCallback() {
                        @Override
                        public void onError(String code, String message) {
                            callback.onError(code, message);
                        }

                        @Override
                        public void onResponse(JSONObject json) {
                            callback.onSuccess();
                        }
                    });
                }
            }
        }).execute();
    }

    // The receipt header fields, from the register's last /cgi/state reply.
    public static String getCompanyName() {
        // Every getter here returns "" until a requestState or sendDocument call has refreshed the
        // cache.
        return cachedState.optString("name", "");
    }

    public static String getTaxId() {
        return cachedState.optString("tin", "");
    }

    public static String getAddress() {
        return cachedState.optString("address", "");
    }

    public static String getMachineNumber() {
        return cachedState.optString("fiscal", "");
    }

    public static String getSerialNumber() {
        return cachedState.optString("serial", "");
    }

    /**
     * Comes from the app's own user setting, not from the device's state.
     */
    public static String getCashierName() {
        return LibHelper.getName();
    }

    // The number the register gave the receipt, "" if it gave none.
    public static String parseResult(JSONObject response) {
        // A null response is treated the same as a reply without "id".
        return response != null ? response.optString("id", "") : "";
    }

    /**
     * Shows nothing for an empty or null number.
     */
    public static void showResult(Context context, String receiptNumber) {
        if (!TextUtils.isEmpty(receiptNumber)) {
            Toast.makeText(context, context.getString(R.string.fiscal_receipt_number, receiptNumber), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by sendDocument, where onSuccess receives the check reply that parseResult reads.
     */
    public interface Callback {
        void onError(String code, String message);

        void onSuccess(JSONObject response);
    }

    /**
     * onStatus fires only after the state reply has been stored in cachedState.
     */
    public interface StatusCallback {
        void onError(String code, String message);

        void onStatus(DeviceInfo deviceInfo);
    }

    /**
     * For operations whose success carries no data. Device errors arrive in onError with their
     * translated text.
     */
    public interface ReceiptCallback {
        void onError(String code, String message);

        void onSuccess();
    }

    /**
     * Post, Put and Patch send a JSON body. Get and Delete send none.
     */
    private enum HttpMethod {
        Get, Post, Put, Patch, Delete
    }
}

/*
 * Builds every backend address from one host setting and sends requests through a single
 * RequestQueue that is created on first use, with a disk cache and the platform HTTP stack. Each
 * public method formats an address, where the first %s is filled with the "pref_client"
 * preference, picks the headers and hands an ApiRequest to the queue; the answer or the error then
 * goes to the ApiCallback. Most calls sign with Basic credentials built from the stored login and
 * password, a few go unsigned, and the loyalty-service calls sign with their own key. Images go
 * through Volley's ImageRequest and can also be saved as files.
 */
package com.mellelor.pos.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonRequest;

import app.model.Document;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import types.DocumentType;

/**
 * The app's calls to the shop backend, over one Volley queue. Every call carries a tag that
 * cancelRequests(tag) cancels. The backend address is the "api_server_setting" preference
 * (a host, or a base URL with its scheme), read by LibApp.reloadApiHost. Answers are JSON objects
 * with "status" and "data", or "status" false with an "error" code; they arrive on the main thread.
 */
public class VolleyApiClient {

    /**
     * One object takes both the JSON answer and any error, so callers pass a single callback.
     */
    public interface ApiCallback extends Response.Listener<JSONObject>, Response.ErrorListener {
    }

    /**
     * onResponse receives the decoded Bitmap from the image loaders.
     */
    public interface BitmapCallback {
        void onResponse(Object response);

        void onErrorResponse(VolleyError error);
    }

    private static final String TAG = "VolleyApiClient";
    /**
     * Timeout per attempt for the requests built here: 30 s.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Default host; the static block builds the addresses from it until LibApp.reloadApiHost
     * applies the stored setting.
     */
    public static String appHost = "backend.example";
    /**
     * All address fields below are rebuilt together by setHost; their %s and %d are filled by
     * format.
     */
    public static String SITE_URL;
    public static String apiUrl;
    public static String docServerUrl;
    public static String profileUrl;
    public static String ipLocationUrl;
    public static String eventsUrl;
    public static String userPropsUrl;
    public static String metricsUrl;
    public static String pingUrl;
    public static String clientsUrl;
    public static String ordersUrl;
    public static String moneyUrl;
    public static String documentsUrl;
    public static String docByTypeUrl;
    public static String documentsSearchUrl;
    public static String productsUrl;
    public static String tagsUrl;
    public static String storesUrl;
    public static String suppliersUrl;
    public static String groupsUrl;
    public static String staffUrl;
    public static String orderItemsUrl;
    public static String shiftsUrl;
    public static String shiftUrl;
    public static String orderCategoriesUrl;
    public static String accountsUrl;
    public static String integrationsUrl;
    public static String loyaltyUrl;
    public static String markingUrl;
    public static String udsUrl;

    /**
     * Created by getInstance; it stays null until the first request or image load, so
     * cancelRequests does nothing before then.
     */
    private static VolleyApiClient instance;
    /**
     * Set by the constructor, so it is null until the queue exists.
     */
    private static File imagesDir;

    private final RequestQueue queue;

    static {
        // Runs when the class loads, so the addresses are set before any preference is read.
        setHost(appHost);
    }

    private VolleyApiClient(Context context) {
        // Responses are cached in the "volley" folder of the app cache; start launches the queue's
        // dispatcher threads, and without it added requests would never run.
        queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        queue.start();
        imagesDir = new File(context.getFilesDir(), "images");
    }

    /**
     * Synchronized so that concurrent first calls share one queue; send and image pass
     * LibApp.getContext(), so LibApp must already be created.
     */
    public static synchronized VolleyApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyApiClient(context);
        }
        return instance;
    }

    /** The base URL of a host setting: a bare host ("backend.example", "host:port") is reached over HTTPS, a URL keeps its scheme. */
    public static String baseUrl(String host) {
        return host.contains("://") ? host : "https://" + host;
    }

    /** Sets every address from a host ("backend.example") or a base URL ("http://host:port"). */
    static void setHost(String host) {
        String base = baseUrl(host);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        apiUrl = base + "/api";
        SITE_URL = base + "/";
        docServerUrl = base + "/docs";
        profileUrl = apiUrl + "/profile";
        ipLocationUrl = base + "/json";
        eventsUrl = base + "/analytics/events";
        userPropsUrl = base + "/analytics/props";
        metricsUrl = apiUrl + "/metrics";
        pingUrl = apiUrl + "/ping";
        // The second %s is an id, or "" for the whole list; "" leaves a trailing slash, as in
        // ".../clients/".
        clientsUrl = apiUrl + "/%s/clients/%s";
        // The %d takes a number: createOrder passes the current time in milliseconds.
        ordersUrl = apiUrl + "/%s/orders?ts=%d";
        moneyUrl = apiUrl + "/%s/money";
        documentsUrl = apiUrl + "/%s/documents/%s";
        // Same pattern as documentsUrl; getDocument and updateDocument put the document id in its
        // second slot.
        docByTypeUrl = apiUrl + "/%s/documents/%s";
        documentsSearchUrl = apiUrl + "/%s/documents/search?offset=%d&limit=%d";
        productsUrl = apiUrl + "/%s/products";
        tagsUrl = apiUrl + "/%s/tags";
        storesUrl = apiUrl + "/%s/stores/%s";
        suppliersUrl = apiUrl + "/%s/suppliers";
        groupsUrl = apiUrl + "/%s/groups/%s";
        staffUrl = apiUrl + "/%s/staff";
        orderItemsUrl = apiUrl + "/%s/registers";
        shiftsUrl = apiUrl + "/%s/shifts/search?offset=%d&limit=%d";
        shiftUrl = apiUrl + "/%s/shifts/%s";
        orderCategoriesUrl = apiUrl + "/%s/order_categories";
        accountsUrl = apiUrl + "/%s/accounts";
        integrationsUrl = apiUrl + "/%s/integrations/%s";
        loyaltyUrl = apiUrl + "/%s/loyalty/%s";
        markingUrl = apiUrl + "/%s/marking/check";
        udsUrl = base + "/uds";
    }

    public static File getImagesDir() {
        return imagesDir;
    }

    public static void cancelRequests(String tag) {
        if (instance != null) {
            // Cancels every queued or running request with that tag; a cancelled request calls
            // neither listener.
            instance.queue.cancelAll(tag);
        }
    }

    // ---- requests ----

    /** A request whose body is any JSON text and whose answer is a JSON object. */
    private static class ApiRequest extends JsonRequest<JSONObject> {
        /**
         * Filled by send after construction and before the request is queued; Volley reads it when
         * it sends.
         */
        private final Map<String, String> headers = new HashMap<>();

        ApiRequest(int method, String url, String body, ApiCallback callback) {
            // The body is sent as given, so a JSON array text, as postMoneyOperation passes, works
            // as well as an object.
            super(method, url, body,
                    response -> {
                        if (callback != null) callback.onResponse(response);
                    },
                    error -> {
                        Log.w(TAG, "Error for " + url + ": " + error);
                        if (callback != null) callback.onErrorResponse(error);
                    });
            // 30 s per attempt and one retry, so a timed-out request can go out twice with the
            // same headers, X-Request-Id included.
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from Content-Type, or UTF-8 when none is named.
                String text = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                // The cache entry follows the answer's cache headers.
                return Response.success(new JSONObject(text),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (IOException | JSONException e) {
                // A body that is not a JSON object, an empty one included, reaches the error
                // listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Gives "" for a missing key, or when LibApp does not exist yet.
     */
    private static String pref(String key) {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getString(key, "") : "";
    }

    private static String client() {
        return pref("pref_client");
    }

    /**
     * Login "a" and password "b" give "Basic YTpi"; NO_WRAP keeps the header on one line.
     */
    private static String credentials(String login, String password) {
        return "Basic " + Base64.encodeToString(
                (login + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The common path: stored login and password, and no request id.
     */
    private static void send(String tag, int method, String url, Object body, ApiCallback callback) {
        sendOnce(tag, method, url, body, null, callback);
    }

    /**
     * A null authorization sends no Authorization header, as for the ping, location and analytics
     * calls.
     */
    private static void send(String tag, int method, String url, Object body,
                             String authorization, ApiCallback callback) {
        send(tag, method, url, body, authorization, null, callback);
    }

    /** With a request id, the backend refuses a repeat of the same create with error "409". */
    private static void sendOnce(String tag, int method, String url, Object body, String requestId,
                                 ApiCallback callback) {
        // The credentials are read from the preferences on every call, so a new login applies
        // without rebuilding anything.
        send(tag, method, url, body, credentials(pref("pref_login"), pref("pref_pass")), requestId, callback);
    }

    private static void send(String tag, int method, String url, Object body, String authorization,
                             String requestId, ApiCallback callback) {
        // toString turns a JSONObject into text and leaves a String as it is; null sends no body.
        ApiRequest request = new ApiRequest(method, url, body != null ? body.toString() : null, callback);
        if (authorization != null) {
            request.headers.put("Authorization", authorization);
        }
        // Both null and "" skip the header.
        if (!TextUtils.isEmpty(requestId)) {
            request.headers.put("X-Request-Id", requestId);
        }
        request.setTag(tag);
        getInstance(LibApp.getContext()).queue.add(request);
    }

    private static String page(String url, int offset, int count) {
        // page(".../clients/?debt=true", 0, 50) gives ".../clients/?debt=true&offset=0&limit=50";
        // an address without "?" gets one instead.
        return url + (url.contains("?") ? "&" : "?") + "offset=" + offset + "&limit=" + count;
    }

    private static String format(String format, Object... args) {
        // Locale.US keeps %d in ASCII digits whatever the device language.
        return String.format(Locale.US, format, args);
    }

    // ---- account ----

    public static void getProfileWithCredentials(String tag, String login, String password, ApiCallback callback) {
        // Signs with the credentials being tried instead of the stored ones, so a login can be
        // checked before it is saved.
        send(tag, Request.Method.GET, profileUrl, null, credentials(login, password), callback);
    }

    public static void getProfile(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, profileUrl, null, callback);
    }

    public static void checkConnection(String tag, ApiCallback callback) {
        // Sent without an Authorization header.
        send(tag, Request.Method.GET, pingUrl, null, null, callback);
    }

    public static void getIpLocation(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, ipLocationUrl, null, null, callback);
    }

    public static void postUserEvent(String tag, String userId, String event, JSONObject props, ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", userId);
            body.put("event", event);
            body.put("props", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No Authorization header; a failing put is only printed, and the body goes out with the
        // fields set so far.
        send(tag, Request.Method.POST, eventsUrl, body, null, callback);
    }

    public static void postUserProps(String tag, String userId, JSONArray props, ApiCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", userId);
            body.put("props", props);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(tag, Request.Method.POST, userPropsUrl, body, null, callback);
    }

    public static void sendMetrics(String tag, JSONObject metrics, ApiCallback callback) {
        send(tag, Request.Method.POST, metricsUrl, metrics, callback);
    }

    // ---- catalogue and people ----

    public static void getProducts(String tag, int offset, int count, ApiCallback callback) {
        // Paged through the query parameters that page adds.
        send(tag, Request.Method.GET, page(format(productsUrl, client()), offset, count), null, callback);
    }

    public static void getClients(String tag, int offset, int count, ApiCallback callback) {
        send(tag, Request.Method.GET, page(format(clientsUrl, client(), ""), offset, count), null, callback);
    }

    public static void getClientsWithDebt(String tag, int offset, int count, ApiCallback callback) {
        // "?debt=true" comes first, so page continues with "&".
        send(tag, Request.Method.GET, page(format(clientsUrl, client(), "") + "?debt=true", offset, count), null, callback);
    }

    public static void getClient(String tag, String id, ApiCallback callback) {
        send(tag, Request.Method.GET, format(clientsUrl, client(), id), null, callback);
    }

    public static void createClient(String tag, JSONObject json, String uuid, ApiCallback callback) {
        // The uuid becomes the X-Request-Id.
        sendOnce(tag, Request.Method.POST, format(clientsUrl, client(), ""), json, uuid, callback);
    }

    public static void updateClient(String tag, String id, JSONObject json, ApiCallback callback) {
        send(tag, Request.Method.PUT, format(clientsUrl, client(), id), json, callback);
    }

    public static void getTags(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(tagsUrl, client()), null, callback);
    }

    public static void getStores(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(storesUrl, client(), ""), null, callback);
    }

    public static void getSuppliers(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(suppliersUrl, client()), null, callback);
    }

    public static void getGroups(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(groupsUrl, client(), ""), null, callback);
    }

    public static void getStaff(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(staffUrl, client()), null, callback);
    }

    public static void getOrderCategories(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(orderCategoriesUrl, client()), null, callback);
    }

    public static void getIntegrations(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(integrationsUrl, client(), ""), null, callback);
    }

    /** An operation of a payment integration's terminal (Yandex Pay: create, result, cancel, return). */
    public static void postIntegrationOperation(String tag, String integrationId, String operation, JSONObject json, ApiCallback callback) {
        // The operation name is appended as a path segment after the integration id.
        send(tag, Request.Method.POST, format(integrationsUrl, client(), integrationId) + "/" + operation, json, callback);
    }

    /** Changes a payment integration (its name, active flag and settings, e.g. the account it pays into). */
    public static void updateIntegration(String tag, String integrationId, JSONObject json, ApiCallback callback) {
        send(tag, Request.Method.PUT, format(integrationsUrl, client(), integrationId), json, callback);
    }

    public static void getLoyalty(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(loyaltyUrl, client(), ""), null, callback);
    }

    // ---- registers and accounts ----

    public static void getOrderItems(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(orderItemsUrl, client()), null, callback);
    }

    public static void getRegisterById(String tag, String id, ApiCallback callback) {
        send(tag, Request.Method.GET, format(orderItemsUrl, client()) + "/" + id, null, callback);
    }

    public static void getAccounts(String tag, ApiCallback callback) {
        send(tag, Request.Method.GET, format(accountsUrl, client()), null, callback);
    }

    public static void createAccount(String tag, JSONObject json, ApiCallback callback) {
        send(tag, Request.Method.POST, format(accountsUrl, client()), json, callback);
    }

    public static void updateAccount(String tag, String id, JSONObject json, ApiCallback callback) {
        send(tag, Request.Method.PUT, format(accountsUrl, client()) + "/" + id, json, callback);
    }

    // ---- orders and money ----

    public static void createOrder(String tag, JSONObject json, String uuid, ApiCallback callback) {
        // The timestamp makes each address distinct, so a repeat of the same order is told apart
        // by the uuid header alone.
        sendOnce(tag, Request.Method.POST, format(ordersUrl, client(), System.currentTimeMillis()), json, uuid, callback);
    }

    /** The operations are the JSON array text kept in the unsent queue. */
    public static void postMoneyOperation(String tag, String operations, ApiCallback callback) {
        // The String goes out unchanged as the body.
        send(tag, Request.Method.POST, format(moneyUrl, client()), operations, callback);
    }

    public static void searchMoney(String tag, JSONObject filter, ApiCallback callback) {
        send(tag, Request.Method.POST, format(moneyUrl, client()) + "/search", filter, callback);
    }

    // ---- documents ----

    /** Posted once per document uuid; a repeat is answered with error "409". */
    public static void createDocument(String tag, Document document, DocumentType type, JSONObject json, ApiCallback callback) {
        // Any type other than SALE goes to "return_sales".
        sendOnce(tag, Request.Method.POST,
                format(documentsUrl, client(), type == DocumentType.SALE ? "sales" : "return_sales"),
                json, document.getUuid(), callback);
    }

    public static void searchDocuments(String tag, JSONObject filter, int offset, int count, ApiCallback callback) {
        // Offset and count fill the %d in the address; page is not used here.
        send(tag, Request.Method.POST, format(documentsSearchUrl, client(), offset, count), filter, callback);
    }

    public static void getDocument(String tag, String id, ApiCallback callback) {
        send(tag, Request.Method.GET, format(docByTypeUrl, client(), id), null, callback);
    }

    public static void updateDocument(String tag, String id, Object type, JSONObject json, ApiCallback callback) {
        // type is appended through its toString.
        send(tag, Request.Method.PUT, format(docByTypeUrl, client(), id) + "?type=" + type, json, callback);
    }

    // ---- shifts ----

    public static void getShifts(String tag, JSONObject filter, int offset, int count, ApiCallback callback) {
        // A POST with the filter as the body; paging is in the address.
        send(tag, Request.Method.POST, format(shiftsUrl, client(), offset, count), filter, callback);
    }

    public static void getShiftById(String tag, String id, ApiCallback callback) {
        send(tag, Request.Method.GET, format(shiftUrl, client(), id), null, callback);
    }

    public static void openShift(String tag, JSONObject json, ApiCallback callback) {
        // shiftUrl with "" posts to ".../shifts/".
        send(tag, Request.Method.POST, format(shiftUrl, client(), ""), json, callback);
    }

    public static void closeShift(String tag, String id, JSONObject json, ApiCallback callback) {
        send(tag, Request.Method.POST, format(shiftUrl, client(), id) + "/close", json, callback);
    }

    public static void fetchShiftCash(String tag, String id, ApiCallback callback) {
        send(tag, Request.Method.GET, format(shiftUrl, client(), id) + "/cash", null, callback);
    }

    // ---- marking codes ----

    public static void checkMarkingCodes(String tag, JSONObject json, ApiCallback callback) {
        send(tag, Request.Method.POST, format(markingUrl, client()), json, callback);
    }

    // ---- loyalty service (the first argument is its API key) ----

    private static void sendUds(String token, int method, String url, Object body, ApiCallback callback) {
        // The token is also the tag, so cancelRequests(token) stops these calls; it signs as the
        // password, with "pref_uds_company_id" as the login.
        send(token, method, url, body, credentials(pref("pref_uds_company_id"), token), callback);
    }

    public static void findCustomerByCode(String token, String code, Double total, ApiCallback callback) {
        // The code is URI-encoded; total is appended as Double.toString writes it, so 150.0
        // becomes "&total=150.0".
        sendUds(token, Request.Method.GET, udsUrl + "/customers/find?code=" + Uri.encode(code)
                + (total != null ? "&total=" + total : ""), null, callback);
    }

    /** The phone comes already escaped ("+" as "%2B"). */
    public static void findCustomerByPhone(String token, String phone, Double total, ApiCallback callback) {
        // Appended without Uri.encode.
        sendUds(token, Request.Method.GET, udsUrl + "/customers/find?phone=" + phone
                + (total != null ? "&total=" + total : ""), null, callback);
    }

    public static void getLoyaltySettings(String token, String uid, ApiCallback callback) {
        sendUds(token, Request.Method.GET, udsUrl + "/settings?uid=" + Uri.encode(uid), null, callback);
    }

    public static void postLoyaltyOperation(String token, JSONObject json, ApiCallback callback) {
        sendUds(token, Request.Method.POST, udsUrl + "/operations", json, callback);
    }

    public static void refundLoyaltyOperation(String token, String id, JSONObject json, ApiCallback callback) {
        sendUds(token, Request.Method.POST, udsUrl + "/operations/" + id + "/refund", json, callback);
    }

    public static void getLoyaltyOperation(String token, String id, ApiCallback callback) {
        sendUds(token, Request.Method.GET, udsUrl + "/operations/" + id, null, callback);
    }

    // ---- other hosts ----

    /** A POST to a full address (a local fiscal service), sent once without retries. */
    public static void postRequestNoRetry(String tag, String url, JSONObject json, ApiCallback callback) {
        // Unlike send, it adds no Authorization or X-Request-Id header.
        ApiRequest request = new ApiRequest(Request.Method.POST, url, json != null ? json.toString() : null, callback);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 0f));
        request.setTag(tag);
        getInstance(LibApp.getContext()).queue.add(request);
    }

    // ---- images ----

    private static void image(String tag, String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                              Bitmap.CompressFormat saveAs, BitmapCallback callback) {
        // A null or empty address fails at once through the callback, and nothing is queued.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) callback.onErrorResponse(new VolleyError("No image address"));
            return;
        }
        // A width and height of 0 decode the image at full size; otherwise the bitmap is fitted to
        // them by scaleType, as ARGB_8888.
        ImageRequest request = new ImageRequest(url,
                bitmap -> {
                    // The file is written before the callback sees the bitmap, on the thread that
                    // delivers the answer.
                    if (saveAs != null) save(url, bitmap, saveAs);
                    if (callback != null) callback.onResponse(bitmap);
                },
                maxWidth, maxHeight, scaleType, Bitmap.Config.ARGB_8888,
                error -> {
                    if (callback != null) callback.onErrorResponse(error);
                });
        request.setTag(tag);
        getInstance(LibApp.getContext()).queue.add(request);
    }

    /** Keeps the image in the images folder under its address's hash, in the given format. */
    private static void save(String url, Bitmap bitmap, Bitmap.CompressFormat format) {
        // Does nothing when the folder is unset or cannot be created.
        if (imagesDir == null || (!imagesDir.exists() && !imagesDir.mkdirs())) return;
        // The name is the hex of url.hashCode() plus the format in lower case, so PNG gives
        // ".png"; a later save of the same address overwrites the file.
        File file = new File(imagesDir, Integer.toHexString(url.hashCode()) + "." + format.name().toLowerCase(Locale.US));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100; PNG ignores the quality.
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Log.w(TAG, "Image not saved: " + url, e);
        }
    }

    public static void loadImage(String tag, String url, Bitmap.CompressFormat format, BitmapCallback callback) {
        // Full size, saved in the given format; a null format only loads the image.
        image(tag, url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, format, callback);
    }

    public static void loadImageDefault(String tag, String url, BitmapCallback callback) {
        image(tag, url, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, callback);
    }

    public static void loadSquareImage(String tag, String url, int size, BitmapCallback callback) {
        // Scaled and cropped to size by size.
        image(tag, url, size, size, ImageView.ScaleType.CENTER_CROP, null, callback);
    }

    public static void loadThumbnailImage(String tag, String url, BitmapCallback callback) {
        // A quarter of the screen width: a screen 1080 px wide gives 270 px squares.
        int size = LibApp.getAppResources().getDisplayMetrics().widthPixels / 4;
        image(tag, url, size, size, ImageView.ScaleType.CENTER_CROP, null, callback);
    }
}

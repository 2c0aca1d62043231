/*
 * Wraps VolleyApiClient loyalty calls so that callers get one result object for each request,
 * whether it succeeded or failed. A customer lookup is a two-step chain: lookupCustomer picks a
 * phone or code search from the identifier, and however that search ends, fetchCompanyInfo then
 * requests loyalty settings for the uid it found (or an empty uid) and hands both JSON bodies to a
 * CustomerCallback. Purchase, refund and operation fetches each deliver a PurchaseResult holding
 * the success body, the parsed error body, or null. Each request keeps its inputs in its own
 * anonymous callback, so calls share no state.
 */
package com.mellelor.pos.lib;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import k0.Logger2;

import org.json.JSONObject;

public abstract class PosRequests {
    /**
     * Called on both success and failure of the lookup chain, so an implementation has to inspect
     * the JSON bodies to tell the cases apart.
     */
    public interface CustomerCallback {
        void onResult(CustomerResult result);
    }

    /**
     * Called by sendPurchase, sendOrder and fetchOrder on success and on failure alike; a failure
     * with no readable body arrives as a PurchaseResult whose data is null.
     */
    public interface PurchaseCallback {
        void onResult(PurchaseResult result);
    }

    /**
     * Passes the customer-code search straight to VolleyApiClient and forwards either outcome
     * unchanged; with a null callback the request still goes out but its result is discarded.
     */
    public static void findCustomerByCode(String token, String uid, Double cardMoneyToCharge, final VolleyApiClient.ApiCallback callback) {
        VolleyApiClient.findCustomerByCode(token, uid, cardMoneyToCharge, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject jsonResponse = ((JSONObject)response);
                if (callback != null) callback.onResponse(jsonResponse);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onErrorResponse(error);
            }
        });
    }

    /**
     * Same pass-through as findCustomerByCode apart from the escaping below, e.g. "+123" is sent
     * as "%2B123"; uid must not be null because replace is called on it.
     */
    public static void findCustomerByPhone(String token, String uid, Double cardMoneyToCharge, final VolleyApiClient.ApiCallback callback) {
        // "+" must be escaped so the phone number survives the query string
        VolleyApiClient.findCustomerByPhone(token, uid.replace("+", "%2B"), cardMoneyToCharge, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject jsonResponse = ((JSONObject)response);
                if (callback != null) callback.onResponse(jsonResponse);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onErrorResponse(error);
            }
        });
    }

    /**
     * Requests loyalty settings for uid through getLoyaltySettings and forwards either outcome
     * unchanged; fetchCompanyInfo uses it as the second step of every customer lookup.
     */
    public static void loginUser(String token, String uid, final VolleyApiClient.ApiCallback callback) {
        VolleyApiClient.getLoyaltySettings(token, uid, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject jsonResponse = ((JSONObject)response);
                if (callback != null) callback.onResponse(jsonResponse);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onErrorResponse(error);
            }
        });
    }

    /**
     * Pairs the customer search body (user) with the loyalty settings body (response); either can
     * be null when its request failed without a parseable body, and byPhone records which search
     * was used.
     */
    public static class CustomerResult {
        private final JSONObject user;
        private final JSONObject response;
        private final boolean byPhone;

        /**
         * Package-private, so outside code cannot build one; here only fetchCompanyInfo creates
         * it.
         */
        CustomerResult(JSONObject user, JSONObject response, boolean byPhone) {
            this.user = user;
            this.response = response;
            this.byPhone = byPhone;
        }

        public JSONObject getResponse() { return response; }
        public JSONObject getUser() { return user; }
        public boolean isByPhone() { return byPhone; }
    }

    /**
     * Holds the body of one purchase, refund or fetch call: the success JSON, the parsed error
     * JSON, or null.
     */
    public static class PurchaseResult {
        private final JSONObject data;

        PurchaseResult(JSONObject data) {
            this.data = data;
        }

        public JSONObject getData() { return data; }
    }

    /**
     * On either outcome of the first search the chain continues into fetchCompanyInfo with
     * whatever JSON it has, so the caller's callback fires only after the second request finishes;
     * for example "+123" is searched by phone with byPhone true, while "A17" is searched by code
     * with byPhone false.
     */
    public static void lookupCustomer(String token, String customerId, Double cardMoneyToCharge, CustomerCallback callback) {
        // Identifiers starting with "+" (or empty ones) are treated as phone numbers, the rest as customer codes
        if (TextUtils.isEmpty(customerId) || customerId.startsWith("+")) {
            findCustomerByPhone(token, customerId, cardMoneyToCharge, new VolleyApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    final JSONObject jsonResponse = ((JSONObject)response);
                    Logger2.log("SOSSS", "CostomerPhone onResponse>> " + jsonResponse);
                    fetchCompanyInfo(token, jsonResponse, true, callback);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley leaves networkResponse null when no HTTP response arrived at all,
                    // such as on a timeout or with no connection; errorResponse then stays null.
                    final NetworkResponse networkResponse = error.networkResponse;
                    JSONObject errorResponse = null;
                    if(networkResponse != null) {
                        try {
                            // Decodes the error body with the charset from the Content-Type
                            // header, falling back to UTF-8; a body that is not JSON throws in the
                            // next line and is only printed, leaving errorResponse null.
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            errorResponse = new JSONObject(json);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The search failed, but settings are still requested; fetchCompanyInfo sends
                    // an empty uid unless the error body itself carries a user.uid.
                    fetchCompanyInfo(token, errorResponse, true, callback);
                }
            });
        } else {
            findCustomerByCode(token, customerId, cardMoneyToCharge, new VolleyApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    final JSONObject jsonResponse = ((JSONObject)response);
                    Logger2.log("SOSSS", "CostomerCode onResponse>> " + jsonResponse);
                    fetchCompanyInfo(token, jsonResponse, false, callback);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger2.log("SOSSS", "CostomerCode onError>> ");
                    Logger2.log("SOSSS", "CostomerCode onError >> " + error);
                    error.printStackTrace();
                    final NetworkResponse networkResponse = error.networkResponse;

                    JSONObject errorResponse = null;
                    if(networkResponse != null) {
                        Logger2.log("SOSSS", "CostomerCode onError>> " + networkResponse);
                        try {
                            Logger2.log("SOSSS", "CostomerCode onError response.data>> " + networkResponse.data);
                            String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            errorResponse = new JSONObject(json);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // As on the phone path, a failed code search still continues to the settings
                    // request, here with byPhone false.
                    fetchCompanyInfo(token, errorResponse, false, callback);
                }
            });
        }
    }

    /**
     * Reads user.uid from userInfo, defaulting to an empty string when userInfo is null, has no
     * user object, or has a null or missing uid, then fetches loyalty settings for that uid and
     * reports both bodies together.
     */
    private static void fetchCompanyInfo(String token, final JSONObject userInfo, final boolean byPhone, final CustomerCallback callback) {
        String uid = "";

        // getJSONObject throws when "user" is absent or is not an object, and a null userInfo
        // throws NullPointerException; both are caught here, so uid stays empty rather than the
        // chain stopping.
        try {
            // isNull is checked first because optString would turn a JSON null into the text
            // "null".
            if(!userInfo.getJSONObject("user").isNull("uid")) {
                uid = userInfo.getJSONObject("user").optString("uid", "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The settings request goes out even with an empty uid; the caller has to judge the
        // combined result.
        loginUser(token, uid, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject jsonResponse = ((JSONObject)response);
                Logger2.log("SOSSS", "Company onResponse>> " + jsonResponse);
                if(callback != null) {
                    // userInfo can still be an error body or null at this point, because this path
                    // runs after both successful and failed customer searches.
                    CustomerResult result = new CustomerResult(userInfo, jsonResponse, byPhone);
                    callback.onResult(result);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.log("SOSSS", "Company onError>> ");
                Logger2.log("SOSSS", "Company onError >> " + error);
                error.printStackTrace();

                JSONObject errorResponse = null;
                final NetworkResponse networkResponse = error.networkResponse;

                if(networkResponse != null) {
                    Logger2.log("SOSSS", "Company onError error.networkResponse>> " + error.networkResponse);
                    try {
                        Logger2.log("SOSSS", "Company onError response.data>> " + networkResponse.data);
                        String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                        errorResponse = new JSONObject(json);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // A failed settings request still yields a result, with response null when the
                // error body was missing or not JSON, so the caller gets an answer on this path
                // too.
                if(callback != null) {
                    CustomerResult result = new CustomerResult(userInfo, errorResponse, byPhone);
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Posts udsTransaction as a loyalty operation; success and error bodies are wrapped in the
     * same PurchaseResult type, so callers tell them apart by content.
     */
    public static void sendPurchase(String token, JSONObject udsTransaction, final PurchaseCallback callback) {
        VolleyApiClient.postLoyaltyOperation(token, udsTransaction, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject jsonResponse = ((JSONObject)response);
                Logger2.log("SOSSS", "udsPurchase>> " + jsonResponse);
                if(callback != null) callback.onResult(new PurchaseResult(jsonResponse));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.log("SOSSS", "udsPurchase error>> " + error);
                error.printStackTrace();

                // Stays null when no HTTP response arrived or its body was not valid JSON.
                JSONObject errorResponse = null;
                final NetworkResponse networkResponse = error.networkResponse;

                if(networkResponse != null) {
                    try {
                        String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                        errorResponse = new JSONObject(json);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if(callback != null) callback.onResult(new PurchaseResult(errorResponse));
            }
        });
    }

    /**
     * Sends udsTransaction to refundLoyaltyOperation for operationId; the outcome is handled as in
     * sendPurchase but without logging.
     */
    public static void sendOrder(String token, String operationId, JSONObject udsTransaction, final PurchaseCallback callback) {
        VolleyApiClient.refundLoyaltyOperation(token, operationId, udsTransaction, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject jsonResponse = ((JSONObject)response);
                if(callback != null) callback.onResult(new PurchaseResult(jsonResponse));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject errorResponse = null;
                final NetworkResponse networkResponse = error.networkResponse;

                if(networkResponse != null) {
                    try {
                        String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                        errorResponse = new JSONObject(json);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if(callback != null) callback.onResult(new PurchaseResult(errorResponse));
            }
        });
    }

    /**
     * Fetches one loyalty operation by operationId and reports its body the same way sendOrder
     * does.
     */
    public static void fetchOrder(String token, String operationId, final PurchaseCallback callback) {
        VolleyApiClient.getLoyaltyOperation(token, operationId, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                final JSONObject jsonResponse = ((JSONObject)response);
                if(callback != null) callback.onResult(new PurchaseResult(jsonResponse));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject errorResponse = null;
                final NetworkResponse networkResponse = error.networkResponse;

                if(networkResponse != null) {
                    try {
                        String json = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                        errorResponse = new JSONObject(json);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Callers receive null data here when the request failed without a readable JSON
                // body.
                if(callback != null) callback.onResult(new PurchaseResult(errorResponse));
            }
        });
    }
}

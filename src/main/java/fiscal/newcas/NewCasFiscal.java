/*
 * Implements FiscalService by posting JSON to a fiscal service on localhost, with the port taken
 * from preferences. Each operation builds a payload and posts it once without retry. An anonymous
 * ApiCallback turns the reply's numeric status into a Success, Retry or Failure result through
 * toResult, and then notifies the caller's listener. SharedPreferences is the shared state: it
 * supplies the port, the register type and the cashier name, and it stores the fiscal memory
 * number from checkConnection, which later return receipts send back. Opening a shift first asks
 * for the day state, closes a day that is still open, then opens a new one.
 */
package fiscal.newcas;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import analytics.Analytics;

import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.Callbacks.ResultListener;
import com.mellelor.pos.lib.Callbacks.SaleListener;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.VolleyApiClient;

import app.dialog.InputDialog;

import kotlin.ranges.IntRange;

import app.model.CashAccount;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Payment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui.main.ShiftDetailFragment2.MessageCallback;
import app.ui.main.ShiftFragment.ShiftActionCallback;

import w0.ErrorReporter;
import w0.NumberUtils;

public final class NewCasFiscal implements FiscalService {
    
    /**
     * The Companion constructor is private, so this field is its only instance; the class declares
     * no members.
     */
    public static final Companion Companion = new Companion();
    
    /**
     * Serves both as the log tag and as the request tag passed to every postRequestNoRetry call.
     */
    private static final String TAG = "NewCasUtils";
    
    private final String providerName;
    private final boolean enabled;
    
    public NewCasFiscal() {
        this.providerName = "NewCas";
        this.enabled = true;
    }
    
    /**
     * Builds the title, hint and message from string resources and shows an InputDialog; whatever
     * the user enters goes to onInputListener.
     */
    public final void showFiscalNumberDialog(Context context, InputDialog.InputListener onInputListener) {
        String title = context.getString(R.string.title_was_receipt_printed);
        
        String hint = context.getString(R.string.hint_fiscal_number);
        
        String message = context.getString(R.string.message_please_enter_fiscal_number);
        
        (new InputDialog(context, title, hint, message, onInputListener)).show();
    }
    
    @Override
    public String getProviderName() {
        return providerName;
    }
    
    @Override
    public void printReceipt(SaleListener listener, Document doc, String sourceFdNumber, List orders) {
        // A null source number becomes empty, which buildDocJson reads as a plain sale; a
        // non-empty one makes the request a return and the orders list is read as Payment objects.
        if (sourceFdNumber == null) {
            sourceFdNumber = "";
        }
        
        // The same endpoint as printSale opens and closes the receipt in one request;
        // saveDocListener reports the outcome.
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/bills/openAndCloseRec/", buildDocJson(doc, sourceFdNumber, orders), saveDocListener(listener));
    }
    
    @Override
    public void openShift(ShiftCallback callback) {
        Log.d(TAG, "openShift: ");
        // The empty body only asks for the day state; getCheckShiftListener then decides whether
        // to close and reopen, and any error or non-zero status falls through to openDay.
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/shifts/getDayState/", new JSONObject(), getCheckShiftListener(callback));
    }
    
    @Override
    public void closeShift(ShiftActionCallback callback) {
        // Sends the cashier name from preferences; getCheckShiftListener also calls this to close
        // a day it found open.
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/shifts/closeDay/", cashierPayload(), closeShiftListener(callback));
    }
    
    @Override
    public void printLastDocument() {
        // The result is only logged and nobody is notified; saveDocListener calls this when a sale
        // answer has a retry status.
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/commons/printLastDocument/", new JSONObject(), new VolleyApiClient.ApiCallback() {
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse printLastDocument: " + error);
            }
            
            public void onResponse(JSONObject response) {
                Log.d(TAG, "onResponse printLastDocument: " + response);
            }
        });
    }
    
    @Override
    public void printXReport(MessageCallback callback) {
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/shifts/printXReport/", new JSONObject(), new VolleyApiClient.ApiCallback() {
            
            public void onErrorResponse(VolleyError error) {
                MessageCallback messageCallback = callback;
                String message;
                // The empty statement keeps the VolleyError's own message; "UNKNOWN_ERROR" is used
                // only when the error or its message is null.
                if (error != null && (message = error.getMessage()) != null) {
                    ;
                } else {
                    message = "UNKNOWN_ERROR";
                }
                messageCallback.onMessage(message);
            }
            
            public void onResponse(JSONObject response) {
                Log.d(TAG, "onResponse printXReport: " + response);
                CasResult casResult = NewCasFiscal.this.toResult(response);
                if (casResult instanceof CasResult.Failure) {
                    callback.onMessage(((CasResult.Failure) casResult).getErrorMessage());
                } else if (casResult instanceof CasResult.Retry) {
                    NewCasFiscal.this.printXReport(callback);
                } else {
                    Log.d(TAG, "printXReport: successfully printed");
                }
            }
        });
    }
    
    @Override
    public void printSale(SaleListener listener, Document doc) {
        // The analytics event is logged before the request is sent, so it is recorded even if
        // printing fails.
        Analytics.logEvent("PAPP_NewCasSale", "docNum", doc.getNumber(), "docId", doc.getId());
        // The empty source number and empty list make buildDocJson produce a sale whose payments
        // come from doc.getPayments().
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/bills/openAndCloseRec/", buildDocJson(doc, "", Collections.emptyList()), saveDocListener(listener));
    }
    
    @Override
    public void checkConnection(ResultListener listener) {
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/commons/getRegistrationStatus/", new JSONObject(), new VolleyApiClient.ApiCallback() {
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse checkConnection: " + error);
                ResultListener resultListener = listener;
                // The listener may be null, so each branch checks it before reporting.
                if (resultListener != null) {
                    resultListener.onResult(false);
                }
            }
            
            public void onResponse(JSONObject response) {
                Log.d(TAG, "onResponse checkConnection: " + response);
                // The connection counts as up only when toResult gives Success, meaning status 0;
                // a null body or any other status reports false.
                if (response != null && (NewCasFiscal.this.toResult(response) instanceof CasResult.Success)) {
                    ResultListener resultListener = listener;
                    if (resultListener != null) {
                        resultListener.onResult(true);
                    }
                    
                    // Stores the reply's fmNumber under "new_cas_fm_number_key", where
                    // buildDocJson reads it as sourceFMNumber for return receipts; this runs after
                    // the listener has already been told true.
                    NewCasFiscal.this.saveFmNumberFrom(response);
                    Analytics.logEvent("PAPP_NewCasConnect");
                } else {
                    ResultListener listener2 = listener;
                    if (listener2 != null) {
                        listener2.onResult(false);
                    }
                }
            }
        });
    }
    
    /**
     * Posts the cashier payload to openDay; only a reply that maps to Success reaches onSuccess.
     */
    private final void openDayOnServer(ShiftCallback callback) {
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/shifts/openDay/", cashierPayload(), new VolleyApiClient.ApiCallback() {
            public void onErrorResponse(VolleyError error) {
                ShiftCallback shiftCallback = callback;
                if (shiftCallback != null) {
                    // Network errors are reported as the ErrorReporter title and details joined
                    // with no separator.
                    shiftCallback.onError(ErrorReporter.getTitle(error) + ErrorReporter.getDetails(error));
                }
            }
            
            public void onResponse(JSONObject response) {
                Log.d(TAG, "openKkmShift response: " + response);
                CasResult casResult;
                if (response != null) {
                    casResult = NewCasFiscal.this.toResult(response);
                } else {
                    casResult = null;
                }
                
                if (casResult instanceof CasResult.Success) {
                    ShiftCallback shiftCallback = callback;
                    if (shiftCallback != null) {
                        shiftCallback.onSuccess();
                    }
                } else {
                    ShiftCallback callback2 = callback;
                    if (callback2 != null) {
                        String error;
                        if (response != null) {
                            // optString returns an empty string when errorMessage is absent, so
                            // the "UNKNOWN_ERROR" fallback below applies only when the response
                            // itself is null.
                            error = response.optString("errorMessage");
                        } else {
                            error = null;
                        }
                        
                        if (error == null) {
                            error = "UNKNOWN_ERROR";
                        }
                        
                        callback2.onError(error);
                    }
                }
            }
        });
    }
    
    /**
     * Fire-and-forget reprint used by closeShiftListener when closeDay answers with a retry
     * status; both outcomes are only logged.
     */
    private final void reprintLastZReport() {
        VolleyApiClient.postRequestNoRetry(TAG, baseUrl() + "/fiscal/commons/printLastZReport/", new JSONObject(), new VolleyApiClient.ApiCallback() {
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: " + error);
            }
            
            public void onResponse(JSONObject response) {
                Log.d(TAG, "onResponse: " + response);
            }
        });
    }
    
    private final void saveFmNumberFrom(JSONObject response) {
        // optString yields an empty string when fmNumber is missing, and a null response stores
        // null.
        String fmNumber = response != null ? response.optString("fmNumber") : null;
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                SharedPreferences.Editor updated = editor.putString("new_cas_fm_number_key", fmNumber);
                if (updated != null) {
                    updated.apply();
                }
            }
        }
    }
    
    /**
     * Produces {"cashierName": value of pref_name}, using an empty name when preferences or the
     * stored value are missing; the checked JSON exception is rethrown unchecked.
     */
    private final JSONObject cashierPayload() {
        try {
            JSONObject payload = new JSONObject();
            SharedPreferences prefs = LibApp.getPreferences();
            String cashierName = "";
            if (prefs != null) {
                String stored = prefs.getString("pref_name", "");
                if (stored != null) {
                    cashierName = stored;
                }
            }
            payload.put("cashierName", cashierName);
            return payload;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Decides how openShift proceeds. A network error or a non-Success reply goes straight to
     * openDay. Success with dayState 1 closes the day and then opens a new one, and dayState 0
     * just opens one. A missing or other dayState reports "UNKNOWN_ERROR". For example,
     * {"status":0,"dayState":1} triggers closeDay followed by openDay.
     */
    private final VolleyApiClient.ApiCallback getCheckShiftListener(ShiftCallback callback) {
        return new VolleyApiClient.ApiCallback() {
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse getCheckShiftJSONListener: " + (error != null ? error.getMessage() : null));
                NewCasFiscal.this.openDayOnServer(callback);
            }
            
            public void onResponse(JSONObject response) {
                Log.d(TAG, "getCheckShiftJSONListener onResponse: " + response);
                CasResult casResult;
                if (response != null) {
                    casResult = NewCasFiscal.this.toResult(response);
                } else {
                    casResult = null;
                }
                
                if (casResult instanceof CasResult.Success) {
                    // Returns null when dayState is absent; a value getInt cannot read as an int
                    // throws through sneakyThrow.
                    Integer dayState = NewCasFiscal.this.optInteger(response, "dayState");
                    
                    // A day that is still open is closed first, then a new one is opened
                    if (dayState != null && dayState == DayState.Opened.ordinal()) {
                        Log.d(TAG, "onResponse getCheckShiftJSONListener: shift opened");
                        NewCasFiscal.this.closeShift(new ShiftActionCallback() {
                            public void onSuccess() {
                                NewCasFiscal.this.openDayOnServer(callback);
                            }
                            
                            // A failed close still goes on to open a day, so the caller learns
                            // only the result of openDay.
                            public void onError(String message) {
                                NewCasFiscal.this.openDayOnServer(callback);
                            }
                        });
                    } else if (dayState != null && dayState == DayState.Closed.ordinal()) {
                        Log.d(TAG, "onResponse getCheckShiftJSONListener: shift closed");
                        NewCasFiscal.this.openDayOnServer(callback);
                    } else if (callback != null) {
                        // Without a callback an unrecognised dayState is dropped silently.
                        callback.onError("UNKNOWN_ERROR");
                    }
                } else {
                    NewCasFiscal.this.openDayOnServer(callback);
                }
            }
        };
    }
    
    /**
     * Maps the closeDay reply onto the callback. Success calls onSuccess and Failure calls onError
     * with the server's message. Retry reprints the last Z report and still reports success. A
     * null response reports "UNKNOWN_ERROR".
     */
    private final VolleyApiClient.ApiCallback closeShiftListener(ShiftActionCallback callback) {
        return new VolleyApiClient.ApiCallback() {
            public void onErrorResponse(VolleyError error) {
                ShiftActionCallback actionCallback = callback;
                if (actionCallback != null) {
                    // Unlike openDayOnServer, the title and details are joined with a space.
                    actionCallback.onError(ErrorReporter.getTitle(error) + " " + ErrorReporter.getDetails(error));
                }
                
                Log.d(TAG, "closeShift onErrorResponse: " + error);
            }
            
            public void onResponse(JSONObject response) {
                Log.d(TAG, "closeShift response: " + response);
                CasResult casResult;
                if (response != null) {
                    casResult = NewCasFiscal.this.toResult(response);
                } else {
                    casResult = null;
                }
                if (casResult instanceof CasResult.Success) {
                    ShiftActionCallback actionCallback = callback;
                    if (actionCallback != null) {
                        actionCallback.onSuccess();
                        return;
                    }
                } else if (casResult instanceof CasResult.Failure) {
                    ShiftActionCallback callback2 = callback;
                    if (callback2 != null) {
                        callback2.onError(((CasResult.Failure) casResult).getErrorMessage());
                        return;
                    }
                } else if (casResult instanceof CasResult.Retry) {
                    // A retry status is treated as the day already being closed: the last Z report
                    // is reprinted and the caller gets onSuccess.
                    NewCasFiscal.this.reprintLastZReport();
                    ShiftActionCallback callback3 = callback;
                    if (callback3 != null) {
                        callback3.onSuccess();
                    }
                } else if(casResult == null){
                    ShiftActionCallback callback4 = callback;
                    if (callback4 != null) {
                        callback4.onError("UNKNOWN_ERROR");
                    }
                }
            }
        };
    }
    
    /**
     * Builds the receipt payload. recType comes from SaleKind, with 1 for a sale and 2 for a
     * return. It then adds one goods entry per document item, a single discount entry and the
     * payItems. For example, sourceFdNumber "57" gives recType 2, sourceFMNumber from preferences
     * and sourceFDNumber "57", with payItems built from the payments list. An empty string gives
     * recType 1, with payItems built from doc.getPayments().
     */
    private final JSONObject buildDocJson(Document doc, String sourceFdNumber, List payments) {
        try {
            // sourceFdNumber must not be null because length() is called on it; printReceipt and
            // printSale both pass a non-null string.
            boolean isReturn = sourceFdNumber.length() > 0;
            SaleKind saleKind = isReturn ? SaleKind.ReturnSale : SaleKind.Sale;
            JSONObject payload = new JSONObject();
            payload.put("recType", saleKind.getValue());
            if (saleKind == SaleKind.ReturnSale) {
                SharedPreferences prefs = LibApp.getPreferences();
                payload.put("sourceFMNumber",
                        prefs != null ? prefs.getString("new_cas_fm_number_key", "") : null);
                payload.put("sourceFDNumber", sourceFdNumber);
            }
            
            JSONArray goods = new JSONArray();
            Iterator it = doc.getItems().iterator();
            while (it.hasNext()) {
                DocumentItem item = (DocumentItem) it.next();
                JSONObject good = new JSONObject();
                good.put("count", item.getQuantity());
                good.put("price", item.getPrice());
                good.put("itemName", item.getProduct().getName());
                good.put("article", item.getProduct().getArticle());
                good.put("total", item.getTotal());
                // The marking code is sent only for products that require marking; other items
                // send an empty string.
                good.put("mark", item.getProduct().isMarkingRequired() ? item.getMarkingCode() : "");
                good.put("unit", item.getProduct().getUnit());
                goods.put(good);
            }
            
            payload.put("goods", (Object) goods);
            
            // The discounts array holds exactly one entry with the document-level discount, even
            // when that amount is zero.
            JSONArray discounts = new JSONArray();
            JSONObject discountJsonObject = new JSONObject();
            discountJsonObject.put("amount", doc.getDiscount());
            discounts.put(discountJsonObject);
            payload.put("discounts", discounts);
            
            if (isReturn) {
                // On a return, each element of the list is cast to Payment, and an element of
                // another type throws ClassCastException. payType is the PayType ordinal, CASH 0
                // or CARD 1, and total is the payment's sum.
                JSONArray payItems = new JSONArray();
                Iterator iterator = payments.iterator();
                while (iterator.hasNext()) {
                    Payment next = (Payment) iterator.next();
                    JSONObject paymentJson = new JSONObject();
                    paymentJson.put("payType", (next.isCash() ? PayType.CASH : PayType.CARD).ordinal());
                    paymentJson.put("total", next.getSum());
                    payItems.put(paymentJson);
                }
                payload.put("payItems", payItems);
            } else {
                // On a sale, each DocumentPayment is sent with its type mapped by mapPayType, paid
                // false and the account name as title, or an empty title. The total is rounded to
                // two decimals by NumberUtils.round. A null entry is sent as cash with a total of
                // 0.0.
                JSONArray payItems = new JSONArray();
                Iterator iterator = doc.getPayments().iterator();
                while (iterator.hasNext()) {
                    DocumentPayment payItem = (DocumentPayment) iterator.next();
                    JSONObject paymentJson = new JSONObject();
                    paymentJson.put("payType", payItem != null ? mapPayType(payItem.getType()) : PayType.CASH.ordinal());
                    paymentJson.put("paid", false);
                    CashAccount account;
                    String title;
                    if (payItem != null && (account = payItem.getAccount()) != null) {
                        title = account.getName();
                    } else {
                        title = null;
                    }
                    paymentJson.put("title", title != null ? title : "");
                    paymentJson.put("total", NumberUtils.round(payItem != null ? payItem.getAmount() : 0.0, 2));
                    payItems.put(paymentJson);
                }
                payload.put("payItems", payItems);
            }
            Log.d(TAG, "getDocJSON: " + payload);
            return payload;
        } catch (Throwable thrown) {
            // JSONException from put is checked, so it is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }
    
    private final String parseFdNumber(JSONObject jsonObject) {
        // optInt falls back to 0 when fdNumber is missing, so {"fdNumber":123} gives "123", {}
        // gives "0", and a null object gives the string "null".
        return String.valueOf(jsonObject != null ? Integer.valueOf(jsonObject.optInt("fdNumber", 0)) : null);
    }
    
    /**
     * Distinguishes a missing key, which returns null, from a present one, unlike optInt, which
     * would return 0 in both cases.
     */
    private final Integer optInteger(JSONObject json, String key) {
        try {
            return json.has(key) ? Integer.valueOf(json.getInt(key)) : null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Shared by printReceipt and printSale. A network error is passed to onError, but a null error
     * is only logged. Replies are handled by handleSaveDocResponse.
     */
    private final VolleyApiClient.ApiCallback saveDocListener(SaleListener listener) {
        return new VolleyApiClient.ApiCallback() {
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "-[=: " + error);
                if (error == null)
                    return;
                
                SaleListener saleListener = listener;
                if (saleListener != null) {
                    saleListener.onError(error);
                }
            }
            
            public void onResponse(JSONObject response) {
                handleSaveDocResponse(response);
            }
            
            protected void handleSaveDocResponse(JSONObject response) {
                Log.d(TAG, "getOnSaveDocListener onResponse: " + response);
                CasResult casResult;
                if (response == null) {
                    SaleListener saleListener = listener;
                    if (saleListener != null) {
                        // A null body is reported as "UNKNOWN_ERROR" before toResult is called.
                        saleListener.onError("UNKNOWN_ERROR");
                    }
                    return;
                } else {
                    casResult = NewCasFiscal.this.toResult(response);
                }
                
                if (casResult instanceof CasResult.Failure) {
                    SaleListener saleListener = listener;
                    if (saleListener != null) {
                        // The Failure object itself is handed to onError, so its message and
                        // status code are both available to the listener.
                        saleListener.onError(casResult);
                    }
                } else if (casResult instanceof CasResult.Retry) {
                    // A retry status reprints the last document and is still reported as success,
                    // with the fdNumber taken from this reply.
                    NewCasFiscal.this.printLastDocument();
                    SaleListener saleListener = listener;
                    if (saleListener != null) {
                        saleListener.onSuccess(NewCasFiscal.this.parseFdNumber(response));
                    }
                } else if (casResult instanceof CasResult.Success) {
                    SaleListener saleListener = listener;
                    if (saleListener != null) {
                        saleListener.onSuccess(NewCasFiscal.this.parseFdNumber(response));
                    }
                }
            }
        };
    }
    
    /**
     * Converts the document's payment type to the service's PayType ordinal: 1 becomes 0 (CASH), 2
     * becomes 1 (CARD), and any other value becomes 0.
     */
    private final int mapPayType(int payType) {
        switch (payType) {
            case 1:
                return PayType.CASH.ordinal();
            case 2:
                return PayType.CARD.ordinal();
            default:
                return PayType.CASH.ordinal();
        }
    }
    
    // status 0 is success, 9..10 is retried, anything else is a failure
    private final CasResult toResult(JSONObject jsonObject) {
        CasResult result;
        // optInt yields 0 when status is absent or not numeric, so such a reply maps to Success.
        Integer status = jsonObject != null ? jsonObject.optInt("status") : null;
        if (status != null && status == 0) {
            result = CasResult.Success.instance;
        } else {
            // IntRange includes both ends, so only statuses 9 and 10 count as a retry.
            IntRange r = new IntRange(9, 10);
            if ((status != null ? r.contains(status) : false)) {
                result = CasResult.Retry.instance;
            } else {
                String errorMessage = jsonObject != null ? jsonObject.optString("errorMessage") : null;
                // The code is the status as text, and "-1" is used only when the object is null.
                // For example, {"status":3,"errorMessage":"X"} becomes Failure("X","3"), and a
                // missing errorMessage gives an empty message.
                result = new CasResult.Failure(errorMessage == null ? "UNKNOWN_ERROR" : errorMessage, String.valueOf(status != null ? status : -1));
            }
        }
        
        return result;
    }
    
    // The cloud register listens on 4445, the other kind on 4447, unless "new_cas_port_key" sets the port
    private final String serverPort() {
        SharedPreferences prefs = LibApp.getPreferences();
        // The register type is stored as an ordinal index into RegisterKind.values(), so it must
        // stay within range or the lookup below throws. Without preferences the index is 0.
        int registerType = prefs != null ? prefs.getInt("kkt_new_cas_register_type",
                NewCasKgViewModel.RegisterKind.Cloud.ordinal()) : 0;
        String port = NewCasKgViewModel.RegisterKind.values()[registerType] == NewCasKgViewModel.RegisterKind.Cloud ? "4445" : "4447";
        // A stored port string replaces the one derived from the register type.
        return prefs != null ? prefs.getString("new_cas_port_key", port) : port;
    }
    
    private final String baseUrl() {
        // Requests go over plain HTTP to the device's own localhost.
        return "http://localhost:" + serverPort();
    }
    
    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the declared
        // RuntimeException return only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
    
    /**
     * getValue() is sent as recType; buildDocJson only ever chooses Sale or ReturnSale.
     */
    private enum SaleKind {
        Sale(1), ReturnSale(2), Purchase(3), ReturnPurchase(4);
        
        private final int value;
        
        SaleKind(int value) {
            this.value = value;
        }
        
        public final int getValue() {
            return value;
        }
    }
    
    /**
     * The ordinals, CASH 0 and CARD 1, are the values sent as payType, so reordering the constants
     * changes what the service receives.
     */
    private enum PayType {
        CASH, CARD;
    }
    
    /**
     * The three outcomes toResult can produce from a reply's status; callers tell them apart with
     * instanceof.
     */
    public interface CasResult {
        
        final class Failure implements CasResult {
            /**
             * Holds the reply's status as a string, or "-1" when there was no JSON object.
             */
            private final String code;
            private final String errorMessage;
            
            public Failure(String errorMessage, String code) {
                this.errorMessage = errorMessage;
                this.code = code;
            }
            
            public final String getCode() {
                return this.code;
            }
            
            public final String getErrorMessage() {
                return this.errorMessage;
            }
        }
        
        final class Retry implements CasResult {
            /**
             * Success and Retry carry no data, so each has a single shared instance and a private
             * constructor.
             */
            public static final Retry instance = new Retry();
            
            private Retry() {
            }
        }
        
        final class Success implements CasResult {
            public static final Success instance = new Success();
            
            private Success() {
            }
        }
    }
    
    /**
     * Declares no members beyond its private constructor.
     */
    public static final class Companion {
        
        private Companion() {
        }
        
    }
}

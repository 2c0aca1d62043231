/*
 * Runs one background operation behind a progress dialog that the user cannot cancel, then reports
 * the outcome to the host through sendDialogAction. onActivityCreated picks the operation from
 * getDialogId(): logging in, creating or updating a client, posting a payment or a document,
 * loading stores, a register's account or printers, checking a marking code or a customer code,
 * emailing a document link, preloading caches, or waiting one second. Most operations send JSON
 * through VolleyApiClient, parse the reply, update CacheManager and Analytics, then dismiss the
 * dialog and send an action id with a Bundle of results. Several operations fall back to cached
 * data when the network call fails. CacheManager is initialised in onCreate, which runs before
 * onActivityCreated dispatches any operation.
 */
package app.dialog;

import com.mellelor.pos.R;
import app.model.Account;
import app.model.CashAccount;
import app.model.Client;
import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.ItemLink;
import app.model.OrderItem;
import app.model.Payment;
import app.model.Printer;
import app.model.Product;
import app.model.Shift;
import app.model.Store;

import types.ContragentKind;
import types.DocumentSource;
import types.DocumentType;
import types.EntryType;
import types.ItemKind;
import types.TypeCode;

import k0.Logger2;

import analytics.Analytics;

import w0.AppSettings;
import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import w0.NumberUtils;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.PosRequests;
import com.mellelor.pos.lib.VolleyApiClient;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results leave this fragment only through sendDialogAction(action id, Bundle). Most paths dismiss
 * the dialog in the same step, so by the time an action arrives the host should not expect the
 * dialog to still be showing.
 */
public class ProcessDialog extends DialogFragmentBase {

    /**
     * Passed as the tag argument to the VolleyApiClient and PosRequests calls below.
     */
    private static final String TAG = "l0.E";
    /**
     * Title view from dialog_progress. It is set in onViewCreated and rewritten by the preload
     * task's progress callback, which checks it for null first.
     */
    private TextView titleView;

    public ProcessDialog() {
    }

    /**
     * The dialog is made non-cancelable, so back press or an outside touch cannot close it while a
     * request is running; it closes through the dismiss calls in the operation paths. Null args
     * leave the arguments unset, and onActivityCreated then works on an empty Bundle.
     */
    public static ProcessDialog newInstance(Bundle args) {
        ProcessDialog fragment = new ProcessDialog();
        fragment.setCancelable(false);
        if (args != null) fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks AppSettings for the printer list and reports it under arg_printer_list with action
     * 2131362207 once onPrintersLoaded fires. Per-printer onPrinterAdded callbacks are ignored.
     */
    private void loadPrinters() {
        AppSettings.loadPrinters(new AppSettings.PrinterListCallback() {
            @Override
            public void onPrinterAdded(Printer item) {
            }

            @Override
            public void onPrintersLoaded(ArrayList items) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("arg_printer_list", items);
                // dismissAllowingStateLoss is used throughout because callbacks can arrive after
                // the host activity has saved its state, where plain dismiss() would throw
                // IllegalStateException.
                dismissAllowingStateLoss();
                sendDialogAction(2131362207, bundle);
            }
        });
    }

    /**
     * Builds a send intent whose body is a link to the document's PDF and lets the user pick a
     * mail app. A null document, or one with an empty id, shows a toast and reports 2131362201
     * instead. Action 2131362207 is sent as soon as the chooser is launched, not when any mail is
     * actually sent.
     */
    public void emailDocument(Document doc, String email) {
        if (doc == null || TextUtils.isEmpty(doc.getId())) {
            Logger2.logWarning("doc == null || TextUtils.isEmpty(doc.getId())");
            try {
                // Any exception from showing the toast is printed and ignored, so the dismiss and
                // the action below still run.
                LibHelper.showToast(getContext(), R.string.dl_msg_document_not_found, Toast.LENGTH_SHORT);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, new Bundle());
            return;
        }

        // LONG date style with SHORT time style, in the device locale.
        Format receiptDateFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        Resources res = LibApp.getAppResources();
        // getTimestamp() is in seconds and DateFormat formats a Number as milliseconds, so it is
        // multiplied by 1000; for example 1,000,000 becomes 1,000,000,000 ms.
        final String date = res.getString(R.string.text_recipe_date) + ": " + receiptDateFormatter.format(doc.getTimestamp() * 1000L);
        // The subject is the prefix, the number, then the labelled date in parentheses; prefix "R"
        // and number 15 give "R 15 (<label>: <date>)".
        final String subject = doc.getPrefix() + " " + doc.getNumber() + " (" + date + ")";
        // The link combines the document id with the client from LibHelper, passed as the company
        // query parameter.
        final String attachedReceiptUrl = VolleyApiClient.docServerUrl + "/print/check/" + doc.getId() + ".pdf?company=" + LibHelper.getClient();

        if (!TextUtils.isEmpty(attachedReceiptUrl)) {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, attachedReceiptUrl);
            // createChooser makes the user pick an app each time instead of silently using a
            // remembered default.
            startActivity(Intent.createChooser(emailIntent, res.getString(R.string.app_send_email)));
        }
        dismissAllowingStateLoss();
        sendDialogAction(2131362207, new Bundle());
    }

    /**
     * Creates the client on the server, then reloads it.
     */
    private void saveClient(final Client contragent) {
        // A missing client, or one whose toJson() returns null, reports 2131362201 with the
        // original arguments, so the host gets back what it sent.
        if (contragent == null) {
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, getArguments());
            return;
        }
        // The client is marked unsynced before serialising. It becomes synced only if the server's
        // reply carries a non-empty _id.
        contragent.setSynced(false);
        JSONObject json = contragent.toJson();
        if (json == null) {
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, getArguments());
            return;
        }

        VolleyApiClient.createClient(TAG, json, UUID.randomUUID().toString(), new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // A null reply or status false is passed to ErrorReporter and answered with
                // 2131362201. Network errors take the onErrorResponse path further down, which
                // behaves differently.
                if (response == null || !response.optBoolean("status", false)) {
                    ErrorReporter.report(response);
                    dismissAllowingStateLoss();
                    sendDialogAction(2131362201, getArguments());
                    return;
                }

                JSONObject data = response.optJSONObject("data");
                // An absent data object or an empty _id leaves the local id unchanged, and the
                // client stays unsynced.
                final String createdId = data != null ? data.optString("_id", "") : "";
                if (!TextUtils.isEmpty(createdId)) {
                    contragent.setId(createdId);
                    contragent.setSynced(true);
                    Analytics.logEvent("papp_client_created", "name", contragent.getName());
                }

                // The client is re-read by id so the host receives the server's copy. If the read
                // fails, or the reply cannot be parsed into a Client, the local object already
                // placed in the bundle is sent instead; either way the action is 2131362207.
                VolleyApiClient.getClient(TAG, contragent.getId(), new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("arg_object", contragent);

                        if (response != null && response.optBoolean("status", false)) {
                            JSONObject item = response.optJSONObject("data");
                            if (item != null) {
                                Client client = Client.fromJson(item);
                                if (client != null) {
                                    bundle.putSerializable("arg_object", client);
                                }
                            }
                        }
                        dismissAllowingStateLoss();
                        sendDialogAction(2131362207, bundle);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.logError(error);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("arg_object", contragent);
                        dismissAllowingStateLoss();
                        sendDialogAction(2131362207, bundle);
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error on the create call still reports 2131362207, carrying the local
                // client, which is still marked unsynced.
                Logger2.logError(error);
                Bundle bundle = new Bundle();
                bundle.putSerializable("arg_object", contragent);
                dismissAllowingStateLoss();
                sendDialogAction(2131362207, bundle);
            }
        });
    }

    /**
     * Updates the client on the server, then reloads it.
     */
    private void updateClient(final Client contragent) {
        if (contragent == null) {
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, getArguments());
            return;
        }

        // Same flow as saveClient, but it goes through updateClient with the client's existing id.
        // The client is marked synced again only when the reply carries an _id.
        contragent.setSynced(false);
        JSONObject json = contragent.toJson();
        if (json == null) {
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, getArguments());
            return;
        }

        // On a status-false reply the host gets 2131362201 with the original arguments. A network
        // error gives 2131362207 with the local, unsynced client.
        VolleyApiClient.updateClient(TAG, contragent.getId(), json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response == null || !response.optBoolean("status", false)) {
                    ErrorReporter.report(response);
                    dismissAllowingStateLoss();
                    sendDialogAction(2131362201, getArguments());
                    return;
                }

                JSONObject data = response.optJSONObject("data");
                String id = data != null ? data.optString("_id", "") : "";
                if (!TextUtils.isEmpty(id)) {
                    contragent.setId(id);
                    contragent.setSynced(true);
                    Analytics.logEvent("papp_client_updated", "name", contragent.getName());
                }

                // The reload replaces the bundled object only when the reply parses into a Client;
                // otherwise the local copy goes back.
                VolleyApiClient.getClient(TAG, contragent.getId(), new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("arg_object", contragent);

                        if (response != null && response.optBoolean("status", false)) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null) {
                                Client client = Client.fromJson(data);
                                if (client != null) {
                                    bundle.putSerializable("arg_object", client);
                                }
                            }
                        }
                        dismissAllowingStateLoss();
                        sendDialogAction(2131362207, bundle);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.logError(error);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("arg_object", contragent);
                        dismissAllowingStateLoss();
                        sendDialogAction(2131362207, bundle);
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);
                Bundle bundle = new Bundle();
                bundle.putSerializable("arg_object", contragent);
                dismissAllowingStateLoss();
                sendDialogAction(2131362207, bundle);
            }
        });
    }

    /**
     * Posts a cash payment. A MOVE entry becomes two entries posted together through
     * postMoneyOperation; any other entry type becomes a single order through createOrder. On a
     * network failure the payload is stored with CacheManager.addNoSendOrder and the host still
     * gets 2131362207. A server rejection gives 2131362201, except that MOVE error codes 508 and
     * 409 are answered with 2131362207.
     */
    @SuppressWarnings("unchecked")
    private void saveTransaction(final Payment tx) {
        // A null payment reports 2131362201 with the original arguments.
        if (tx == null) {
            sendDialogAction(2131362201, getArguments());
            dismissAllowingStateLoss();
            return;
        }
        final Client2 from = tx.getFrom();
        // getTo() supplies the store of the single order and of the credit entry, and the
        // contragent of the debit entry.
        final Client2 store = tx.getTo();
        final DocumentSource source = tx.getSource();
        final String count = tx.getBase();
        final long date = tx.getDate();
        final boolean status = tx.isStatus();
        final String comment = tx.getComment();
        final double sum = tx.getSum();
        final String shift = tx.getShiftId();
        final String register = tx.getRegisterId();

        switch (tx.getTypeCode().getEntryType()) {
            case MOVE:
                // a move is posted as a credit entry and a matching debit entry
                try {
                    // The credit entry names from as its contragent and to as its store. The debit
                    // entry swaps them, so both sides carry the same sum, date, base, status and
                    // comment.
                    JSONArray arr = new JSONArray();
                    JSONObject jCredit = new JSONObject();
                    JSONObject jCreditContragent = new JSONObject();
                    jCreditContragent.put("_id", from.getId());
                    jCreditContragent.put("name", from.getName());
                    jCreditContragent.put("type", from.getKind().getCode());
                    jCredit.put("contragent", jCreditContragent);
                    jCredit.put("store", store.getId());
                    jCredit.put("type", new TypeCode(EntryType.CREDIT).getCode());
                    jCredit.put("source", source.getCode());
                    jCredit.put("base", count);
                    jCredit.put("date", date);
                    jCredit.put("status", status);
                    jCredit.put("comment", comment);
                    jCredit.put("sum", sum);
                    // Only the credit entry carries _register, _shift and the payment's own uuid.
                    jCredit.put("_register", register);
                    jCredit.put("_shift", shift);
                    jCredit.put("cash", true);
                    jCredit.put("uuid", tx.getUuid());
                    arr.put(jCredit);
                    JSONObject jDebit = new JSONObject();
                    JSONObject jDebitContragent = new JSONObject();
                    jDebitContragent.put("_id", store.getId());
                    jDebitContragent.put("name", store.getName());
                    jDebitContragent.put("type", store.getKind().getCode());
                    jDebit.put("contragent", jDebitContragent);
                    jDebit.put("store", from.getId());
                    jDebit.put("type", new TypeCode(EntryType.DEBIT).getCode());
                    jDebit.put("source", source.getCode());
                    jDebit.put("base", count);
                    jDebit.put("date", date);
                    jDebit.put("status", status);
                    jDebit.put("comment", comment);
                    jDebit.put("sum", sum);
                    jDebit.put("cash", true);
                    // The debit entry gets a freshly generated uuid, distinct from the payment's.
                    jDebit.put("uuid", UUID.randomUUID().toString());
                    arr.put(jDebit);

                    // The array text is kept in a final local so the callback can store exactly
                    // this payload if the request fails.
                    final String jStr = arr.toString();
                    VolleyApiClient.postMoneyOperation(TAG, jStr, new VolleyApiClient.ApiCallback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response == null || !response.optBoolean("status", false)) {
                                String code = response != null ? response.optString("error", "") : "";
                                // Codes 508 and 409 are answered with 2131362207 and no error
                                // report. Any other rejection, including a null reply, is reported
                                // and answered with 2131362201.
                                if (TextUtils.equals(code, "508") || TextUtils.equals(code, "409")) {
                                    dismissAllowingStateLoss();
                                    sendDialogAction(2131362207, getArguments());
                                } else {
                                    ErrorReporter.report(response);
                                    dismissAllowingStateLoss();
                                    sendDialogAction(2131362201, getArguments());
                                }
                                return;
                            }
                            Map<String, String> map = new HashMap<>();
                            map.put("type", tx.getTypeCode().getCode());
                            // The sum is added to the analytics parameters only when formatPrice
                            // returns a non-empty string.
                            String formattedSum = NumberUtils.formatPrice(tx.getSum());
                            if (!TextUtils.isEmpty(formattedSum)) {
                                map.put("sum", formattedSum);
                            }
                            Analytics.logEventWithParams("papp_order_created", map, null);
                            dismissAllowingStateLoss();
                            sendDialogAction(2131362207, getArguments());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger2.logError(error);
                            ErrorReporter.report(error);
                            // On a network error the two-entry payload goes to addNoSendOrder, and
                            // the host is told 2131362207, the same action as an accepted post.
                            CacheManager.addNoSendOrder(jStr);
                            dismissAllowingStateLoss();
                            sendDialogAction(2131362207, getArguments());
                        }
                    });
                } catch (JSONException e) {
                    // A JSONException from any put shows a toast and reports 2131362201; no
                    // request is made.
                    e.printStackTrace();
                    try {
                        LibHelper.showToast(getActivity(), R.string.error_parsing_json_object, Toast.LENGTH_SHORT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    dismissAllowingStateLoss();
                    sendDialogAction(2131362201, getArguments());
                }
                return;
            default:
                try {
                    JSONObject json = new JSONObject();
                    // The contragent object is added only when there is a from side whose kind is
                    // not NONE. Otherwise the order has no contragent at all.
                    if (from != null && from.getKind().getKindType() != ContragentKind.NONE) {
                        JSONObject contragent = new JSONObject();
                        contragent.put("_id", from.getId());
                        contragent.put("name", from.getName());
                        contragent.put("type", from.getKind().getCode());
                        json.put("contragent", contragent);
                    }
                    json.put("store", store.getId());
                    // Unlike the two move entries, which use fixed CREDIT and DEBIT codes, the
                    // order keeps the payment's own type code.
                    json.put("type", tx.getTypeCode().getCode());
                    json.put("source", source.getCode());
                    json.put("base", count);
                    json.put("date", date);
                    json.put("status", status);
                    json.put("comment", comment);
                    json.put("sum", sum);
                    json.put("_register", register);
                    json.put("_shift", shift);
                    json.put("cash", true);
                    json.put("uuid", tx.getUuid());

                    // The payment uuid appears both inside the JSON and as the separate uuid
                    // argument of the request.
                    VolleyApiClient.createOrder(TAG, json, tx.getUuid(), new VolleyApiClient.ApiCallback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // This callback dismisses first and then chooses the action.
                            dismissAllowingStateLoss();
                            if (response != null && response.optBoolean("status", false)) {
                                Map<String, String> map = new HashMap<>();
                                map.put("type", tx.getTypeCode().getCode());
                                String formattedSum = NumberUtils.formatPrice(tx.getSum());
                                if (!TextUtils.isEmpty(formattedSum)) {
                                    map.put("sum", formattedSum);
                                }
                                Analytics.logEventWithParams("papp_order_created", map, null);
                                sendDialogAction(2131362207, getArguments());
                            } else {
                                // No special handling of 508 or 409 here: any rejection is
                                // reported and answered with 2131362201.
                                ErrorReporter.report(response);
                                sendDialogAction(2131362201, getArguments());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger2.logError(error);
                            ErrorReporter.report(error);
                            // The callback captures json; its string form is stored through
                            // addNoSendOrder, just as the move path stores its array.
                            CacheManager.addNoSendOrder(json.toString());
                            dismissAllowingStateLoss();
                            sendDialogAction(2131362207, getArguments());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        LibHelper.showToast(getActivity(), R.string.error_parsing_json_object, Toast.LENGTH_SHORT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    dismissAllowingStateLoss();
                    sendDialogAction(2131362201, getArguments());
                }
        }
    }

    /**
     * Fetches the stores and reports them as an ArrayList under arg_object, always with
     * 2131362207. A status-true reply with a data array replaces the cached stores. A status-false
     * reply is reported and yields an empty list. A network error yields the cached stores
     * instead.
     */
    private void loadRegisters() {
        VolleyApiClient.getStores(TAG, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<Store> stores = new ArrayList<>();
                if (response != null) {
                    if (response.optBoolean("status", false)) {
                        JSONArray array = response.optJSONArray("data");
                        if (array != null) {
                            for (int i = 0, l = array.length(); i < l; i++) {
                                // Entries that fail to parse are skipped. The cache is written
                                // whenever the data array exists, even if the parsed list is
                                // empty.
                                Store store = Store.fromJson(array.optJSONObject(i));
                                if (store != null) {
                                    stores.add(store);
                                }
                            }
                            CacheManager.saveStores(stores);
                        }
                    } else {
                        ErrorReporter.report(response);
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("arg_object", stores);
                dismissAllowingStateLoss();
                sendDialogAction(2131362207, bundle);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);
                ErrorReporter.report(error);
                Bundle bundle = new Bundle();
                // A new ArrayList is built from the cached stores before it is put in the bundle.
                bundle.putSerializable("arg_object", new ArrayList<>(CacheManager.getStores()));
                dismissAllowingStateLoss();
                sendDialogAction(2131362207, bundle);
            }
        });
    }

    /**
     * Reads the register id from LibHelper, fetches that register, then searches all accounts for
     * the one whose id equals the register's account id. It reports the account and the register
     * under arg_account and arg_register with 2131362207. A missing register id, a failed or
     * mismatched register lookup, no matching account, or any error gives 2131362201 with an empty
     * Bundle.
     */
    private void loadAccount() {
        final String registerId = LibHelper.getRegisterId();
        if (TextUtils.isEmpty(registerId)) {
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, new Bundle());
            return;
        }
        VolleyApiClient.getRegisterById(TAG, registerId, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && response.optBoolean("status", false)) {
                    final OrderItem register = OrderItem.fromJson(response.optJSONObject("data"));
                    // The returned register is accepted only when its id equals the one requested.
                    if (register != null && TextUtils.equals(registerId, register.getId())) {
                        final String aid = register.getAccountId();
                        VolleyApiClient.getAccounts(TAG, new VolleyApiClient.ApiCallback() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (response != null && response.optBoolean("status", false)) {
                                    JSONArray accountList = response.optJSONArray("data");
                                    if (accountList != null) {
                                        // The first account whose id matches wins. Accounts that
                                        // fail to parse are skipped.
                                        for (int x = 0, len = accountList.length(); x < len; x++) {
                                            CashAccount account = Account.fromJson(accountList.optJSONObject(x));
                                            if (account != null && TextUtils.equals(aid, account.getId())) {
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable("arg_account", account);
                                                bundle.putSerializable("arg_register", register);
                                                dismissAllowingStateLoss();
                                                sendDialogAction(2131362207, bundle);
                                                return;
                                            }
                                        }
                                    }
                                    dismissAllowingStateLoss();
                                    sendDialogAction(2131362201, new Bundle());
                                } else {
                                    ErrorReporter.report(response);
                                    dismissAllowingStateLoss();
                                    sendDialogAction(2131362201, new Bundle());
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger2.logError(error);
                                ErrorReporter.report(error);
                                sendDialogAction(2131362201, new Bundle());
                                dismissAllowingStateLoss();
                            }
                        });
                        // Returning here leaves the finish to the accounts callback, so the
                        // failure lines below run only when the register was not accepted.
                        return;
                    }
                } else {
                    ErrorReporter.report(response);
                }
                dismissAllowingStateLoss();
                sendDialogAction(2131362201, new Bundle());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);
                ErrorReporter.report(error);
                sendDialogAction(2131362201, new Bundle());
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Finishes with 2131362207 after one second. The timer hands the answer to the main thread,
     * where the host handles it.
     */
    private void closeAfterDelay() {
        // A new Timer runs its task on its own background thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer thread after this single run.
                timer.cancel();
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                    dismissAllowingStateLoss();
                    sendDialogAction(2131362207, new Bundle());
                });
            }
        }, 1000);
    }

    /**
     * Sends one marking code to checkMarkingCodes and turns the first result into a pass or a
     * fail. A pass stores a request string under arg_true_sign_code_check_req and reports
     * 2131362207. A fail puts a title and a message into the arguments and reports 2131362204.
     * price is compared directly with the reply's mrp and smp, which are divided by 100 only for
     * display.
     */
    private void checkMarkingCode(String code, final int price, final String type) {
        if (TextUtils.isEmpty(code)) {
            // Results are written into the dialog's own arguments Bundle and sent back with it.
            Bundle bundle = getArguments();
            bundle.putString("arg_dialog_title", getString(R.string.error_marking_check));
            bundle.putString("arg_dialog_msg", getString(R.string.error_marking_code_not_entered));
            dismissAllowingStateLoss();
            sendDialogAction(2131362204, bundle);
            return;
        }

        // Without a token from LibHelper the check is skipped, and the code passes with 2131362207
        // and no request string.
        if (TextUtils.isEmpty(LibHelper.getTrueSingToken())) {
            dismissAllowingStateLoss();
            sendDialogAction(2131362207, getArguments());
            return;
        }

        final JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(code);
        try {
            // put with a literal key and a JSONArray value does not throw, so the exception is
            // ignored.
            json.put("codes", array);
        } catch (JSONException ignore) {
        }

        VolleyApiClient.checkMarkingCodes(TAG, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                boolean checkOK = false;
                String message = "";

                try {
                    final JSONArray items = response.getJSONArray("codes");
                    // Only the first result object is read. An empty codes array leaves checkOK
                    // false and the message empty.
                    if (items != null && items.length() > 0) {

                        final JSONObject json = items.optJSONObject(0);
                        // checkOK starts true. Each failing check below sets it false and
                        // overwrites message, so the last failing check decides the text; a code
                        // that is both sold and not found shows the not-found message.
                        checkOK = true;

                        // errorCode values 1 to 10 map to messages; 0 or any other value passes
                        // this step.
                        int errorCode = json.optInt("errorCode", 0);
                        switch (errorCode) {
                            case 1:
                                message = getString(R.string.error_marking_bad_inn);
                                checkOK = false;
                                break;
                            case 2:
                                message = getString(R.string.error_marking_another_form_factor);
                                checkOK = false;
                                break;
                            case 3:
                                message = getString(R.string.error_marking_form_factor_not_determined);
                                checkOK = false;
                                break;
                            case 4:
                                message = getString(R.string.error_marking_another_modification);
                                checkOK = false;
                                break;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                message = getString(R.string.error_marking_wrong_code);
                                checkOK = false;
                                break;
                            case 10:
                                message = getString(R.string.error_marking_not_withdrawn);
                                checkOK = false;
                                break;
                        }

                        boolean isSold = json.optBoolean("sold", false);
                        if (isSold) {
                            message = getString(R.string.error_marking_code_exists);
                            checkOK = false;
                        }
                        boolean isBlocked = json.optBoolean("isBlocked", false);
                        if (isBlocked) {
                            message = getString(R.string.error_marking_blocked);
                            checkOK = false;
                        }
                        boolean isFound = json.optBoolean("found", false);
                        if (!isFound) {
                            message = getString(R.string.error_marking_not_found);
                            checkOK = false;
                        }
                        String expireDate = json.optString("expireDate", "");
                        // An expireDate earlier than Clock.now() fails the check, and the
                        // formatted expiry date is appended to the message.
                        if (!TextUtils.isEmpty(expireDate)) {
                            long now = Clock.now();
                            long expire = NumberUtils.parseDate(expireDate);
                            if (expire < now) {
                                message = getString(R.string.error_marking_expired);
                                message += NumberUtils.formatDate(NumberUtils.parseDate(expireDate));
                                checkOK = false;
                            }
                        }
                        // For types 04, 21 and 22, a positive mrp below price fails; for example
                        // mrp 15000 with price 16000 fails and shows formatPrice(150.0). An mrp of
                        // 0 or an absent mrp skips the rule.
                        switch (type) {
                            case "04":
                            case "21":
                            case "22":
                                int cost = json.optInt("mrp");
                                if (cost > 0 && cost < price) {
                                    message = getString(R.string.error_marking_lower_retail_price) + NumberUtils.formatPrice(cost / 100.0);
                                    checkOK = false;
                                }
                                break;
                        }
                        // Only type 04 also checks smp: a positive smp above price fails, for
                        // example smp 12000 with price 11000.
                        switch (type) {
                            case "04":
                                int cost = json.optInt("smp");
                                if (cost > 0 && cost > price) {
                                    message = getString(R.string.error_marking_higher_retail_price) + NumberUtils.formatPrice(cost / 100.0);
                                    checkOK = false;
                                }
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // getJSONArray throws when codes is absent or is not an array; that case
                    // produces the JSON error message.
                    checkOK = false;
                    message = getString(R.string.error_marking_json);
                }

                if (checkOK) {
                    String reqId = response.optString("reqId", "");
                    long reqTimestamp = response.optLong("reqTimestamp", 0);
                    // The request string has the form "UUID=<reqId>&Time=<reqTimestamp>". Missing
                    // fields give an empty id and a time of 0.
                    String request = "UUID=" + reqId + "&Time=" + reqTimestamp;
                    Bundle bundle = getArguments();
                    bundle.putString("arg_true_sign_code_check_req", request);
                    dismissAllowingStateLoss();
                    sendDialogAction(2131362207, bundle);
                } else {
                    Bundle bundle = getArguments();
                    bundle.putString("arg_dialog_title", getString(R.string.error_marking_check));
                    bundle.putString("arg_dialog_msg", message);
                    dismissAllowingStateLoss();
                    sendDialogAction(2131362204, bundle);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);
                Bundle bundle = getArguments();
                bundle.putString("arg_dialog_title", getString(R.string.error_marking_check));
                // The server error's text is appended to the message after a space.
                bundle.putString("arg_dialog_msg", getString(R.string.error_marking_server) + " " + error.toString());
                dismissAllowingStateLoss();
                sendDialogAction(2131362204, bundle);
            }
        });
    }

    /**
     * Looks up a customer by code and sum through PosRequests.lookupCustomer. It passes both JSON
     * objects to the host as strings, using empty strings for nulls, together with whether the
     * lookup was by phone. Only an empty code gives 2131362201; the result callback always reports
     * 2131362207, whatever the lookup returned.
     */
    private void checkUdsCode(String code, Double sum) {
        if (TextUtils.isEmpty(code)) {
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, getArguments());
            return;
        }

        PosRequests.lookupCustomer(TAG, code, sum, new PosRequests.CustomerCallback() {
            @Override
            public void onResult(PosRequests.CustomerResult customerResult) {
                JSONObject company = customerResult.getResponse();
                JSONObject customer = customerResult.getUser();
                Bundle bundle = getArguments();
                // getArguments() is null when the dialog was created without arguments, so a new
                // Bundle is used in that case.
                if (bundle == null) bundle = new Bundle();
                bundle.putString("arg_uds_customer", customer != null ? customer.toString() : "");
                bundle.putString("arg_uds_company", company != null ? company.toString() : "");
                bundle.putBoolean("arg_uds_customer_is_phone", customerResult.isByPhone());
                dismissAllowingStateLoss();
                sendDialogAction(2131362207, bundle);
            }
        });
    }

    /**
     * Logs in with arg_login and arg_pass. Successful replies are cached under
     * NumberUtils.profileKey of the credentials, so a later login with the same credentials can
     * fall back to that profile when the server is unreachable or returns other errors. Empty
     * credentials report "501" and give 2131362201 without a request.
     */
    private void login() {
        final Bundle args = getArguments();
        final String username = args != null ? args.getString("arg_login", "") : "";
        final String password = args != null ? args.getString("arg_pass", "") : "";

        if (!username.isEmpty() && !password.isEmpty()) {
            VolleyApiClient.getProfileWithCredentials(TAG, username, password, new VolleyApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONObject profile;
                    String hash = NumberUtils.profileKey(username, password);
                    if (response != null && response.optBoolean("status", false)) {
                        profile = response;
                        // Only a status-true reply is stored in the cache.
                        CacheManager.saveProfile(hash, response);
                    } else {
                        if (response != null) {
                            String errorCode = response.optString("error", "");
                            // Codes 505, 506 and 501 drop the cached profile and pass the failing
                            // reply on, so applyLoginResult ends in 2131362201. Any other code
                            // falls back to the cached profile.
                            switch (errorCode) {
                                case "505":
                                case "506":
                                case "501":
                                    CacheManager.removeProfile(hash);
                                    profile = response;
                                    break;
                                default:
                                    profile = CacheManager.getProfile(hash);
                            }
                        } else {
                            profile = CacheManager.getProfile(hash);
                        }
                    }
                    Bundle bundle = new Bundle();
                    // The analytics login event is logged before the result is applied, whatever
                    // the outcome.
                    bundle.putString("method", "email");
                    LibApp.getAnalytics().logEvent("login", bundle);
                    applyLoginResult(username, password, profile);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error also falls back to the profile cached for these credentials.
                    // With none cached, applyLoginResult receives null and fails.
                    String hash = NumberUtils.profileKey(username, password);
                    applyLoginResult(username, password, CacheManager.getProfile(hash));
                }
            });
        } else {
            ErrorReporter.report("501");
            dismissAllowingStateLoss();
            sendDialogAction(2131362201, new Bundle());
        }
    }

    /**
     * Flattens a profile reply into a Bundle of arg_* values and reports 2131362207. It reports
     * 2131362201 with an empty Bundle when the profile is null, has status false, or has no first
     * data object. Each nested level is read defensively: a missing object falls back to the
     * defaults set below.
     */
    private void applyLoginResult(final String username, final String password, final JSONObject profile) {
        String client;
        String user;
        String phone;
        String email;
        String name;
        String inn;
        String role;
        String perm;
        String rest;
        String currency;
        String country;
        String taxType;
        String ownerPicUrl;
        String companyName;
        String userOrderCategories;
        String udsApiKey;
        String udsCompanyId;
        String trueSignToken;
        Long stopped;
        long userCreated;
        long ownerCreated;

        Boolean bonusEnabled = false;
        int bonusMaxRate = 0;
        // Defaults used when the profile has no bonus_program: bonus off, maximum rate 0,
        // redemption rate 100.
        int redemptionRate = 100;

        ArrayList<Double> discount = new ArrayList<>();
        Bundle bundle = new Bundle();
        // The action stays 2131362201 unless a data object is found.
        int action = 2131362201;

        if (profile != null && profile.optBoolean("status", false)) {
            name = "";
            phone = "";
            email = "";
            inn = "";
            client = "";
            user = "";
            role = "";
            stopped = null;

            ownerPicUrl = "";
            userCreated = 0;
            ownerCreated = 0;

            // Currency defaults to the value already in LibHelper and tax type to "include"; the
            // company settings can override both.
            currency = LibHelper.getCurrency();
            country = "";
            taxType = "include";
            companyName = "";
            userOrderCategories = "";
            rest = "";
            perm = "";

            udsApiKey = "";
            udsCompanyId = "";
            trueSignToken = "";

            JSONArray data = profile.optJSONArray("data");
            JSONObject obj = data != null ? data.optJSONObject(0) : null;

            if (obj != null) {
                JSONObject jClient;
                JSONObject jPosition;
                JSONObject jPositionData;
                JSONObject jPositionDataSettings;
                JSONObject jPositionDataSettingsCompany;
                JSONObject jPositionDataSettingsBonusProgram;

                String catalog;
                // Explicit JSON nulls become empty strings, since optString alone returns the text
                // "null" for them.
                udsApiKey = obj.isNull("uds_api_key") ? "" : obj.optString("uds_api_key", "");
                udsCompanyId = obj.isNull("uds_company_id") ? "" : obj.optString("uds_company_id", "");
                trueSignToken = obj.isNull("markirovka_api_key") ? "" : obj.optString("markirovka_api_key", "");

                JSONObject jPositions = obj.optJSONObject("positions");
                if (jPositions != null) {
                    JSONArray jKeys = jPositions.names();
                    if (jKeys != null) {
                        // The first name in positions is taken as the client id, and its object as
                        // the user's position. Any further positions are ignored.
                        catalog = jKeys.optString(0, "");
                        jClient = TextUtils.isEmpty(catalog) ? null : jPositions.optJSONObject(catalog);
                    } else {
                        catalog = "";
                        jClient = null;
                    }
                } else {
                    catalog = "";
                    jClient = null;
                }
                if (jClient != null) {
                    // stopped stays null when it is absent or JSON null, and only then is
                    // arg_stoped left out of the bundle.
                    stopped = jClient.isNull("stopped") ? null : jClient.optLong("stopped", 0);
                    role = jClient.optString("type", "");
                    jPositionData = jClient.optJSONObject("data");
                    jPosition = jClient.optJSONObject("permissions");
                } else {
                    jPositionData = null;
                    jPosition = null;
                }
                if (jPositionData != null) {
                    jPositionDataSettings = jPositionData.optJSONObject("settings");
                } else {
                    jPositionDataSettings = null;
                }
                if (jPositionDataSettings != null) {
                    jPositionDataSettingsCompany = jPositionDataSettings.optJSONObject("company");
                    jPositionDataSettingsBonusProgram = jPositionDataSettings.optJSONObject("bonus_program");
                } else {
                    jPositionDataSettingsCompany = null;
                    jPositionDataSettingsBonusProgram = null;
                }

                client = catalog;
                user = obj.optString("_id", "");
                name = obj.optString("name", "");
                phone = obj.optString("phone", "");
                email = obj.optString("email", "");
                inn = obj.optString("inn", "");
                ownerPicUrl = obj.optString("pic", "");
                userCreated = obj.optLong("created", 0);

                if (jPositionDataSettingsCompany != null) {
                    companyName = jPositionDataSettingsCompany.optString("name", "");
                    currency = jPositionDataSettingsCompany.optString("currency", LibHelper.getCurrency());
                    country = jPositionDataSettingsCompany.optString("country", "");
                    taxType = jPositionDataSettingsCompany.optString("tax_type", "include");

                    JSONArray jDiscount = jPositionDataSettingsCompany.optJSONArray("discounts");
                    if (jDiscount != null) {
                        for (int i = 0, len = jDiscount.length(); i < len; i++) {
                            // Non-numeric discount entries become 0.
                            discount.add(jDiscount.optDouble(i, 0));
                        }
                    }
                    JSONObject jUserOrderCategories = jPositionDataSettingsCompany.optJSONObject("user_order_category");
                    if (jUserOrderCategories != null) {
                        // user_order_category is passed on as its JSON text. When it is absent the
                        // value stays an empty string.
                        userOrderCategories = jUserOrderCategories.toString();
                    }
                }

                if (jPositionDataSettingsBonusProgram != null) {
                    // The whole bonus_program object is cached before its fields are read.
                    CacheManager.saveBonus(jPositionDataSettingsBonusProgram);
                    bonusEnabled = jPositionDataSettingsBonusProgram.optBoolean("enabled", false);
                    bonusMaxRate = jPositionDataSettingsBonusProgram.optInt("payment_max_rate", 0);
                    redemptionRate = jPositionDataSettingsBonusProgram.optInt("redemption_rate", 100);
                }

                if (jPositionData != null) {
                    // Scans the staff for the first member whose type is owner and uses that
                    // member's data.created as the owner's creation time. It stays 0 if no owner
                    // is found.
                    JSONObject jTeam = jPositionData.optJSONObject("staff");
                    if (jTeam != null) {
                        JSONArray array = jTeam.names();
                        if (array != null) {
                            for (int i = 0, l = array.length(); i < l; i++) {
                                // staff members are keyed by id
                                JSONObject jPerson = jTeam.optJSONObject(array.optString(i, ""));
                                if (jPerson != null && TextUtils.equals("owner", jPerson.optString("type", ""))) {
                                    JSONObject jData = jPerson.optJSONObject("data");
                                    if (jData != null) {
                                        ownerCreated = jData.optLong("created", 0);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    JSONObject restrictions = jPositionData.optJSONObject("restrictions");
                    if (restrictions != null) {
                        // Restrictions, like the permissions below, are passed on as JSON text and
                        // stay empty when absent.
                        rest = restrictions.toString();
                    }
                }

                if (jPosition != null) {
                    perm = jPosition.toString();
                }
                action = 2131362207;

                bundle.putString("arg_login", username);
                bundle.putString("arg_pass", password);
                bundle.putString("arg_client", client);
                bundle.putString("arg_user", user);
                bundle.putString("arg_name", name);
                bundle.putString("arg_email", email);
                bundle.putString("arg_phone", phone);
                bundle.putString("arg_inn", inn);
                bundle.putString("arg_role", role);
                if (stopped != null) {
                    bundle.putLong("arg_stoped", stopped);
                }
                bundle.putString("arg_currency", currency);
                bundle.putString("arg_country", country);
                bundle.putString("arg_tax_type", taxType);
                bundle.putString("arg_pic", ownerPicUrl);
                bundle.putString("arg_company_name", companyName);
                bundle.putLong("arg_owner_created", ownerCreated);
                bundle.putLong("arg_user_created", userCreated);
                bundle.putString("arg_rest", rest);
                bundle.putString("arg_perm", perm);
                bundle.putSerializable("arg_discount", discount);
                bundle.putSerializable("arg_user_order_categories", userOrderCategories);

                bundle.putString("arg_uds_api_key", udsApiKey);
                bundle.putString("arg_uds_company_id", udsCompanyId);
                bundle.putString("arg_true_sign_token", trueSignToken);

                bundle.putBoolean("arg_bonus_enabled", bonusEnabled);
                bundle.putInt("arg_bonus_max_rate", bonusMaxRate);
                bundle.putInt("arg_bonus_redemption_rate", redemptionRate);
            }
        } else {
            // A profile that is null or has status false is sent to ErrorReporter. A status-true
            // profile without a data object is not reported.
            ErrorReporter.report(profile);
        }

        dismissAllowingStateLoss();
        sendDialogAction(action, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is initialised for the current client here. onCreate runs before
        // onActivityCreated, so every operation dispatched there sees an initialised CacheManager.
        CacheManager.init(LibApp.getContext(), LibHelper.getClient());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds the title text that the progress updates rewrite.
        return inflater.inflate(R.layout.dialog_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.dialog_title_text_view);
        // getTitle() supplies a default text when none is set.
        titleView.setText(getTitle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A dialog recreated from saved state dismisses itself without rerunning its operation or
        // sending any action, so an operation starts only on first creation.
        if (savedInstanceState != null) {
            Logger2.logInfo("savedInstanceState");
            dismiss();
            return;
        }
        // Each case returns after starting its operation. An unknown id falls through to the log,
        // the dismiss and action 2131362204 at the end.
        int dialogId = getDialogId();
        Bundle arguments = getArguments();
        if (arguments == null) arguments = new Bundle();
        switch (dialogId) {
            case 2131362237:
                // arg_disc_load true selects the CacheManager.load* sequence, false the get*
                // sequence. Progress text replaces the dialog title as the task runs.
                new PreloadTask(arguments.getBoolean("arg_disc_load", false), getTitle(), new PreloadTask.PreloadListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(String text) {
                        if (titleView != null) {
                            titleView.setText(text);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Any exception from dismissing is printed, so the action is still sent.
                        try {
                            dismissAllowingStateLoss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This uses getArguments() directly, which may be null, unlike the
                        // arguments local used by the other cases.
                        sendDialogAction(2131362207, getArguments());
                    }
                }).execute();
                return;
            case 2131362271:
                checkMarkingCode(arguments.getString("arg_marking_code", ""),
                        arguments.getInt("arg_product_price", 0),
                        arguments.getString("arg_product_marking_type", ""));
                return;
            case 2131362261:
                emailDocument((Document) arguments.getSerializable("arg_object"), arguments.getString("arg_email", ""));
                return;
            case 2131362259:
                saveTransaction((Payment) arguments.getSerializable("arg_object"));
                return;
            case 2131362258:
                // arg_cashbox defaults to true. arg_list is the pending product list that
                // DocumentPoster saves after applying stock.
                DocumentPoster dp = new DocumentPoster((Document) arguments.getSerializable("arg_object"), arguments.getBoolean("arg_cashbox", true),
                        (ArrayList) arguments.getSerializable("arg_list"), arguments.getString("arg_doc_id", ""));
                dp.send();
                return;
            case 2131362257:
                saveClient((Client) arguments.getSerializable("arg_object"));
                return;
            case 2131362282:
                updateClient((Client) arguments.getSerializable("arg_object"));
                return;
            case 2131362265:
                loadRegisters();
                return;
            case 2131362238:
                loadAccount();
                return;
            case 2131362191:
                login();
                return;
            case 2131362254:
                loadPrinters();
                return;
            case 2131362253:
                closeAfterDelay();
                return;
            case 2131362281:
                // The document total is rounded to two decimals before the customer lookup.
                // arg_doc is dereferenced directly, so it must be present for this id.
                final Double discounted = NumberUtils.round(((Document) arguments.getSerializable("arg_doc")).getTotal(), 2);
                checkUdsCode(arguments.getString("arg_uds_code", ""), discounted);
                return;
        }
        // Unknown id: logged, dismissed, and answered with 2131362204 and the arguments.
        Logger2.logWarning("default: " + dialogId);
        dismiss();
        sendDialogAction(2131362204, arguments);
    }

    @Override
    public String getTitle() {
        // Falls back to the text_process string when the base title is null or empty.
        String title = super.getTitle();
        if (title == null || TextUtils.isEmpty(title)) {
            return LibApp.getAppResources().getString(R.string.text_process);
        } else {
            return title;
        }
    }

    /**
     * Sends one document to createDocument. When the outcome is 2131362207 it records the document
     * locally: logs doc_saved, caches it and adjusts the stock of its products. Network errors and
     * temporary counter-agent ids also end in 2131362207, so in those cases the document is kept
     * locally while still marked unsent.
     */
    private class DocumentPoster {
        private final Document document;
        private final boolean cashbox;
        /**
         * Product list passed to CacheManager.saveProductsAsync after the stock changes are
         * applied.
         */
        private final ArrayList pending;
        private final String docId;

        public DocumentPoster(final Document doc, final boolean cashbox, final ArrayList pending, final String docId) {
            // The constructor builds a new Document from doc and a new list from pending instead
            // of keeping the caller's references.
            this.document = new Document(doc);
            this.cashbox = cashbox;
            this.pending = new ArrayList(pending);
            this.docId = docId;
        }

        /**
         * Adds count to the stock at storeId and to the total stock of each product linked from a
         * SET, recursing into nested sets. processedSets holds the ids of sets already expanded,
         * starting with the top product, so a set reached twice, or a cycle of sets, is expanded
         * only once. Each component moves by the parent's count; link quantities are not read.
         * Links whose product is not in the cache are skipped.
         */
        private void applyToSetItems(double count, String storeId, Product parent, Set<String> processedSets) {
            ItemKind kind = parent.getTypeInfo().getKind();

            if (kind == ItemKind.SET) {
                Map<String, ItemLink> items = parent.getLinks();
                // Example: selling 2 of set A, which links product B and set C, where C links
                // product D, changes A, B, C and D each by -2.
                for (ItemLink i : items.values()) {
                    Product inner = CacheManager.getProductById(i.getProductId());
                    if (inner == null) {
                        continue;
                    }
                    double innerAmount = inner.getStock(storeId);
                    innerAmount += count;
                    inner.setStock(storeId, innerAmount);
                    double innerAmount2 = inner.getTotalStock();
                    innerAmount2 += count;
                    inner.setTotalStock(innerAmount2);
                    ItemKind innerKind = inner.getTypeInfo().getKind();
                    // A nested set's own stock is changed above even if it was already expanded;
                    // only the recursion is skipped.
                    if (innerKind == ItemKind.SET) {
                        String kid = inner.getId();
                        if (!processedSets.contains(kid)) {
                            processedSets.add(kid);
                            applyToSetItems(count, storeId, inner, processedSets);
                        }
                    }
                }
            }
        }

        /**
         * A SALE subtracts each item's quantity at the source store, and a RETURN_SALE adds it at
         * the target store. For example, a sale of 3 with stock 10 at the source leaves 7 there
         * and lowers the total stock by 3 as well. Other types are logged and add the quantity
         * under an empty store id.
         */
        private void applyStock() {
            double delta;
            String storeId;

            DocumentType type = document.getParams().getType();
            switch (type) {
                case SALE:
                    storeId = document.getSource().getId();
                    delta = -1;
                    break;
                case RETURN_SALE:
                    storeId = document.getTarget().getId();
                    delta = 1;
                    break;
                default:
                    Logger2.logWarning("default: " + type);
                    storeId = "";
                    delta = 1;
                    break;
            }

            ArrayList<DocumentItem> items = document.getItems();
            for (DocumentItem documentItem : items) {
                double count = delta * documentItem.getQuantity();
                Product product = documentItem.getProduct();

                // A SET item also moves its components through applyToSetItems below, after its
                // own stock is changed.
                ItemKind kind = product.getTypeInfo().getKind();

                double amount = product.getStock(storeId);
                amount += count;
                product.setStock(storeId, amount);
                double amount2 = product.getTotalStock();
                amount2 += count;
                product.setTotalStock(amount2);

                if (kind == ItemKind.SET) {
                    Set<String> processedSets = new HashSet<>();
                    processedSets.add(product.getId());
                    applyToSetItems(count, storeId, product, processedSets);
                }
            }
            // The pending list is saved after the loop; the products changed above come from the
            // document's items.
            CacheManager.saveProductsAsync(pending, true);
        }

        private void clearPending() {
        }

        private void finishWith(int actionId, Bundle bundle) {
            // Only action 2131362207 logs doc_saved, caches the document and applies stock; other
            // actions just forward the bundle. Here the action is sent before the dialog is
            // dismissed.
            if (actionId == 2131362207) {
                Analytics.logEvent("doc_saved",
                        "sum", document.getTotal(),
                        "change", document.getChange(),
                        "currency", LibHelper.getCurrency(),
                        "doc_type", document.getParams().getType(),
                        "doc_number", document.getNumber()
                );
                CacheManager.addOrUpdateDocumentAsync(document);
                clearPending();
                applyStock();
            }

            sendDialogAction(actionId, bundle);
            dismissAllowingStateLoss();
        }

        public void send() {
            // The document is marked unsent first. It is set to sent only when the server replies
            // with data, or with code 508 or 409.
            document.setSent(false);
            JSONObject json;
            try {
                json = document.toJson();
            } catch (JSONException e) {
                json = null;
            }
            // A serialisation failure ends with 2131362204 and the original arguments, with no
            // request made.
            if (json == null) {
                finishWith(2131362204, getArguments());
                return;
            }
            // a temporary counter-agent id means the document is not sent now; finish locally
            String to = document.getTarget().getId();
            String from = document.getSource().getId();
            // Either id containing prefix_temp_id is enough. Such a document finishes with
            // 2131362207, so it is cached and stock is applied while it stays unsent.
            if ((!TextUtils.isEmpty(to) && to.contains("prefix_temp_id"))
                    || (!TextUtils.isEmpty(from) && from.contains("prefix_temp_id"))) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("arg_object", document);
                bundle.putBoolean("arg_cashbox", cashbox);
                bundle.putString("arg_doc_id", docId);
                finishWith(2131362207, bundle);
                return;
            }
            VolleyApiClient.createDocument(TAG, document, document.getParams().getType(), json, new VolleyApiClient.ApiCallback() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response == null || !response.optBoolean("status", false)) {
                        String code = response != null ? response.optString("error", "") : "";
                        // Codes 508 and 409 clear the id, mark the document sent and flag which
                        // code came back, but finish with 2131362201, so finishWith neither caches
                        // the document nor changes stock. Other rejections are reported and return
                        // the original arguments.
                        if (TextUtils.equals(code, "508") || TextUtils.equals(code, "409")) {
                            document.setId("");
                            document.setSent(true);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("arg_object", document);
                            bundle.putBoolean("arg_cashbox", cashbox);
                            if (TextUtils.equals(code, "409")) {
                                bundle.putBoolean("arg_error_409", true);
                            } else {
                                bundle.putBoolean("arg_error_508", true);
                            }
                            bundle.putString("arg_doc_id", docId);
                            finishWith(2131362201, bundle);
                        } else {
                            ErrorReporter.report(response);
                            finishWith(2131362201, getArguments());
                        }
                        return;
                    }
                    DocumentType type = document.getParams().getType();
                    final JSONObject json = response.optJSONObject("data");
                    if (json != null) {
                        // A reply without data leaves the document unsent and its id unchanged,
                        // yet it still finishes with 2131362207.
                        String documentId = json.optString("_id", "");
                        document.setId(documentId);
                        document.setSent(true);
                        // take the counter-agent's id and name from the server's reply
                        if (type == DocumentType.SALE) {
                            final JSONObject jsonTo = json.optJSONObject("to");
                            if (jsonTo != null) {
                                Client2 client2 = document.getTarget();
                                // The existing id and name are kept when the reply's to object
                                // lacks them.
                                client2.setId(jsonTo.optString("_id", client2.getId()));
                                client2.setName(jsonTo.optString("name", client2.getName()));
                                document.setTarget(client2);
                            }
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("arg_object", document);
                    bundle.putBoolean("arg_cashbox", cashbox);
                    bundle.putString("arg_doc_id", docId);
                    finishWith(2131362207, bundle);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure keeps the document unsent and still finishes with
                    // 2131362207, so it is cached and stock is applied locally.
                    Logger2.logError(error);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("arg_object", document);
                    bundle.putBoolean("arg_cashbox", cashbox);
                    bundle.putString("arg_doc_id", docId);
                    finishWith(2131362207, bundle);
                }
            });
        }

    }

    /**
     * Fills the CacheManager collections off the main thread while reporting percent progress.
     * Then, on the main thread, it restores the user's open shift and calls onFinish. It is a
     * static nested class and reaches the dialog only through the listener.
     */
    private static class PreloadTask extends AsyncTask<Void, Integer, Void> {

        private String title;
        private PreloadListener listener;
        /**
         * true selects the load* calls, false the get* calls; both run in the same order with the
         * same progress steps.
         */
        private final boolean fullLoad;

        public PreloadTask(boolean fullLoad, String title, final PreloadListener listener) {
            super();
            this.fullLoad = fullLoad;
            this.title = title;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Progress values are fixed steps, not measured work: 0, then 10 up to 90 as groups
            // finish, then 100. Products and taxes share the 60 step.
            publishProgress(0);
            if (fullLoad) {
                CacheManager.loadRestrictions();
                publishProgress(10);
                CacheManager.loadPermissions();
                publishProgress(15);
                CacheManager.loadStores();
                publishProgress(20);
                CacheManager.loadClients();
                publishProgress(25);
                CacheManager.loadSuppliers();
                publishProgress(30);
                CacheManager.loadRegisters();
                publishProgress(35);
                CacheManager.loadDocuments();
                publishProgress(40);
                CacheManager.loadNoSendOrders();
                publishProgress(50);
                CacheManager.loadAccounts();
                publishProgress(55);
                CacheManager.loadProducts();
                CacheManager.loadTaxes();
                publishProgress(60);
                CacheManager.loadDiscounts();
                publishProgress(65);
                CacheManager.loadShifts();
                publishProgress(70);
                CacheManager.loadCategories();
                publishProgress(80);
                CacheManager.loadCategorySettings();
                publishProgress(85);
                CacheManager.loadStaff();
                publishProgress(90);
                CacheManager.loadLogs();

            } else {
                CacheManager.getRestrictions();
                publishProgress(10);
                CacheManager.getPermissions();
                publishProgress(15);
                CacheManager.getStores();
                publishProgress(20);
                CacheManager.getClients();
                publishProgress(25);
                CacheManager.getSuppliers();
                publishProgress(30);
                CacheManager.getRegisters();
                publishProgress(35);
                CacheManager.getDocuments();
                publishProgress(40);
                CacheManager.getNoSendOrders();
                publishProgress(50);
                CacheManager.getAccounts();
                publishProgress(55);
                CacheManager.getProducts();
                CacheManager.getTaxes();
                publishProgress(60);
                CacheManager.getDiscounts();
                publishProgress(65);
                CacheManager.getShifts();
                publishProgress(70);
                CacheManager.getCategories();
                publishProgress(80);
                CacheManager.getCategorySettings();
                publishProgress(85);
                CacheManager.getStaff();
                publishProgress(90);
                CacheManager.getLogs();
            }

            publishProgress(100);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Restores the first shift that has no closing time and belongs to the current client
            // and username. If none matches, nothing is saved.
            for (Shift shift : CacheManager.getShifts()) {
                if (shift.getClosedAt() == null
                        && TextUtils.equals(shift.getClientId(), LibHelper.getClient())
                        && TextUtils.equals(shift.getUsername(), LibHelper.getUsername())) {
                    LibHelper.saveShift(shift);
                    break;
                }
            }
            if (listener != null) {
                listener.onFinish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null && values.length > 0 && listener != null) {
                // Progress text is the title, a space, the value and a percent sign; a title of
                // "Loading" and a value of 35 give "Loading 35%".
                listener.onProgress(title + " " + values[0] + "%");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        /**
         * AsyncTask calls these on the main thread, from onPreExecute, onProgressUpdate and
         * onPostExecute.
         */
        public interface PreloadListener {

            void onStart();

            void onFinish();

            void onProgress(String stringUpdate);

        }

    }

}

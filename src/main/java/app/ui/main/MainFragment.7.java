package app.ui.main;

import analytics.Analytics;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.ActMain;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.AppConfig;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import types.DocumentParams;
import types.DocumentType;
import k0.Logger2;
import app.model.CashAccount;
import app.model.Client;
import app.model.Document;
import app.model.Store;
import payment.YandexCallback;
import request.PendingRequest;
import app.resources.CartView;
import app.resources.ListPanel;
import app.resources.PaymentPanel;
import resources.ScannerHandler;
import sber.ServiceCallback;
import status.StatusChecker;
import sync.SyncService;
import w0.AppSettings;
import w0.CacheManager;
import w0.Clock;
import w0.NumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

// This file holds part 7 of 9 of the fragment's class. It covers client selection,
// document creation and sending, payment and receipt callbacks, and the nested
// client adapter and input handler. A member that looks unassigned, unused or
// undeclared here may be assigned, used or declared in another part.
// Used here, declared in other parts:
//   private void clearCart()
//   private void openObjectScreen(Client client, DialogInterface dialog, int which)
//   private void onClientOptionSelected(DialogInterface dialog, int which)
//   public void setPopupEnabled(boolean enabled)
//   public void updateClientList(List list, Client client)
//   public void updateOrderSummary()
//   public void updateItemPrice(String id, int index, double amount, String type)
//   public void loadDocument(Document document)
//   public void applyDocument(Document document, boolean restored)
//   public void showBitmap(Bitmap bitmap)
//   InputEventHandler: showMessageDialog(String, String), handleResponse(String), tryStart()
public class MainFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private DocumentType saleMode;
    private Document cachedDocument;
    private EditText inputField;
    private AutoCompleteTextView clientInput;
    private ArrayList clients;
    private ItemAdapter clientAdapter;
    private Client selectedClient;
    private View clientPanel;
    private View progressView;
    private PaymentPanel paymentController;
    private ListPanel actionMenu;
    private CartView cart;
    private InputEventHandler clickHandler;
    private BroadcastReceiver receiver;
    private Store currentClient;
    private String lastPrefKey;
    private String invoiceKey;
    private ScannerHandler scanner;

    public void cancelDocument() {
        Context context = getContext();
        // The cancel event is logged only for a cart with items. Mode 0 also starts a sync before
        // a fresh document replaces the current one.
        if (cart.hasItems()) {
            Analytics.logEvent("doc_canceled", "sum", cart.getDiscountTotal(), "currency", LibHelper.getCurrency(), "doc_type", getCurrentDocument().getParams().getTypeName());
        }
        if (AppConfig.getMode() == 0 && context != null) {
            SyncService.start(context, null);
        }
        newDocument();
        updateOrderSummary();
    }

    public void setSelectedClient(Client client) {
        PendingRequest request;
        Log.v("CLIENT", "setSelectedClient >> " + client);
        Map map = new HashMap();
        InputEventHandler inputEventHandler = clickHandler;
        // A lookup still running from the input handler is cancelled first, so it cannot deliver a
        // result for the client being replaced.
        if (inputEventHandler != null && (request = inputEventHandler.activeRequest) != null) {
            request.cancel();
        }
        if (client != null) {
            VolleyApiClient.getClient("SaveClient", client.getId(), new VolleyApiClient.ApiCallback() {
                public void onSuccess(JSONObject response) {
                    Log.v("SSS", "client >> " + response);
                    if (response != null && response.optBoolean("status", false)) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            Client clientFromJson = Client.fromJson(data);
                            if (clientFromJson != null) {
                                CacheManager.updateClient(clientFromJson);
                                // The fetch is asynchronous and the user may have picked another
                                // client meanwhile, so the fresh copy replaces the selection only
                                // when the ids still match. The cache is updated either way.
                                if (selectedClient != null && TextUtils.equals(selectedClient.getId(), clientFromJson.getId())) {
                                    selectedClient = clientFromJson;
                                }
                                if (getContext() != null) {
                                    updateClientList(CacheManager.getClients(), selectedClient);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger2.logException(volleyError);
                }

                @Override
                public void onResponse(JSONObject response) {
                    onSuccess((JSONObject) response);
                }
            });
        }
        if (client != null) {
            selectedClient = new Client(client);
            // With bonuses enabled the client's discount rate is not pushed to the item prices. A
            // client with no bonus card who is not locked gets a blocking dialog, and the two
            // buttons lead to openObjectScreen or onClientOptionSelected.
            if (LibHelper.getBonusEnabled()) {
                if (!this.selectedClient.hasBonusCard() && !this.selectedClient.isLocked()) {
                    final MainFragment fragment = this;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.alert).setMessage(R.string.client_msg).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            fragment.openObjectScreen(client, dialogInterface, which);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            fragment.onClientOptionSelected(dialogInterface, which);
                        }
                    });
                    builder.create();
                    builder.show();
                }
            } else {
                updateItemPrice(null, -1, this.selectedClient.getDiscountRate(), "client");
            }
            TextView textView = this.clientInput;
            if (textView != null) {
                textView.setText(client.getName());
                this.clientInput.clearFocus();
                inputField.requestFocus();
            }
            map.put("client_id", client.getId());
            map.put("client_name", client.getName());
            Analytics.logEventWithParams("papp_client_set", map, null);
            return;
        }
        TextView textView2 = this.clientInput;
        if (textView2 != null) {
            textView2.setText((CharSequence) null);
        }
        Client previousClient = this.selectedClient;
        if (previousClient != null) {
            // The price reset runs only when the cart's discount equals the old client's rate,
            // which means it came from that client. A discount entered by hand is left in place.
            if (previousClient.getDiscount() == this.cart.getDiscountAmount()) {
                updateItemPrice(null, -1, 0.0d, "client");
            }
            this.selectedClient = null;
        }
        map.put("client_id", "null");
        map.put("client_name", "null");
        Analytics.logEventWithParams("papp_client_set", map, null);
    }

    public void finishPayment() {
        this.paymentController.clear();
    }

    public void applyDocumentId(String str) {
        CashAccount cashAccount = this.currentClient;
        if (cashAccount != null) {
            cashAccount.setAccountId(str);
        }
        this.actionMenu.setDocumentId(str);
        // The order matters. The cart is cleared and re-bound to the new id before its totals are
        // computed, and only then is a non-empty cached document loaded back in.
        this.cart.clear();
        this.cart.setStoreId(str);
        this.cart.updateTotals();
        this.paymentController.refresh();
        Document document = this.cachedDocument;
        if (document != null && !document.isEmpty()) {
            loadDocument(this.cachedDocument);
        }
    }

    public void setPaidAmount(double amount) {
        this.paymentController.setAmount(amount);
    }

    public void newDocument() {
        this.cart.clear();
        CartView cartView = this.cart;
        Client client = this.selectedClient;
        // The discount of the selected client, or 0 when there is none, is applied before the
        // totals are recomputed.
        cartView.applyGlobalDiscount(client != null ? client.getDiscount() : 0.0d, "document");
        this.cart.updateTotals();
        this.actionMenu.setSelectedIndex(this.actionMenu.getSelectedIndex());
        clearCart();
        TextView textView = this.inputField;
        if (textView != null) {
            textView.setText((CharSequence) null);
        } else {
            this.actionMenu.setQuery(null);
        }
        if (!this.actionMenu.isVisible()) {
            this.actionMenu.show();
        }
        // The finished document is removed from the activity's open documents, so it is not
        // offered for restoring.
        if (this.cachedDocument != null) {
            ActMain actMain = (ActMain) getActivity();
            if (actMain != null && actMain.getOpenDocument(this.cachedDocument.getId()) != null) {
                actMain.removeOpenDocument(this.cachedDocument.getId());
            }
        }
        // saleMode defaults to SALE the first time. After that the last chosen type carries over
        // to new documents.
        if (this.saleMode == null) {
            this.saleMode = DocumentType.SALE;
        }
        // The id is a "prefix_temp_id" prefix followed by a random UUID, so every new document
        // starts with a distinct id.
        applyDocument(new Document("prefix_temp_id" + UUID.randomUUID().toString(), new DocumentParams(this.saleMode)), false);
    }

    public void restartTimer() {
        Handler handler = this.scanner;
        if (handler != null) {
            // Posts message 1 to the scanner handler after 5000 ms, which is 5 seconds.
            handler.sendEmptyMessageDelayed(1, 5000L);
        }
    }

    public void sendDocument(Document document, TreeMap treeMap, Boolean flag, boolean cancelPrevious) {
        String id;
        // The store id comes from the sale target for sales and from the return target for
        // returns. Any other type is logged and looked up with an empty id, so storeId is usually
        // null.
        switch (document.getParams().getType()) {
            case SALE:
                id = document.getSource().getId();
                break;
            case RETURN_SALE:
                id = document.getTarget().getId();
                break;
            default:
                Logger2.logError("default: " + document.getParams().getType());
                id = "";
                break;
        }
        Store storeById = CacheManager.getStoreById(id);
        // storeId is null when the cache has no store for the id.
        String storeId = storeById != null ? storeById.getId() : null;
        // cancelPrevious drops any queued request before this one is sent.
        if (cancelPrevious) {
            AppSettings.cancelPending();
        }
        AppSettings.sendDocumentRequest(document, storeId, treeMap, flag);
    }

    public void printLines(Boolean cancelPrevious, ArrayList arrayList, String str, Boolean flag) {
        if (cancelPrevious.booleanValue()) {
            AppSettings.cancelPending();
        }
        AppSettings.sendTextRequest(arrayList, str, flag);
    }

    public void setOfflineMode(boolean offline) {
        this.actionMenu.setOffline(offline);
    }

    public void onTaxTextReceived(JSONObject response) {
        JSONObject resultData = response.optJSONObject("result_data");
        if (resultData == null) {
            return;
        }
        String optString = resultData.optString("tax_url", "");
        // Splitting an empty string yields one empty element, so a missing "text" field still
        // prints a single blank line. onOfdTextReceived returns early for that case instead.
        String[] split = resultData.optString("text", "").split("\n");
        ArrayList arrayList = new ArrayList();
        for (String str : split) {
            arrayList.add(str);
        }
        Boolean bool = Boolean.FALSE;
        printLines(bool, arrayList, optString, bool);
    }

    public void onLinkTextReceived(JSONObject response) {
        JSONObject resultData = response.optJSONObject("result_data");
        if (resultData == null) {
            return;
        }
        String optString = resultData.optString("link", "");
        JSONObject textData = resultData.optJSONObject("text");
        if (textData != null) {
            // The key of the text to print depends on the country code. An empty string is printed
            // when the key is missing.
            String text = textData.optString(AppSettings.getPrintWidth() == 58 ? "30" : "42", "");
            String[] split = text.split("\n");
            ArrayList arrayList = new ArrayList();
            for (String str : split) {
                arrayList.add(str);
            }
            Boolean bool = Boolean.FALSE;
            printLines(bool, arrayList, optString, bool);
        }
    }

    public void setTipAmount(double amount) {
        this.paymentController.setTip(amount);
    }

    public void setInputEnabled(boolean enabled) {
        this.paymentController.setEnabled(enabled);
    }

    public void onOfdTextReceived(JSONObject response) {
        JSONObject resultData = response.optJSONObject("result_data");
        if (resultData == null || resultData.optJSONObject("data") == null) {
            return;
        }
        JSONObject data = resultData.optJSONObject("data");
        String optString = data.optString("link", "");
        String text = data.optString("txt", "");
        Log.v("OFD24", "test is >> " + text);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String[] lines = text.split("\n");
        ArrayList arrayList = new ArrayList();
        for (String str : lines) {
            arrayList.add(str);
        }
        Boolean bool = Boolean.FALSE;
        printLines(bool, arrayList, optString, bool);
    }

    public void setLoading(boolean loading) {
        this.paymentController.setLoading(loading);
    }

    public Document getCurrentDocument() {
        if (this.cachedDocument == null) {
            this.cachedDocument = new Document();
        }
        Map map = new HashMap();
        map.put("func", "frgMain 2537");
        map.put("mSelectedClient 1", "" + this.selectedClient);
        // The params are rebuilt from saleMode on every call, so a type change takes effect the
        // next time the document is read.
        this.cachedDocument.setParams(new DocumentParams(this.saleMode));
        switch (this.saleMode) {
            case SALE: {
                Document document = this.cachedDocument;
                Client client = this.selectedClient;
                // In a sale the client is the first party and this store the second. The default
                // store stands in when no client is selected. A return swaps the two roles.
                document.setSource(client == null ? CacheManager.getDefaultStore() : client);
                Store store = this.currentClient;
                if (store != null) {
                    this.cachedDocument.setSecondParty(store);
                }
                break;
            }
            case RETURN_SALE: {
                Document document2 = this.cachedDocument;
                Client client2 = this.selectedClient;
                document2.setTarget(client2 == null ? CacheManager.getDefaultStore() : client2);
                Store store2 = this.currentClient;
                if (store2 != null) {
                    this.cachedDocument.setFirstParty(store2);
                }
                break;
            }
            default:
                break;
        }
        map.put("mSelectedClient 2", "" + this.selectedClient);
        // Items are set and recalculated before the cart's discount is copied, and the document is
        // recalculated again afterwards, so the totals include that discount.
        this.cachedDocument.setItems(this.cart.getItems());
        this.cachedDocument.recalculate();
        this.cachedDocument.setPayments(this.cachedDocument.getPayments());
        this.cachedDocument.setDiscount(this.cart.getDiscount());
        this.cachedDocument.setDiscountType(this.cart.getDiscountType());
        this.cachedDocument.recalculate();
        return this.cachedDocument;
    }

    public void onImageReceived(Boolean cancelPrevious, JSONObject response, Boolean flag) {
        String optString = response.optString("pf_image", "");
        // Only the text between the first and second comma is kept. For example, "a,b" gives "b"
        // and "a,b,c" also gives "b". Text without a comma is sent unchanged.
        if (!TextUtils.isEmpty(optString) && optString.contains(",")) {
            optString = optString.split(",")[1];
        }
        if (cancelPrevious.booleanValue()) {
            AppSettings.cancelPending();
        }
        AppSettings.sendImageRequest(optString, flag);
    }

    public void clearPaymentInput() {
        this.paymentController.clearInput();
    }

    /**
     * Two lists are kept. allItems holds every client, and filteredItems holds those shown by the
     * drop-down. Positions from getItem and getCount refer to filteredItems.
     */
    private static class ItemAdapter extends ArrayAdapter {
        private final List allItems;
        private final List filteredItems;

        ItemAdapter(Context context, List list) {
            super(context, 2131558517, 2131363290, list);
            // Both lists are copies, so later changes to the caller's list do not reach the
            // adapter. setItems is the way to replace the contents.
            allItems = new ArrayList<>(list);
            filteredItems = new ArrayList<>(list);
        }

        @Override
        public Client getItem(int position) {
            return (Client) filteredItems.get(position);
        }

        void setItems(List list) {
            allItems.clear();
            filteredItems.clear();
            // A null or empty list leaves the adapter empty.
            if (list != null && !list.isEmpty()) {
                allItems.addAll(list);
                filteredItems.addAll(list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults results = new Filter.FilterResults();
                    // An empty query matches every client. Any other query keeps the clients whose
                    // matches accepts it.
                    if (TextUtils.isEmpty(constraint)) {
                        results.values = ItemAdapter.this.allItems;
                        results.count = ItemAdapter.this.allItems.size();
                    } else {
                        String query = String.valueOf(constraint);
                        ArrayList matches = new ArrayList<>();
                        for (Client client : (List<Client>) ItemAdapter.this.allItems) {
                            if (client.matches(query)) {
                                matches.add(client);
                            }
                        }
                        results.values = matches;
                        results.count = matches.size();
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                    ItemAdapter.this.filteredItems.clear();
                    // Null results restore the full list.
                    if (results != null) {
                        ItemAdapter.this.filteredItems.addAll((List) results.values);
                    } else {
                        ItemAdapter.this.filteredItems.addAll(ItemAdapter.this.allItems);
                    }
                    ItemAdapter.this.notifyDataSetChanged();
                }
            };
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Client item = getItem(position);
            View view = super.getView(position, convertView, parent);
            TextView nameView = (TextView) view.findViewById(2131363290);
            TextView detailsView = (TextView) view.findViewById(2131363291);
            TextView balanceView = (TextView) view.findViewById(2131363292);
            TextView discountView = (TextView) view.findViewById(2131363293);
            nameView.setVisibility(View.VISIBLE);
            detailsView.setVisibility(View.VISIBLE);
            balanceView.setVisibility(View.GONE);
            discountView.setVisibility(View.GONE);
            if (item != null) {
                String name = item.getName();
                String phone = item.getPhone(0);
                String email = item.getEmail(0);
                String address = item.getAddress();
                double balance = item.getBalance();
                nameView.setText(name);
                // Join the non-empty contact details with commas
                if (!TextUtils.isEmpty(phone)) {
                    if (!TextUtils.isEmpty("")) {
                        phone = ", " + phone;
                    }
                } else {
                    phone = "";
                }
                if (!TextUtils.isEmpty(email)) {
                    if (!TextUtils.isEmpty(phone)) {
                        email = phone + ", " + email;
                    }
                } else {
                    email = phone;
                }
                if (!TextUtils.isEmpty(address)) {
                    if (!TextUtils.isEmpty(email)) {
                        address = email + ", " + address;
                    }
                } else {
                    address = email;
                }
                if (TextUtils.isEmpty(address)) {
                    detailsView.setText("");
                } else {
                    detailsView.setText(address);
                }
                // The balance is shown only when it is positive. Zero and negative balances stay
                // hidden.
                if (balance > 0.0) {
                    balanceView.setVisibility(View.VISIBLE);
                    balanceView.setText(LibApp.getContext().getString(2131952329) + ": " + NumberUtils.formatMoney(balance));
                } else {
                    balanceView.setVisibility(View.GONE);
                }
                // A bonus card takes precedence, and its balance is shown with 2 decimals.
                // Otherwise the discount rate is taken as a percent, so 15 becomes 0.15 and is
                // shown with 0 decimals.
                if (item.hasBonusProgram()) {
                    discountView.setVisibility(View.VISIBLE);
                    discountView.setText(NumberUtils.formatNumber(item.getBonusBalance(), 2, ""));
                } else if (item.getDiscount() > 0) {
                    discountView.setVisibility(View.VISIBLE);
                    discountView.setText(NumberUtils.formatPercent(item.getDiscount() / 100.0, 0));
                } else {
                    discountView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    static class InputEventHandler implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, PaymentPanel.PaymentListener, ListPanel.Listener, CartView.ItemActionListener, View.OnKeyListener, Handler.Callback {
        protected PendingRequest activeRequest;
        /**
         * The fragment is held weakly so that pending payment and service callbacks do not keep it
         * alive. Each callback returns quietly once it has been collected.
         */
        private WeakReference fragmentRef;
        private YandexCallback yandexCallback = new YandexCallback() {
            private void showError(MainFragment mainFragment, String code, String message) {
                ProgressDialog dialog = InputEventHandler.this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The error code is appended to the title, and the message becomes the body.
                showMessageDialog(mainFragment.getString(R.string.information) + code, message);
            }

            private void dismissProgress() {
                ProgressDialog dialog = InputEventHandler.this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onError(final String code, final String message) {
                final MainFragment fragment = (MainFragment) fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(fragment, code, message);
                    }
                });
            }

            @Override
            public void onResult(String operation, JSONObject response) {
                final MainFragment fragment = (MainFragment) fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                // Only the progress dismissal below is posted to the UI thread. The branches in
                // this switch run on the thread that calls onResult.
                switch (operation) {
                    // Code 1 means the operation was created. The handler re-enables the popup,
                    // records the time, clears busy and starts the result cycle through tryStart.
                    case "OPERATION_CREATE": {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null && data.optInt("code", 0) == 1) {
                            fragment.clearPaymentInput();
                            fragment.setPopupEnabled(true);
                            busy = Boolean.FALSE;
                            lastActivityTime = Clock.now();
                            tryStart();
                        }
                        break;
                    }
                    case "OPERATION_CANCEL": {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null && data.optInt("code", 0) == 1) {
                            Analytics.logEvent("PAPP_YandexpayPayment", "operation", "cancel", "endpoint", "main");
                            busy = Boolean.TRUE;
                            fragment.finishPayment();
                        }
                        break;
                    }
                    case "OPERATION_RETURN": {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null && data.optInt("code", 0) == 1) {
                            fragment.paymentController.returnPayment();
                        }
                        break;
                    }
                    // Status 1 marks the operation as finished. A positive result adds a
                    // "yandex-pay" payment and clears the panel. Any other status calls tryStart
                    // again, so the result keeps being requested until it is final.
                    case "OPERATION_RESULT": {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            if (data.optInt("status", 0) == 1) {
                                busy = Boolean.TRUE;
                                if (data.optBoolean("result", false)) {
                                    JSONObject meta = new JSONObject();
                                    // If a put fails, the exception is only printed, and the
                                    // payment is still added with whatever meta holds so far.
                                    try {
                                        meta.put("data", data.toString());
                                        meta.put("transactionKey", data.optString("sale_token", ""));
                                        meta.put("paymentMethod", "yandex_pay");
                                        meta.put("method", "OPERATION_RESULT");
                                        meta.put("terminal_type", "yandex-pay");
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                    }
                                    Logger2.logInfo("YANDEX", "meta >> " + meta);
                                    Analytics.logEvent("PAPP_YandexpayPayment", "operation", "payment", "endpoint", "main");
                                    fragment.paymentController.addPayment("yandex-pay", meta);
                                    fragment.finishPayment();
                                }
                            } else {
                                tryStart();
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Progress is dismissed for every operation, including unknown ones and responses
                // whose code is not 1.
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
            }
        };
        private ServiceCallback progressCallback = new ServiceCallback() {
            private void showError(MainFragment mainFragment, String code, String message) {
                ProgressDialog dialog = InputEventHandler.this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                showMessageDialog(mainFragment.getString(R.string.information) + code, message);
            }

            private void setProgressMessage(String message) {
                ProgressDialog dialog = InputEventHandler.this.progressDialog;
                if (dialog != null) {
                    dialog.setMessage(message);
                }
            }

            private void showResult(String message) {
                ProgressDialog dialog = InputEventHandler.this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The dialog is dismissed before the result is handed on, so the next step is not
                // shown behind a stale progress dialog.
                handleResponse(message);
            }

            @Override
            public void onError(final String code, final String message) {
                final MainFragment fragment = (MainFragment) fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(fragment, code, message);
                    }
                });
            }

            @Override
            public void onSuccess(String code, final String message) {
                final MainFragment fragment = (MainFragment) fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResult(message);
                    }
                });
            }

            @Override
            public void onProgress(String code, final String message) {
                final MainFragment fragment = (MainFragment) fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProgressMessage(message);
                    }
                });
            }
        };
        private ProgressDialog progressDialog;
        private long lastActivityTime = 0;
        private long lastActionTime = 0;
        /**
         * busy is cleared when an operation is created and set again when one is cancelled or
         * finished.
         */
        Boolean paymentDone = Boolean.FALSE;
        Boolean busy = Boolean.FALSE;

        InputEventHandler(MainFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        private void checkPaymentStatus() {
            final MainFragment fragment = (MainFragment) this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            String documentId = fragment.getCurrentDocument().getDocumentId();
            // A document without an id has nothing to query, so the panel is only refreshed.
            if (TextUtils.isEmpty(documentId)) {
                fragment.paymentController.refreshPanel();
            } else {
                fragment.setLoading(true);
                fragment.showBitmap(null);
                // Loading is turned on and the image cleared for the duration of the check. Both
                // outcomes turn loading off and refresh the panel, so the panel is never left in
                // the loading state.
                StatusChecker.checkStatus(documentId, new StatusChecker.StatusCallback() {
                    @Override
                    public void onError(String code, String message) {
                        fragment.setLoading(false);
                        fragment.paymentController.refreshPanel();
                    }

                    @Override
                    public void onResult(JSONObject response) {
                        fragment.setLoading(false);
                        fragment.paymentController.refreshPanel();
                    }
                });
            }
        }
    }
}

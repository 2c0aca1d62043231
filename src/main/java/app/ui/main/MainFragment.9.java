package app.ui.main;

import app.model.BaseModel;
import app.model.Client;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.PaymentChoice;
import app.model.Product;
import app.model.Store;
import types.DocumentType;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.CartView;
import controls.CardController;
import controls.PaymentController;
import analytics.Analytics;
import w0.CacheManager;
import w0.Clock;
import data.Metrics;
import w0.NumberUtils;
import w0.SessionState;
import k0.Logger2;
import yandex.YandexPay;
import dialog.ActiveRequest;
import com.mellelor.pos.ActDialogProduct;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.sberbank.SberAIDLService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends BaseFragment
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    private View connectedIndicator;

    private CartView cart;
    private EditText inputField;

    private PaymentController paymentController;
    private CardController actionMenu;

    private AutoCompleteTextView clientInput;
    private ArrayList<Client> clients;
    private Client selectedClient;
    private Store currentClient;

    private DocumentType saleMode;
    private String invoiceKey;
    private Document document;
    private Document cachedDocument;
    private ItemAdapter clientAdapter;

    private BroadcastReceiver receiver;
    private SberAIDLService sberService;

    private String pendingCashless;

    private View clientPanel;
    private View cartPanel;
    private View bonusPanel;
    private View actionsPanel;
    private View progressView;

    /**
     * One listener object for clicks, focus, editor actions, keys, payment, card and cart
     * callbacks, and Handler messages. It reaches the fragment only through a weak reference, so
     * every entry point returns early once get() yields null.
     */
    static class InputEventHandler implements View.OnClickListener,
            View.OnFocusChangeListener, TextView.OnEditorActionListener,
            PaymentController.PaymentListener,
            CardController.CardListener,
            CartView.ItemActionListener,
            View.OnKeyListener,
            Handler.Callback {

        private WeakReference fragmentRef;
        protected ActiveRequest activeRequest;
        private ProgressDialog progressDialog;
        private long lastActionTime = 0;
        Boolean busy = false;
        Boolean paymentDone = false;
        private long lastActivityTime = 0;


        /**
         * The progress dialog stays up until handleMessage gets 1001.
         */
        @Override
        public void startSberPayment(double amount) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            Log.v("TAG", "RfgMain onPaymentSber");
            progressDialog = ProgressDialog.show(fragment.getContext(),
                    "Connecting...", "UPOS Client", true, false);
            fragment.sberService.sendSale(amount, progressCallback);
        }

        /**
         * The progress dialog is shown before the context and integration checks. The paid amount
         * is set before the terminal call; the integration is looked up by the provider's name,
         * and none found means no payment starts.
         */
        @Override
        public void startYandexTerminal(double amount, PaymentChoice choice) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            progressDialog = ProgressDialog.show(fragment.getContext(),
                    "Connecting...", "YandexPay Terminal", true, false);

            if (fragment.getContext() == null) return;

            fragment.setPaidAmount(amount);
            // Called for its side effect; the returned document is not used here.
            fragment.getCurrentDocument();

            BaseModel bank = CacheManager.getIntegrationByName(choice.getProvider().getName());
            if (bank == null) return;

            YandexPay.startPayment(amount, bank.getId(), yandexCallback);
        }

        /**
         * busy is set here and not cleared in this method. finishPayment runs as soon as
         * sendPaymentData returns.
         */
        @Override
        public void startYandexPay() {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            busy = true;

            JSONObject postData = new JSONObject();
            try {
                // "data" is put as the two-character string "{}", not as a nested JSON object.
                postData.put("data", "{}");
                postData.put("transactionKey", YandexPay.newTransactionKey());
                postData.put("paymentMethod", "yandex_pay");
                postData.put("method", "MANUAL_CONFIRM");
                postData.put("terminal_type", "yandex-pay");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger2.logInfo("YANDEX", "meta >> " + postData);

            fragment.paymentController.sendPaymentData("yandex-pay", postData);
            fragment.finishPayment();
        }

        /**
         * The analytics event is logged for every mode; only modes 0 and 1 start anything.
         */
        @Override
        public void showQrPayment(double amount) {
            Analytics.logEvent("papp_click_payment_qrcode",
                    "sum", NumberUtils.formatMoney(amount)
            );

            int mode = SessionState.getMode();
            switch (mode) {
                case 0:
                    startQrIntent(amount);
                    break;
                case 1:
                    startQrPayment(amount);
                    break;
            }

        }


        /**
         * The product is added and totals recomputed before any dialog, so the dialog works on the
         * cart's last line.
         */
        @Override
        public void onPaymentSuccess(Product product, int status, double qty) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            fragment.cart.addProductWithQty(product, qty);
            fragment.cart.updateTotals();
            fragment.updateOrderSummary();

            // post defers the refocus until after the current event, once the cleared text is
            // applied.
            if (status == -4 && fragment.inputField != null) {
                fragment.inputField.setText(null);
                fragment.inputField.post(() -> focusSearchFieldAgain(fragment));
            }

            if (product.isPriceRequired()) {
                ArrayList<DocumentItem> items = fragment.cart.getItems();
                if (items != null && !items.isEmpty()) {
                    // Only the last cart line is checked, and only when its product code equals
                    // this product's, so the dialog edits the line just added.
                    int position = items.size() - 1;

                    DocumentItem item = items.get(position);
                    if (item != null && TextUtils.equals(item.getProduct().getCode(),
                            product.getCode())) {
                        // The dialog gets a new item built from the line, plus that line's
                        // position.
                        DocumentItem itemCopy = new DocumentItem(item);
                        fragment.showPriceDialog(itemCopy, position);
                    }
                }
            }
        }

        @Override
        public void onPaymentError(Product product, int status, String msg) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            fragment.cart.addProductWithNote(product, msg);
            fragment.cart.updateTotals();
            fragment.updateOrderSummary();

            if (status == -3 && fragment.inputField != null) {

                fragment.inputField.setText(null);
                fragment.inputField.post(() -> focusSearchFieldRetry(fragment));
            }


            // The quantity dialog is requested before the price dialog, with the new item's amount
            // set to 0; a product needing both gets both requests.
            if (product.isQuantityRequired()) {
                ArrayList<DocumentItem> items = fragment.cart.getItems();
                if (items != null && !items.isEmpty()) {
                    int position = items.size() - 1;

                    DocumentItem item = items.get(position);
                    if (item != null && TextUtils.equals(item.getProduct().getCode(),
                            product.getCode())) {
                        DocumentItem itemCopy = new DocumentItem(item);
                        itemCopy.setQuantity(0);
                        fragment.showQuantityDialog(itemCopy, position);
                    }
                }
            }

            if (product.isPriceRequired()) {
                ArrayList<DocumentItem> items = fragment.cart.getItems();
                if (items != null && !items.isEmpty()) {
                    int position = items.size() - 1;

                    DocumentItem item = items.get(position);
                    if (item != null && TextUtils.equals(item.getProduct().getCode(),
                            product.getCode())) {
                        DocumentItem itemCopy = new DocumentItem(item);
                        fragment.showPriceDialog(itemCopy, position);
                    }
                }
            }
        }

        /**
         * Marked products skip the quantity dialog. Dialogs are requested in order quantity,
         * price, marking.
         */
        @Override
        public void onPaymentCancelled(Product product, int status) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            fragment.cart.addProduct(product);
            fragment.cart.updateTotals();
            fragment.updateOrderSummary();

            if (status == -2 && fragment.inputField != null) {
                fragment.inputField.setText(null);
                fragment.inputField.post(() -> focusSearchField(fragment));
            }

            if (!product.isMarkingRequired() && product.isQuantityRequired()) {
                ArrayList<DocumentItem> items = fragment.cart.getItems();
                if (items != null && !items.isEmpty()) {
                    int position = items.size() - 1;
                    DocumentItem item = items.get(position);
                    if (item != null && TextUtils.equals(item.getProduct().getCode(),
                            product.getCode())) {
                        DocumentItem itemCopy = new DocumentItem(item);
                        itemCopy.setQuantity(0);
                        fragment.showQuantityDialog(itemCopy, position);
                    }
                }
            }

            if (product.isPriceRequired()) {
                ArrayList<DocumentItem> items = fragment.cart.getItems();
                if (items != null && !items.isEmpty()) {
                    int position = items.size() - 1;
                    DocumentItem item = items.get(position);
                    if (item != null && TextUtils.equals(item.getProduct().getCode(),
                            product.getCode())) {
                        DocumentItem itemCopy = new DocumentItem(item);
                        fragment.showPriceDialog(itemCopy, position);
                    }
                }
            }

            if (product.isMarkingRequired()) {
                ArrayList<DocumentItem> items = fragment.cart.getItems();
                if (items != null && !items.isEmpty()) {
                    int position = items.size() - 1;
                    DocumentItem item = items.get(position);
                    if (item != null && TextUtils.equals(item.getProduct().getCode(),
                            product.getCode())) {
                        DocumentItem itemCopy = new DocumentItem(item);
                        fragment.showMarkingDialog(itemCopy, position);
                    }
                }
            }
        }

        @Override
        public void onSubmitPayment(double cash, double giftCard, ArrayList<DocumentPayment> payments,
                                    String email, String ref) {
            long actionTime = Clock.now();
            // Millisecond debounce of 5000 ms; abs() also blocks when the clock steps backwards.
            // The stamp is set before any check below, so a submit rejected for an empty cart or a
            // missing client still blocks another for 5 s unless onViewReset or onViewDismissed
            // clears it.
            if (Math.abs(actionTime - lastActionTime) < 5000)
                return;
            lastActionTime = actionTime;

            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            if (!fragment.cart.hasItems()) {
                fragment.paymentController.showEmptyCart();
                return;
            }

            Map<String, String> event = new HashMap<>();
            event.put("mSelectedClient", ""+fragment.selectedClient);
            
            String client_id = LibHelper.getAppClientId("");
            // The selection is replaced when nothing is selected, its code is blank, or its code
            // differs from the stored app client id. A blank stored id picks the first default
            // client; otherwise the client with exactly that code. With no match the previous
            // selection stays.
            if (fragment.selectedClient == null ||
            		TextUtils.isEmpty(fragment.selectedClient.getCode()) || 
            		!fragment.selectedClient.getCode().equals(client_id)) {

                event.put("setClientID", ""+client_id);
                for (Client client : fragment.clients) {
                	if (TextUtils.isEmpty(client_id)) {
                		if (client != null && client.isDefault()) {
                            event.put("setClientName", ""+client.getName());
                            fragment.selectedClient = new Client(client);
                            break;
                		}
                	} else {
                        if (client != null && client.getCode().equals(client_id)) {
                            event.put("setClientName", ""+client.getName());
                            fragment.selectedClient = new Client(client);
                            break;
                        }
                	}
                }
            }

            // Checks run in a fixed order (client set, client code, store set, store code), and
            // each shows one toast and stops the submit.
            if (fragment.selectedClient == null) {
                try {
                    LibHelper.showToast(fragment.getActivity(),
                            R.string.err_missing_client, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // clearFocus then requestFocus makes the field gain focus anew even if it already
                // had it, so the focus listener runs again.
                if (fragment.clientInput != null) {
                    fragment.clientInput.clearFocus();
                    fragment.clientInput.requestFocus();
                }

                return;
            }
            
            if (TextUtils.isEmpty(fragment.selectedClient.getCode())) {
                try {
                    LibHelper.showToast(fragment.getActivity(),
                            R.string.err_default_client, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (fragment.clientInput != null) {
                    fragment.clientInput.clearFocus();
                    fragment.clientInput.requestFocus();
                }

                return;
            }
           
             
            if (fragment.currentClient == null) {
                try {
                    LibHelper.showToast(fragment.getActivity(), R.string.err_missing_org,
                            Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            if (TextUtils.isEmpty(fragment.currentClient.getCode())) {
                try {
                    LibHelper.showToast(fragment.getActivity(),
                            R.string.err_default_org, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            // Type 1 sets hasCash and type 2 sets hasCashless; other types set neither. Example:
            // types [1, 2] give mixed = true, and [2, 2] give false.
            boolean hasCashless = false, hasCash = false;
            for (DocumentPayment payment : payments) {
                int type = payment.getType();
                switch (type) {
                case 1:
                    hasCash = true;
                    break;
                case 2:
                    hasCashless = true;
                    break;
                }
            }
            boolean mixed = hasCash && hasCashless;

            // Only the first type-2 payment with a non-empty card ref copies its card data onto
            // the current document; later ones are ignored.
            for (DocumentPayment payment : payments) {
                int type = payment.getType();
                String code = payment.getReceiptCode();
                if (type == 2 && !TextUtils.isEmpty(code)) {
                    Document document = fragment.getCurrentDocument();
                    document.setCardRef(code);
                    document.setRrn(payment.getRrn());
                    document.setAuthCode(payment.getAuthCode());
                    document.setCardMask(payment.getCardMask());
                    break;
                }
            }

            // A blank email gives an empty list, not a list holding "".
            ArrayList<String> emails = new ArrayList<>();
            if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            }

            // Emails go on a new Client built from the selection, so fragment.selectedClient keeps
            // its own emails.
            Client client = new Client(fragment.selectedClient);
            client.setEmails(emails);

            Document document = fragment.buildSaleDocument(fragment.currentClient,
                    client, cash, giftCard, payments, ref);

            if (document != null) {
                Analytics.logEvent("papp_document_start_payment",
                        "KKT", DeviceMode.getDeviceName(),
                        "uuid", document.getUuid(), "number", document.getNumber());

                // On device type 10 the paymentType passed on is the last payment's description,
                // or "" when there are no payments.
                if (DeviceMode.getDeviceType() == 10
                        && fragment.paymentController.isReadyForPayment()) {
                    String paymentType = "";
                    for (DocumentPayment payment : payments) {
                        paymentType = payment.getDescription();
                    }
                    fragment.startYarosKkmIntent(document, paymentType);

                } else {
                    // hasCash and mixed come from the payment scan above.
                    fragment.submitDocument(document, hasCash, mixed, null);
                }
            } else {
                try {
                    LibHelper.showToast(fragment.getActivity(),
                            R.string.err_missing_document, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onItemAction(int action, DocumentItem item, int position) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            switch (action) {
                case R.id.action_cancel:
                    fragment.cancelDocument();
                    break;
                case 2131361935:
                    fragment.showDocumentDiscountDialog();
                    break;
                case R.id.action_change_price:
                    // Non-cashiers and non-SALE modes may always change the price; a cashier in
                    // SALE mode may only when the product requires a price.
                    if (!LibHelper.isCashier() || fragment.saleMode != DocumentType.SALE
                            || item.getProduct().isPriceRequired()) {
                        fragment.showPriceDialog(item, position);
                        break;
                    } else {
                        try {
                            LibHelper.showToast(fragment.getActivity(),
                                    R.string.err_change_price, Toast.LENGTH_SHORT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                case R.id.action_change_discount:
                    fragment.showDiscountDialog(item, position);
                    break;
                case R.id.action_change_qty:
                    fragment.showQuantityDialog(item, position);
                    break;
            }
        }

        /**
         * Nothing starts if the fragment or its activity is gone.
         */
        @Override
        public void openProductDialog(Product product) {
            MainFragment fragment = (MainFragment) fragmentRef.get();

            if (fragment != null) {
                Intent intent = new Intent(fragment.getActivity(), ActDialogProduct.class);
                intent.putExtra("arg_object", product);
                Activity activity = fragment.getActivity();
                if (activity != null)
                    activity.startActivity(intent);
            }
        }

        @Override
        public void onClick(View v) {
            handleClick(v, v != null ? v.getId() : 0);
        }


        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            final int viewId = v != null ? v.getId() : 0;
           
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return false;
            switch (viewId) {
                case R.id.product_search_field: {
                    // 3 is EditorInfo.IME_ACTION_SEARCH. Returning true consumes the action
                    // whether or not a code was applied.
                    if (actionId == 3 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        if (activeRequest != null)
                            activeRequest.dismiss();

                        fragment.inputField.clearFocus();
                        fragment.inputField.requestFocus();

                        // A text that isMatching accepts is not passed to applyCode.
                        if (fragment.actionMenu.isMatching(fragment.getSearchText())) {
                            return true;
                        }

                        fragment.actionMenu.applyCode(fragment.getSearchText());

                        return true;
                    }
                }
                break;
                case R.id.client_input: {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (fragment.clientInput != null) {
                            String key = fragment.clientInput.getText().toString().trim();
                            // Matching is by whole search name, case ignored. Two or more matches
                            // count as no match and leave the selection unchanged.
                            if (!TextUtils.isEmpty(key)) {
                                // A client is picked only when exactly one search name matches
                                Client client = null;
                                boolean single = false;
                                for (Client item : fragment.clients) {
                                    if (key.equalsIgnoreCase(item.getSearchName())) {
                                        if (!single) {
                                            client = item;
                                            single = true;
                                        } else {
                                            single = false;
                                            break;
                                        }
                                    }
                                }

                                if (single) {
                                    Log.v("CLIENT", "setSelectedClient >> frgMain 3897");
                                    Map<String, String> context = new HashMap<>();
                                    context.put("func", "client set with search");

                                    // The id is stored before selecting, so the stored id and the
                                    // selection agree when onSubmitPayment compares them.
                                    LibHelper.setAppClientId(client.getCode());
                                    fragment.setSelectedClient(client);
                                }

                                fragment.clientInput.clearFocus();
                                fragment.clientInput.requestFocus();
                            } else {
                                // With an empty field, Enter opens the full drop-down. post runs
                                // it after the current key event is handled.
                                fragment.clientInput.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragment.clientInput != null)
                                            fragment.clientInput.showDropDown();
                                    }
                                });
                            }
                        }

                        if (activeRequest != null)
                            activeRequest.dismiss();

                        return true;
                    }
                }
                break;
            }

            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int viewId = v != null ? v.getId() : 0;
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            // Posting lets the focus change finish before onClientFieldFocused runs.
            if (viewId == R.id.client_input && hasFocus) {
                v.post(() -> onClientFieldFocused(fragment));
            }
        }

        /**
         * Clears the submit debounce so the next submit after a reset is accepted at once.
         */
        @Override
        public void onViewReset(View v) {
            lastActionTime = 0;
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            checkMode();
            fragment.updateOrderSummary();
        }

        @Override
        public void onViewDismissed(View v) {
            lastActionTime = 0;
        }

        /**
         * The YandexPay payment is cancelled only while paymentDone is false.
         */
        @Override
        public void onStop2() {

            if (!paymentDone) {
                YandexPay.cancel(yandexCallback);
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }


        /**
         * Returning false for an unknown what lets the Handler's own handleMessage run.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1001: {
                    // UPOS service connection result
                    Dialog dialog = progressDialog;
                    if (dialog != null && dialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // msg.obj is expected to hold a Boolean for 1001.
                    boolean init = (Boolean) msg.obj;
                    if (!init) {
                        Log.v("FrgMain", "Сервис UPOS недоступен. Установите приложение \"Сбербанк Эквайринг\".");
                    }
                    return true;
                }
                case 1:
                    checkPaymentStatus2();
                    return true;
                case 1000:
                    handleResponse((String) msg.obj);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Sets the clicked client as the selection. The fragment is held weakly, as in
     * InputEventHandler.
     */
    private static class ClientItemClickListener implements AdapterView.OnItemClickListener {
        private WeakReference fragmentRef;

        ClientItemClickListener(MainFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment != null && fragment.clientAdapter != null) {
                Client client = fragment.clientAdapter.getItem(position);
                if (client != null) {
                    String client_id = client.getCode();

                    // Ids containing "prefix_temp_id" are blanked only for the metrics event; the
                    // stored app client id below still uses the full code.
                    if (!TextUtils.isEmpty(client_id) && client_id.contains("prefix_temp_id")) {
                        client_id = "";
                    }

                    Metrics.logEvent("client_selected",
                            "client_id", client_id,
                            "client_discount", client.getDiscount(),
                            "client_name", client.getName());
                }

                Log.v("CLIENT", "setSelectedClient >> frgMain 3678");
                Map<String, String> context = new HashMap<>();
                context.put("func", "client set with click");

                LibHelper.setAppClientId(client.getCode());
                fragment.setSelectedClient(client);
            }
        }
    }
}

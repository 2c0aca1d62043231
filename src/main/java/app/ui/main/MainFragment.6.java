package app.ui.main;

import analytics.Analytics;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import barcode.BarcodeScanner;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.sberbank.SberAIDLService;
import display.DisplayCommand;
import types.DocumentParams;
import types.DocumentType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import app.model.ApiResult;
import app.model.CashAccount;
import app.model.Client;
import app.model.Document;
import app.model.OrderItem;
import app.model.Store;
import org.json.JSONException;
import org.json.JSONObject;
import app.resources.CartView;
import app.resources.ListPanel;
import app.resources.PaymentPanel;
import app.resources.WeakCallbackHandler;
import pspclient.PaymentClient;
import pspclient.PaymentClientFactory;
import pspresponse.PaymentResponse;
import pspresponse.TransactionResponse;
import init.AppInitializer;
import w0.AppSettings;
import w0.CacheManager;
import w0.NumberUtils;

/**
 * Main sale screen. It holds the working document in cachedDocument, the cart, and the payment
 * panel. It also handles results returned from external payment and fiscal apps by request code,
 * and reacts to changes in shared preferences.
 */
public class MainFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public PaymentClient dataStore;
    private CartView cart;
    private PaymentPanel paymentController;
    private InputEventHandler clickHandler;
    private EditText inputField;
    private AutoCompleteTextView clientInput;
    private BroadcastReceiver receiver;
    private ListPanel actionMenu;
    private View clientPanel, actionsPanel, connectedIndicator, cartPanel, progressView;
    private Document cachedDocument;
    private String accountId, lastPrefKey, invoiceKey;
    private DocumentType saleMode;
    private Store currentClient;
    private ClientListAdapter clientAdapter;
    private Client selectedClient;
    private String pendingCashless;
    private Document mkassaDoc;
    private Document yakassaDoc;

    private WeakCallbackHandler scanner;

    public void checkout() {
        // With no fiscal profile all checks are skipped and payment starts at once.
        if (TextUtils.isEmpty(DeviceMode.getFiscalProfile())) {
            // Recalculate first so the payment starts from the current total.
            cachedDocument.recalculate();
            paymentController.startPayment(cachedDocument.getTotal());
            inputField.clearFocus();
            clientInput.clearFocus();
        } else {
            // Only modes 2, 0 and 6 run the checks below. Other fiscal modes go straight to
            // payment.
            boolean showMessage = DeviceMode.getMode() == 2 || DeviceMode.getMode() == 0
                    || DeviceMode.getMode() == 6;

            if (showMessage) {
                String str = findUnusedName();
                // A non-empty name blocks checkout behind a non-cancelable dialog. Mode 6 shows a
                // fixed text, and the other modes include the name.
                if (!TextUtils.isEmpty(str)) {
                    new AlertDialog.Builder(getContext()).setTitle(2131953094).setMessage(DeviceMode.getMode() == 6 ? LibApp.getAppResources().getString(2131952705) :
                            LibApp.getAppResources().getString(2131952706, str)
                    ).setCancelable(false).setPositiveButton(2131952351, null).show();
                    return;
                }

                // more than one group means the document has to be split
                TreeSet<String> nomenclatureGroups = collectGroupNames();
                // Each group is listed on its own numbered line with its cart total, starting at
                // 1, for example "1) <group> <total>". Payment is not started.
                if (nomenclatureGroups.size() > 1) {
                    StringBuilder summary = new StringBuilder();
                    int index = 1;
                    for (String group : nomenclatureGroups) {
                        summary.append(index + ") ").append(NumberUtils.formatGroupName(group)).append(" ")
                                .append(NumberUtils.formatMoney(cart.getTotalByCode(group))).append("\n");
                        index++;
                    }
                    Resources res = LibApp.getAppResources();
                    Bundle args = new Bundle();
                    args.putString("arg_dialog_title", res.getString(2131952777));
                    args.putString("arg_dialog_msg", res.getString(2131952761, "" + nomenclatureGroups.size(), summary));
                    showDialog(2131362263, args);
                    return;
                }
            }

            cachedDocument.recalculate();
            paymentController.startPayment(cachedDocument.getTotal());

            inputField.clearFocus();
            clientInput.clearFocus();
        }
    }

    public void updateItemPrice(String id, int position, double d, String des) {
        cart.setItemPrice(id, position, d, des);
        cart.refresh();
    }

    public void updateItemDiscount(String id, int position, double d, String des) {
        cart.setItemDiscount(id, position, d, des);
        cart.refresh();
    }

    /**
     * Unlike the other item updates, a note change does not refresh the cart.
     */
    public void updateItemNote(String id, int position, String str3, String str) {
        cart.setItemNote(id, position, str3, str);
    }

    public void updateItemQuantity(String id, int position, double d) {
        cart.setItemQuantity(id, position, d);
        cart.refresh();
    }

    public void updateItemAmount(String id, int position, double d) {
        cart.setItemAmount(id, position, d);
        cart.refresh();
    }

    public void applyNomenclatureList(List list) {
        actionMenu.setItems(list);
    }

    public void openOrder(OrderItem orderItem) {
        applyClient(orderItem);
    }

    public void loadDocument(Document document) {
        applyDocument(document, true);
    }

    /**
     * A null document is replaced by an empty one of the current sale mode (SALE if none is set),
     * and a toast is shown.
     */
    public void applyDocument(Document document, boolean loadToPayment) {
        if (document != null) {
            // normal document
        } else {
            DocumentParams params = new DocumentParams(saleMode != null ? saleMode : DocumentType.SALE);
            document = new Document(params);
            try {
                LibHelper.showToast(getActivity(), 2131953090, Toast.LENGTH_SHORT);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        cachedDocument = new Document(document);
        // The staff id is filled in before the name lookup below, because the name is looked up by
        // that id.
        if (TextUtils.isEmpty(cachedDocument.getStaffId())) {
            cachedDocument.setStaffId(LibHelper.getUdsCompanyId());
        }
        cachedDocument.setStaffName(CacheManager.getStaffName(cachedDocument.getStaffId()));
        Client client = null;
        // saleMode is taken from the document before the action bar and cart calls, so they follow
        // the loaded type.
        saleMode = cachedDocument.getParams().getType();
        applyActionBarColor();
        updateActionBarTitle();
        cart.clear();
        cart.setDocumentType(saleMode);
        cart.setItems(cachedDocument.getItems());
        cart.setOptions(cachedDocument.getOptions());
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("func", "frgMain 1076");
        eventParams.put("mSelectedClient 1", "" + selectedClient);
        // The default store is the fallback client when the document names no account.
        client = CacheManager.getDefaultStoreOr(null);
        switch (saleMode) {
            case SALE:
                // For a sale, the account code on the incoming document's "to" side wins.
                // Otherwise the default store becomes the recipient.
                CashAccount account = document.getTarget();
                if (account != null && !TextUtils.isEmpty(account.getCode())) {
                    client = CacheManager.getClientByCode(account.getCode());
                } else if (client != null) {
                    cachedDocument.setTarget(client);
                    // the client's own discount applies when the document has none
                    if (client.getDiscount() != 0 && TextUtils.isEmpty(cachedDocument.getDiscountType()) && cachedDocument.getDiscount() == 0) {
                        cachedDocument.setDiscount(client.getDiscount());
                        cachedDocument.setDiscountType("client");
                    }
                }
                // The store from the arguments is the seller only when it has a code.
                if(currentClient != null && !TextUtils.isEmpty(currentClient.getCode())) {
                    cachedDocument.setSource(currentClient);
                }
                break;
            case RETURN_SALE:
                // This mirrors SALE with the sides swapped. The client is the "from" side and the
                // store is the "to" side.
                CashAccount account1 = document.getSource();
                if (account1 != null && !TextUtils.isEmpty(account1.getCode())) {
                    client = CacheManager.getClientByCode(account1.getCode());
                } else if (client != null) {
                    cachedDocument.setSource(client);
                    if (client.getDiscount() != 0 && TextUtils.isEmpty(cachedDocument.getDiscountType()) && cachedDocument.getDiscount() == 0) {
                        cachedDocument.setDiscount(client.getDiscount());
                        cachedDocument.setDiscountType("client");
                    }
                }
                if(currentClient != null && !TextUtils.isEmpty(currentClient.getCode())) {
                    cachedDocument.setTarget(currentClient);
                }
                break;
            default:
                break;
        }
        selectedClient = client;
        eventParams.put("mSelectedClient 2", ""+selectedClient);
        if (clientInput != null) {
            clientInput.setText(client != null ? client.getName() : "");
            clientInput.clearFocus();
            inputField.requestFocus();
        }
        // The discount is applied after the items and any client discount, so the cart shows the
        // final values.
        cart.setDiscount(cachedDocument.getDiscount(), cachedDocument.getDiscountType());
        cart.refresh();
        // The payment panel reloads only when asked to. applyDocument(doc, false) leaves it as it
        // is.
        if (loadToPayment) {
            paymentController.reload();
        }
        inputField.requestFocus();
    }

    /**
     * docId is stored as the staff id and docNum as the staff name.
     */
    public void setDocumentIds(String docId, String docNum) {
        if (cachedDocument == null) {
            getCurrentDocument();
        }
        cachedDocument.setStaffId(docId);
        cachedDocument.setStaffName(docNum);
    }

    public void showBitmap(Bitmap bitmap) {
        paymentController.showBitmap(bitmap);
    }

    public void showItems(List list) {
        paymentController.showItems(list);
    }

    public void showTransaction(String terminalId, String totalSum, String rrnNumber, long updatedAt) {
        paymentController.showTransaction(terminalId, totalSum, rrnNumber, updatedAt);
    }

    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        applyActionBarColor();
        updateActionBarTitle();
        updateDisplaySize();

        // All seven caches must be present. If any one is missing, the loading dialog is shown
        // instead of refreshAll.
        if (!CacheManager.hasCacheData("cache_products") ||
                !CacheManager.hasCacheData("cache_registers") ||
                !CacheManager.hasCacheData("cache_shifts") ||
                !CacheManager.hasCacheData("cache_clients") ||
                !CacheManager.hasCacheData("cache_categories") ||
                !CacheManager.hasCacheData("cache_categories_settings") ||
                !CacheManager.hasCacheData("cache_accounts")) {
            Bundle args2 = new Bundle();
            args2.putString("arg_dialog_msg", LibApp.getAppResources().getString(2131952722));
            args2.putBoolean("arg_disc_load", false);
            showDialog(2131362237, args2);
        } else {
            refreshAll();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("AAA", "FRG requestCode >> " + requestCode);
        Log.d("AAA", "FRG resultCode >> " + resultCode);
        Log.d("AAA", "FRG data >> " + data);
        switch (requestCode) {
            case 22: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.d("AAA", "data >> " + data);
                    Log.d("AAA", "data.response >> " + data.getStringExtra("result_data"));
                    // A result that is not valid JSON is dropped here with no message.
                    try {
                        JSONObject resp = new JSONObject(data.getStringExtra("result_data"));
                        // A missing "status" defaults to "ERROR", so only the literal "OK"
                        // fiscalizes the document.
                        if (resp.optString("status", "ERROR").equals("OK")) {
                            Analytics.logEvent("papp_document_created", "KKT", "YaKassa", "uuid", yakassaDoc.getUuid(), "number", yakassaDoc.getNumber());
                            yakassaDoc.setFiscalized(true);
                            yakassaDoc.setFiscalData(resp.toString());
                            try {
                                // The qr string is split on '&'. Every part that contains
                                // "fd_number" anywhere yields the text after its first '=', and
                                // the last such part wins. For example "fn=7&fd_number=42" gives
                                // "42". A part with no '=' throws, which ends the loop without
                                // failing the document.
                                String[] queryKeys = resp.optString("qr", "").split("&");
                                for (String key1 : queryKeys) {
                                    if (key1.indexOf("fd_number") >= 0) {
                                        String fdNumber = key1.split("=")[1];
                                        yakassaDoc.setFdNumber(fdNumber);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                            yakassaDoc.setResult(new ApiResult(new ApiResult(true, 0, "", "")));
                            // A missing "cashless" flag counts as cash. The pending terminal id is
                            // stored only for cashless results.
                            boolean isCash = !resp.optBoolean("cashless", false);
                            if (!isCash) {
                                yakassaDoc.setTerminalId(pendingCashless);
                            }
                            yakassaDoc.setUrl(resp.optString("qr", ""));

                            // Online documents with an integration configured go to
                            // saveDocumentSimple. All others go to finishDocument with the same
                            // flags.
                            if (LibHelper.isIntegrationConfigured() && yakassaDoc.isUdsRequired()) {
                                saveDocumentSimple(yakassaDoc, isCash, false, null,false, true);
                            } else {
                                finishDocument(yakassaDoc, isCash, false, null, false,true);
                            }
                        } else {
                            Analytics.logEvent("papp_document_error_created", "KKT", "YaKassa", "error", resp.optString("errorDescription", getString(2131951877)), "uuid", yakassaDoc.getUuid(), "number", yakassaDoc.getNumber());
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                LibHelper.showMessage(getActivity(), resp.optString("errorDescription", getString(2131951877)), "YaKassa");
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                break;
            }

            case 25:
            case 26: {
                if (data != null) {
                    Log.d("AAA", "data >> " + data);
                    Log.d("AAA", "data.response >> " + data.getStringExtra("response"));
                    try {
                        JSONObject resp = new JSONObject(data.getStringExtra("response"));
                        // A missing "errorCode" counts as an error, so only an explicit false
                        // means success.
                        if (!resp.optBoolean("errorCode", true)) {
                            Analytics.logEvent("papp_payment_pospayua_success");
                            // In the split layout the result becomes one part of the split, and
                            // the "data" object may be null here. Outside the split layout it
                            // completes or cancels the whole payment.
                            if (TextUtils.equals(paymentController.currentLayout, "PanelPayment.SplitLayout")) {
                                paymentController.addSplitPayment(resp.optJSONObject("data"));
                            } else {
                                JSONObject json5 = resp.optJSONObject("data");
                                if (json5 == null) {
                                    json5 = new JSONObject();
                                }
                                try {
                                    json5.put("terminal_type", "pospay_ua");
                                } catch (JSONException e) {

                                }
                                // Codes 25 and 26 share the parsing. 25 completes the payment and
                                // 26 cancels it.
                                if (requestCode == 25) {
                                    paymentController.completePayment("pospay_ua", json5);
                                } else {
                                    paymentController.cancelPayment();
                                }
                            }
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                LibHelper.showMessage(getActivity(), resp.optString("errorDescription", getString(2131951877)), "AinurPos Payments");
                            }
                            Analytics.logEvent("papp_payment_pospayua_cancel");
                        }
                    } catch (JSONException ex) {

                    }
                }
                break;
            }
            case 13: {
                if (resultCode == Activity.RESULT_OK) {
                    Analytics.logEvent("papp_payment_qrcode_success");
                    JSONObject json5 = new JSONObject();
                    try {
                        json5.put("terminal_type", "qrpass");
                    } catch (JSONException e) {

                    }
                    paymentController.completePayment("qrpass", json5);
                } else {
                    Analytics.logEvent("papp_payment_qrcode_cancel");
                }
                break;
            }

            case 2: {
                // The barcode goes through preferences and searchBarcodeFromPrefs, the same call
                // onResume makes. It is put straight into the search field only when preferences
                // are unavailable.
                String barcode = BarcodeScanner.parseResult(resultCode, data).getText();
                if (barcode != null) {
                    SharedPreferences pref = LibApp.getPreferences();
                    if (pref != null) {
                        pref.edit().putString("arg_barcode", barcode).apply();
                        searchBarcodeFromPrefs();
                    } else {
                        fillSearchField(barcode, 2131362343);
                    }
                }
                break;
            }

            case 32:
            case 33: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A missing "code" defaults to -1 and shows the error dialog. Only 0 is
                    // success. In the split layout a success does nothing here.
                    int code = data.getExtras().getInt("code", -1);
                    if (code == 0) {
                        if (!TextUtils.equals(paymentController.currentLayout, "PanelPayment.SplitLayout")) {
                            try {
                                JSONObject json6 = new JSONObject();
                                HashMap meta = (HashMap) data.getExtras().getSerializable("metadata");
                                String terminalType = (String) meta.get("method");
                                try {
                                    JSONObject data6 = new JSONObject();
                                    // The "terminal" method reads the "data" extra and prints its
                                    // print_view. Any other method reads the "transaction" extra
                                    // instead. If parsing fails the payment still proceeds, just
                                    // without a "data" key.
                                    if (terminalType.equals("terminal")) {
                                        data6 = new JSONObject(data.getExtras().getString("data", ""));
                                        String printData = data6.optString("print_view", "");
                                        if (!printData.isEmpty()) {
                                            ArrayList<String> viewData = new ArrayList<>();
                                            viewData.add(printData);
                                            AppSettings.sendTextRequest(viewData, null, true);
                                        }
                                    } else {
                                        data6 = new JSONObject(data.getExtras().getString("transaction", ""));
                                    }
                                    json6.put("data", data6);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                json6.put("method", meta.get("method"));
                                json6.put("request_id", data.getExtras().getString("request_id"));
                                json6.put("terminal_type", "lifepay_ru");

                                Log.v("LIFEPAY", "meta >> " + json6);

                                // 32 completes the payment and 33 cancels it.
                                if (requestCode == 32) {
                                    Analytics.logEvent("PAPP_LifepayPayment", "operation", "payment");
                                    paymentController.completePayment("lifepay_ru", json6);
                                } else {
                                    Analytics.logEvent("PAPP_LifepayPayment", "operation", "cancel");
                                    paymentController.cancelPayment();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Bundle json6 = new Bundle();
                                json6.putString("arg_dialog_title", getString(2131953078));
                                json6.putString("arg_dialog_msg", "LIFE POS Checkout, response error.\nCan't found data.");
                                showDialog(2131362193, json6);
                            }
                        }
                    } else {
                        String msg = data.getExtras().getString("message", "");
                        Bundle json6 = new Bundle();
                        json6.putString("arg_dialog_title", getString(2131953078));
                        json6.putString("arg_dialog_msg", "LIFE POS Checkout, code: " + code + ",\n" + msg);
                        showDialog(2131362193, json6);
                    }
                }
                break;
            }

            case 505: {

                handleMkassaResult(data, resultCode);

            }
            default:
                break;

        }

        Log.d("AAA", "START CHECK");

        // Every request code reaches this point, including the ones already handled in the switch
        // above. The PSP handling below runs only when parseResult returns a non-null response.
        PaymentResponse baseResponse = dataStore.parseResult(requestCode, resultCode, data);
        Log.d("AAA", "baseResponse = "+baseResponse);
        if(baseResponse != null) {
            boolean isTransResponse = baseResponse instanceof TransactionResponse;
            Log.d("AAA", "isTransResponse = "+isTransResponse);
            if(isTransResponse) {
                TransactionResponse resp = (TransactionResponse) baseResponse;
                // An empty rrn is treated as a cancelled payment. In the split layout the rrn is
                // added along with the result code as a string.
                if (!TextUtils.isEmpty(resp.getRrn())) {
                    if (TextUtils.equals(paymentController.currentLayout, "PanelPayment.SplitLayout")) {
                        String resultString = String.valueOf(resp.getResultCode());
                        paymentController.addSplitTerminalPayment(resp.getRrn(), resultString);
                    } else {
                        JSONObject json5 = new JSONObject();
                        try {
                            json5.put("terminal_type", "psppay");
                            json5.put("rrn", resp.getRrn());
                        } catch (JSONException e) {

                        }
                        paymentController.completePayment("psppay", json5);
                    }
                }
                else {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        LibHelper.showMessage(getActivity(), "Payment canceled.", "PSP Payment");
                    }
                }
            }
            else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    LibHelper.showToast(getActivity(), baseResponse.getMessage(), Toast.LENGTH_LONG);
                }
                Log.d("AAA", "Trans is NOT");
                Log.d("!isTransResponse", baseResponse.getMessage());


            }
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        Log.d("FrgMain", "onCreate: ");
        SharedPreferences pref = LibApp.getPreferences();
        if (pref != null) {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
        CacheManager.init2(LibApp.getContext(), LibHelper.getClient());
        VolleyApiClient.getInstance(LibApp.getContext());

        // A saved state takes precedence over the fragment arguments. The keys match those written
        // in onSaveInstanceState.
        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            currentClient = (Store) args.getSerializable("arg_store");
            lastPrefKey = args.getString("arg_shift_id", "");
            invoiceKey = args.getString("arg_register_id", "");
            accountId = args.getString("arg_account_id", "");
            cachedDocument = (Document) args.getSerializable("arg_doc");
            // The sale mode comes from the restored document, or SALE when there is none.
            saleMode = cachedDocument != null ? cachedDocument.getParams().getType() : DocumentType.SALE;

            // for yakassa
            yakassaDoc = (Document) args.getSerializable("arg_yakassa_doc");
            pendingCashless = args.getString("arg_yakassa_terminal_id", "");

            mkassaDoc = (Document) args.getSerializable("mkassa_doc");
        }
        this.loadCurrentClient();
        this.loadTaxSettings();
        // With no document, a temporary one is created with a "prefix_temp_id" plus random UUID
        // id.
        if (cachedDocument == null) {
            DocumentParams params = new DocumentParams(saleMode != null ? saleMode : DocumentType.SALE);
            loadDocument(new Document("prefix_temp_id" + UUID.randomUUID().toString(), params));
        }

        clickHandler = new InputEventHandler(this);
        scanner = new WeakCallbackHandler(clickHandler);

        AppInitializer.initialize();
        // dataStore is created last and used in onActivityResult for every request code.
        dataStore = PaymentClientFactory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return inflater.inflate(2131558654, parent, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = requireActivity();
        activity.unregisterReceiver(receiver);

        SharedPreferences pref = LibApp.getPreferences();
        if (pref != null) {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CacheManager.resetCaches();
    }

    @Override
    public void onPause() {
        // The splash screen is sent to the customer display before pausing. Failures are logged to
        // analytics and not rethrown.
        if (LibApp.isCustomerDisplayEnabled()) {
            HashMap<String, String> logData = new HashMap<>();
            try {
                LibApp.getCustomerDisplay().send(DisplayCommand.Screen.Splash.INSTANCE);
            } catch (Exception ex) {
                logData.put("error", ex.getLocalizedMessage());
                logData.put("fun", "frg main onPause send show splash");
                Analytics.logEventWithParams("papp_client_display_error", logData, null);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client list is requested only while a customer display is enabled.
        if (LibApp.isCustomerDisplayEnabled()) {
            requestClientList();
        }
        searchBarcodeFromPrefs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate. "arg_store" is written only when a
        // store is set.
        outState.putSerializable("arg_doc", getCurrentDocument());
        outState.putString("arg_shift_id", lastPrefKey);
        outState.putString("arg_register_id", invoiceKey);
        outState.putString("arg_account_id", accountId);
        if(currentClient != null) {
            outState.putSerializable("arg_store", currentClient);
        }
        outState.putSerializable("arg_yakassa_doc", yakassaDoc);
        outState.putSerializable("mkassa_doc", mkassaDoc);
        outState.putString("arg_yakassa_terminal_id", pendingCashless);
        cart.saveState(outState);
        actionMenu.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys are handled. A change to the catalog list recreates the whole
        // activity.
        switch (key) {
            case "pref_empty_qty":
                // When the empty-quantity preference is absent, empty quantities are shown.
                actionMenu.setShowEmptyQty(sharedPreferences.getBoolean(key, true));
                break;

            case "pref_catalog_list": {
                Activity activity = requireActivity();
                activity.recreate();
                break;


            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        updatePanelVisibility();

        updateOrderSummary();

        // The service is started only when it is not already running. It is bound on every onStart
        // and unbound in onStop.
        if(!SberAIDLService.serviceRunning) {
            Intent startServiceIntent = new Intent(getActivity(), SberAIDLService.class);
            getActivity().startService(startServiceIntent);
        }
        Intent bindIntent = new Intent(getActivity(), SberAIDLService.class);
        getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unbindService(serviceConnection);

        // This cancels only the Volley requests tagged "FrgMain".
        VolleyApiClient.cancelRequests("FrgMain");
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SberAIDLService.LocalBinder binder = (SberAIDLService.LocalBinder) iBinder;
            // sberService stays null until the bind completes, and is null again after a
            // disconnect.
            sberService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            sberService = null;
        }
    };


    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
        bindViews(view);
        // The saved cart and menu state are restored before loadDocument fills the cart from the
        // document.
        cart.restoreState(args);
        actionMenu.restoreState(args);
        loadDocument(cachedDocument);

        // With fiscal configuration the cart panel is hidden and the actions panel and connected
        // indicator are shown. Without it, the reverse.
        if (isFiscalConfigured()) {
            cartPanel.setVisibility(View.GONE);
            actionsPanel.setVisibility(View.VISIBLE);
            connectedIndicator.setVisibility(View.VISIBLE);
        } else {
            cartPanel.setVisibility(View.VISIBLE);
            actionsPanel.setVisibility(View.GONE);
            connectedIndicator.setVisibility(View.GONE);
        }

        // An empty string is passed when there is no store.
        applyDocumentId(currentClient != null ? currentClient.getCode() : "");
    }
}

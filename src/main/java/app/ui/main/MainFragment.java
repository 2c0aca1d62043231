package app.ui.main;
import app.model.ApiResult;
import app.model.Client;
import app.model.Document;
import app.model.DocumentItem;
import app.model.CashAccount;
import app.model.ItemLink;
import app.model.OrderItem;
import app.model.Product;
import app.model.Store;

import types.DocumentType;
import types.ItemKind;
import printer.PrinterResult;
import printer.PrinterState;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.WeakCallbackHandler;
import app.resources.CartView;
import app.resources.PaymentPanel;
import app.resources.ListPanel;

import analytics.Analytics;
import app.atol.AtolUtils;
import checkbox.KktApiClient;
import cloudkkt.CloudKktClient;
import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.sberbank.SberAIDLService;
import fiscal.newcas.ShiftCallback;
import k0.Logger2;
import payment.PaymentClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import w0.AppSettings;
import w0.CacheManager;
import w0.ErrorReporter;

public class MainFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Store currentClient;

    private BroadcastReceiver receiver;

    private Document document;

    private SberAIDLService sberService;

    private WeakCallbackHandler printerHandler;

    private InputEventHandler clickHandler;

    private EditText inputField;

    private CartView cart;

    public PaymentClient dataStore;

    private Client selectedClient;

    private ArrayList clients;

    private AutoCompleteTextView clientInput;

    private View progressView;

    private View clientPanel;

    private PaymentPanel paymentController;

    private ItemAdapter clientAdapter;

    private ListPanel actionMenu;

    private View cartPanel;

    private View bonusPanel;

    private View actionsPanel;

    private View connectedIndicator;

    private Document cachedDocument;

    private Document document2;

    private DocumentType saleMode;

    private String pendingId;

    private String lastPrefKey;
    private String invoiceKey;
    private String accountId;

    /**
     * Clears the app client id and selects the default store, or null when there is none.
     */
    private void clearCart() {
        LibHelper.setAppClientId(null);
        setSelectedClient(CacheManager.getDefaultStoreOr(null));
    }

    /**
     * Shows a blocking spinner named after the connected KKT, or after the device when none is
     * set. Returns a callback that closes it and, on success, goes on to registerDevice(item).
     */
    private ShiftCallback createLoadingCallback(final OrderItem item) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String deviceName = LibApp.getKkt() != null ? LibApp.getKkt().getName() : DeviceMode.getDeviceName();
        progress.setMessage(LibApp.getInstance().getString(2131952702, deviceName));
        progress.setCancelable(false);
        progress.show();

        return new ShiftCallback() {
            @Override
            public void onFinished() {
                try {
                    if (progress.isShowing()) progress.dismiss();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                registerDevice(item);
            }

            @Override
            public void onError(Object value) {
                try {
                    if (progress.isShowing()) progress.dismiss();
                    String message = "";
                    // The error value may be text or a string resource id. Anything else falls
                    // back to a generic message.
                    if (value instanceof String) {
                        message = (String) value;
                    } else if (value instanceof Integer) {
                        message = LibApp.getInstance().getString((Integer) value);
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(2131953078);
                    builder.setMessage(TextUtils.isEmpty(message) ? LibApp.getInstance().getString(2131952173) : message);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * Shows nothing for a successful result or when the fragment has no context.
     */
    private void showErrorDialog(ApiResult apiResult) {
        Context context = getContext();
        Resources rs = getResources();
        if (context != null && !apiResult.getStatus()) {
            try {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(rs.getString(2131953196, String.valueOf(apiResult.getResultCode())));
                b.setMessage(rs.getString(2131953195, apiResult.getResultDesc() + "\n" + apiResult.getParamDesc()));
                b.setPositiveButton(2131952351, null);
                b.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Downloads a document's lines and applies them. For a non-empty Errors array, only the first
     * entry is shown, with code -1 when it has none. A null response or a missing Data object
     * shows a generic error.
     */
    private void loadDocumentLines(String docId, final boolean offline) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(2131952754));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiClient.requestDocument("FrgMain", docId, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                onSuccess((JSONObject) response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                ErrorReporter.showError(ErrorReporter.getDetails(error));
                Logger2.logError(error);
            }

            public void onSuccess(JSONObject response) {
                try {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                if (response != null) {
                    JSONArray errors = response.optJSONArray("Errors");
                    if (errors != null && errors.length() > 0) {
                        JSONObject error = errors.optJSONObject(0);
                        if (error != null) {
                            showErrorDialog(new ApiResult(false, error.optInt("Code", -1), error.optString("Text", ""), ""));
                        }
                        // If the first error entry is not an object, this returns without any
                        // message.
                        return;
                    } else {
                        JSONObject data = response.optJSONObject("Data");
                        if (data != null) {
                            try {
                                // A parse failure in Lines is only printed, and no error reaches
                                // the user.
                                AppSettings.saveLines(data.getJSONArray("Lines"), offline);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            return;
                        }
                    }
                }
                ErrorReporter.showError("");
            }
        });
    }

    /**
     * The dialog is handed to FiscalResultListener, and this method never dismisses it.
     */
    private DeviceMode.DocumentCallback createDocumentListener(Document document, Context context, boolean cash, boolean mixed, Integer paymentOption) {
        Analytics.logEvent("papp_document_try_create",
                "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952700));
        progress.setCancelable(false);
        progress.show();
        return new FiscalResultListener(this, document, progress, cash, mixed, paymentOption, context);
    }

    /**
     * Returns empty while the field is not yet bound; otherwise returns the trimmed text.
     */
    private String getSearchText() {
        if (inputField == null) {
            return "";
        }
        return inputField.getText().toString().trim();
    }

    /**
     * Tags a bill with its payment kind and routes it by KKT type. A null bill only shows a toast.
     */
    private void submitDocument(Document bill, boolean cash, boolean mixed, Integer paymentOption) {
        if (bill == null) {
            try {
                LibHelper.showToast(getActivity(), 2131953093, Toast.LENGTH_LONG);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // The bill stays not completed until a sending path finishes it.
        bill.setFiscalized(false);
        // Меняем признак оплаты документа
        String paidText = "";
        // Mixed wins over cash, so mixed and cash both true still gives "cash,noncash".
        if (mixed) {
            paidText = "cash,noncash";
        } else if (cash) {
            paidText = "cash";
        } else {
            paidText = "noncash";
        }
        bill.setPaymentType(paidText);
        bill.setPaymentOption(paymentOption);

        // When this check stops the bill, its payment type and option have already been written.
        if(bill.getPayments() == null) {
            try {
                LibHelper.showToast(getContext(), 2131953093, Toast.LENGTH_SHORT);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        dispatchByKktType(bill, cash, mixed, paymentOption);
    }

    /**
     * Moves the same stock amount through every component of a SET product. Each linked child is
     * adjusted once per link, even if it was reached before. Only the recursion into nested sets
     * is limited by processed, so a cycle of sets ends instead of looping forever.
     */
    private void updateLinkedTotals(double amount, String totalField, Product parentProduct, Set<String> processed) {
        // Only SET products have components. Any other kind is a no-op.
        if (parentProduct.getTypeInfo().getKind() != ItemKind.SET) return;
        for (ItemLink link : (Collection<ItemLink>) parentProduct.getLinks().values()) {
            Product childProduct = CacheManager.getProductById(link.getProductId());
            // Components missing from the product cache are skipped silently.
            if(childProduct == null) continue;
            childProduct.setStock(totalField,childProduct.getStock(totalField) + amount);
            childProduct.setTotalStock(childProduct.getTotalStock() + amount);
            if (childProduct.getTypeInfo().getKind() != ItemKind.SET) continue;
            String childId = childProduct.getId();
            if (processed.contains(childId)) continue;
            processed.add(childId);
            updateLinkedTotals(amount, totalField, childProduct, processed);
        }
    }

    /**
     * fetchTaxUrl is passed on as finalizeDocument's printing flag, and print is passed on as
     * fromTune.
     */
    private void finishDocument(Document bill, boolean cash, boolean mixed, Integer paymentOption, boolean fetchTaxUrl, boolean print) {
        finalizeDocument(bill, cash, mixed, paymentOption, fetchTaxUrl, print, null);
    }

    /**
     * Applies a saved document to the cached stock. A SALE takes quantities from its store, and a
     * RETURN_SALE puts them back into its target store. Selling 3 units with stock 10 leaves 7;
     * returning 2 brings it to 9.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void applyDocumentTotals(Document bill) {
        Map<String, Product> productMap = CacheManager.getProductsMap();

        String totalField = "";
        int sign = 1;
        switch (bill.getParams().getType()) {
            case SALE:
                totalField = bill.getSource().getId();
                sign = -1;
                break;
            case RETURN_SALE:
                totalField = bill.getTarget().getId();
                sign = 1;
                break;
            default:
                Logger2.log("default: " + bill.getParams().getType());
        }

        for (DocumentItem item : (ArrayList<DocumentItem>) bill.getItems()) {
            Product product = productMap.get(item.getProduct().getId());
            // Lines whose product is not cached leave stock untouched.
            if (product == null) continue;

            double adjustment = sign * item.getQuantity();
            product.setStock(totalField,product.getStock(totalField) + adjustment);
            product.setTotalStock(product.getTotalStock() + adjustment);

            if (product.getTypeInfo().getKind() == ItemKind.SET) {
                // Seeding processed with the set itself stops a component that links back to it
                // from expanding it again.
                Set<String> processed = new HashSet<>();
                processed.add(product.getId());
                updateLinkedTotals(adjustment, totalField, product, processed);
            }
        }
        // The whole product map is saved once, after all lines, not once per line.
        CacheManager.saveProducts(new ArrayList<>(productMap.values()), true);
    }

    /**
     * Returns the sorted, distinct group names of top-level cart lines. Lines with a parent id are
     * skipped, and lines without a group count under the default group.
     */
    private TreeSet collectGroupNames() {
        String defaultGroup = DeviceMode.getDefaultGroup();
        ArrayList<DocumentItem> lineItems = getCurrentDocument().getItems();
        TreeSet set = new TreeSet();
        for (DocumentItem item : lineItems) {
            if (!TextUtils.isEmpty(item.getParentId())) continue;
            String groupName = TextUtils.isEmpty(item.getProduct().getGroup()) ? defaultGroup : item.getProduct().getGroup();
            set.add(groupName);
        }
        return set;
    }

    /**
     * Saves the document and updates local stock and cart before printing and sending. Because of
     * this order, the local state reflects the document even when the early return below skips
     * printing and upload.
     */
    final void finalizeDocument(Document doc, boolean cash, boolean mixed, Integer paymentOption, boolean printing, boolean fromTune, TreeMap linesMap) {
        Analytics.logEvent(
                "doc_saved",
                "sum",
                doc.getTotal(),
                "change",
                doc.getChange(),
                "currency",
                LibHelper.getCurrency(),
                "doc_type",
                doc.getParams().getTypeName(),
                "doc_number",
                doc.getNumber()
        );
        if (doc.getParams().getType() == DocumentType.RETURN_SALE) {
            Analytics.logEvent(
                    "PAPP_FreeReturn_createDoc",
                    "docNum",
                    doc.getNumber(),
                    "docId",
                    doc.getId()
            );
        }
        CacheManager.addOrUpdateDocument(doc);
        applyDocumentTotals(doc);
        // When the document holds every cart line, the sale is complete. Otherwise it was a
        // partial payment, and the cart keeps only the lines still unpaid.
        if (doc.getItems().size() == cart.getItems().size()) {
            onDocSenderFinished(doc, cash, mixed);
        } else {
            cart.setItems(paymentController.getRemainingItems());
            paymentController.update(doc, null);
        }

        // If either store id carries the temporary prefix, the document stays local: nothing is
        // printed and nothing is sent to the server.
        String returnId = doc.getTarget().getId();
        String saleId = doc.getSource().getId();
        if ((!TextUtils.isEmpty(returnId) && returnId.contains("prefix_temp_id")) || (!TextUtils.isEmpty(saleId) && saleId.contains("prefix_temp_id")))
            return;

        Log.v("AASS", "Check Print >> " + printing);
        // The fiscal success paths pass false here, so only the non-fiscal paths print through
        // sendDocument.
        if (printing) {
            sendDocument(doc, linesMap, Boolean.TRUE, cash);
        }
        sendDocumentToServer(doc, true, fromTune, linesMap);

        if (doc.getParams().getType() == DocumentType.RETURN_SALE) {
            Analytics.logEvent(
                    "PAPP_FreeReturn_createDoc",
                    "docNum",
                    doc.getNumber(),
                    "docId",
                    doc.getId()
            );
        }
    }

    private void updatePanelVisibility() {
        // The views are null until the layout is bound, so nothing changes before that.
        if (actionsPanel == null || bonusPanel == null || connectedIndicator == null) return;
        if (isFiscalConfigured()) {
            actionsPanel.setVisibility(View.GONE);
            bonusPanel.setVisibility(View.VISIBLE);
            connectedIndicator.setVisibility(View.VISIBLE);
        } else {
            actionsPanel.setVisibility(View.VISIBLE);
            bonusPanel.setVisibility(View.GONE);
            connectedIndicator.setVisibility(View.GONE);
        }
    }

    private boolean isDialogShown() {
        FragmentManager fm = getParentFragmentManager();
        if (fm == null) return false;
        // The disconnect dialog is found by the string form of its view id, so it must be added
        // under that same tag.
        Fragment found = fm.findFragmentByTag(String.valueOf(R.id.dlg_disconnect));
        return found != null;
    }

    // Picks the sending path by the configured KKT type
    private void dispatchByKktType(Document bill, boolean cash, boolean mixed, Integer paymentOption) {
        // Types 3, 6, 8, 11 and 13 fiscalize only when the payment panel enables it. Otherwise the
        // document is finished locally with printing on. Unlisted types fall to default.
        switch (DeviceMode.getMode()) {
            case 0:
                // The driver prints the receipt unless the printer is set never to print.
                sendToKktDriver(bill, cash, mixed, paymentOption, !AtolUtils.isPrinterNeverPrint());
                break;
            case 1:
                sendKktDocument(bill, cash, mixed, paymentOption);
                break;
            case 2:
                sendToMobileKkt(bill, cash, mixed, paymentOption);
                break;
            case 3:
                if (paymentController.isFiscalEnabled()) {
                    sendToEvotor(bill, cash, mixed, paymentOption);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
            case 4:
                sendToCloudKkt(bill, cash, mixed, paymentOption);
                break;
            case 5:
                saveDocument(bill, cash, mixed, paymentOption);
                break;
            case 6:
                Log.v("VCHASNO", "KKT_CHECKBOX >> ");
                if (paymentController.isFiscalEnabled()) {
                    sendToTaxService(bill, cash, mixed, paymentOption);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
            case 7:
                sendKktDocumentWithOperator(bill, cash, mixed, paymentOption);
                break;
            case 8:
                if (paymentController.isFiscalEnabled()) {
                    sendToNcasKkt(bill, cash, mixed, paymentOption);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
            case 9:
                sendToPosCenter(bill, cash, mixed, paymentOption);
                break;
            case 11:
                if (paymentController.isFiscalEnabled()) {
                    Context ctx = requireContext();
                    DeviceMode.DocumentCallback callback = createDocumentListener(bill, ctx, cash, mixed, paymentOption);
                    LibApp.getKkt().registerDocument(callback, bill);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
            case 12:
                startSaleActivity(bill);
                break;
            case 13:
                Log.v("VCHASNO", "KKT_VCHASNO_UA >> ");
                if (paymentController.isFiscalEnabled()) {
                    submitDocumentToTerminal(bill, cash, mixed, paymentOption);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
            default:
                // When an integration is configured, documents that need it go through
                // saveDocumentSimple. The same choice follows every fiscal success.
                if (LibHelper.isIntegrationConfigured() && bill.isUdsRequired()) {
                    saveDocumentSimple(bill, cash, mixed, paymentOption, true, false);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
        }
    }

    private boolean isFiscalConfigured() {
        // Counts as configured only when all three keys are non-empty and the current store has a
        // non-empty id.
        if (!TextUtils.isEmpty(lastPrefKey) && !TextUtils.isEmpty(invoiceKey) && !TextUtils.isEmpty(accountId)) {
            CashAccount store = currentClient;
            if (store != null && !TextUtils.isEmpty(store.getId())) {
                return true;
            }
        }
        return false;
    }

    private void sendToCloudKkt(Document bill, boolean cash, boolean mixed, Integer paymentOption) {
        final Context context = getContext();
        // Fails before any dialog is shown if the fragment is detached. The callbacks reuse this
        // context.
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952693));
        progress.setCancelable(false);
        progress.show();
        CloudKktClient.sendDocument(bill, new CloudKktClient.ResultCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
                try {
                    if (progress.isShowing()) progress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                String storeId;
                // Fiscal data is tied to the store the goods leave on a sale or return to on a
                // return. Other types are logged and use an empty store id.
                switch (bill.getParams().getType()) {
                    case SALE:
                        storeId = bill.getSource().getId();
                        break;
                    case RETURN_SALE:
                        storeId = bill.getTarget().getId();
                        break;
                    default:
                        Logger2.log("default: " + bill.getParams().getType());
                        storeId = "";
                        break;
                }
                Log.v("SSS", "Milo response >> " + response);
                Store store = CacheManager.getStoreById(storeId);
                String storeName = store != null ? store.getName() : null;
                // A bill without a fiscal sign resets the receipt counter before its fiscal data
                // is saved.
                if (TextUtils.isEmpty(bill.getFiscalSign())) {
                    AppSettings.cancelPending();
                }
                AppSettings.printFiscalReceipt(bill, response, storeName, CloudKktClient.getRegistrationNumber(),
                        CloudKktClient.getFactoryNumber(), CloudKktClient.getFiscalStorageNumber(),
                        CloudKktClient.getTaxpayerId(), CloudKktClient.getCashierName(), CloudKktClient.getShiftNumber(),
                        Boolean.TRUE);
                // The bill is marked fiscalized after its fiscal data is saved and before it is
                // finished, so the finishing path sees a fiscalized bill.
                bill.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && bill.isUdsRequired()) {
                    saveDocumentSimple(bill, cash, mixed, paymentOption, false, true);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, false, true);
                }
                // The receipt opens only after the finishing path has been started.
                CloudKktClient.openReceipt(context, CloudKktClient.getReceiptData(response));
            }

            @Override
            public void onError(String code, String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", "" + code, "uuid",
                        bill.getUuid(), "number", bill.getNumber());
                try {
                    if (progress.isShowing()) progress.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + code);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // F1–F12 append a group separator (GS) to the search text
    private boolean onSearchKey(View view, int code, KeyEvent event) {
        Log.v("SEARCH", "key>>" + code + "   event>>" + event);
        // Function keys are consumed on both key down and key up, so they never reach the field as
        // input. The separator is appended only on key up, once per press.
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) {
            if (KeyEvent.ACTION_UP == event.getAction()) {
                Editable editable = inputField.getText();
                if (editable != null) {
                    char key = '\u001d';
                    editable.append(key);
                    String str = editable.toString();
                    // Setting the text again and moving the cursor to the end lets further input
                    // continue after the separator.
                    inputField.setText(str);
                    inputField.setSelection(str.length());
                }
            }
            return true;
        }
        return false;
    }

    private void sendToKktDriver(Document bill, boolean cash, boolean mixed, Integer paymentOption, boolean printReceipt) {
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();
        AtolUtils.registerDocument(getContext(), bill, printReceipt, new AtolUtils.ResultCallback() {
            @Override
            public void onSuccess() {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
                try {
                    if (progress.isShowing()) progress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                bill.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && bill.isUdsRequired()) {
                    saveDocumentSimple(bill, cash, mixed, paymentOption, false, true);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, false, true);
                }
            }

            @Override
            public void onError(int code, String message) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", "" + code, "uuid",
                        bill.getUuid(), "number", bill.getNumber());
                try {
                    if (progress.isShowing()) progress.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // The callback may arrive after the fragment has detached, so the dialog is
                    // shown only while a context exists.
                    Context context = getContext();
                    if (context != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(LibApp.getInstance().getString(2131953095) + ": " + code);
                        builder.setMessage(message);
                        builder.setCancelable(false);
                        builder.setPositiveButton(2131952351, null);
                        builder.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * sberService is null until the service binds and again after it disconnects.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sberService = ((SberAIDLService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sberService = null;
        }
    };

    /**
     * On success, continues with dispatchAction. Code "990" shows a short toast with the message,
     * and any other code goes to PrinterState.
     */
    private void handleDocumentError(OrderItem item, Context context, PrinterResult result) {
        if (result.isSuccess()) {
            dispatchAction(item);
        } else {
            switch (result.getCode()) {
                case "990":
                    LibHelper.showToast(context, result.getMessage(), Toast.LENGTH_SHORT);
                    break;
                default:
                    PrinterState.showError(context, result);
            }
        }
    }

    private void sendToTaxService(Document bill, boolean cash, boolean mixed, Integer paymentOption) {
        final Context context = getContext();
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
        final ProgressDialog progress = new ProgressDialog(context);
        // Style 0 is ProgressDialog.STYLE_SPINNER, as in the other paths.
        progress.setProgressStyle(0);
        progress.setMessage(LibApp.getInstance().getString(2131952697));
        progress.setCancelable(false);
        progress.show();
        KktApiClient.sendDocument(bill, new KktApiClient.KktApiCallback() {
            @Override
            public void onSuccess(JSONObject jSONObject) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Print
                TreeMap treeMap = new TreeMap();
                // The service's receipt text is split on newlines and printed locally, and tax_url
                // is stored on the bill. Without result_data the bill is still fiscalized and
                // finished, just without printing.
                JSONObject optJSONObject = jSONObject.optJSONObject("result_data");
                if (optJSONObject != null) {
                    String optString = optJSONObject.optString("tax_url", "");
                    String[] split = optJSONObject.optString("text", "").split("\n");
                    ArrayList arrayList = new ArrayList();
                    for (String line : split) {
                        arrayList.add(line);
                    }
                    printLines(TextUtils.isEmpty(bill.getFiscalSign()), arrayList, optString, Boolean.TRUE);
                    bill.setUrl(optString);
                }
                bill.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && bill.isUdsRequired()) {
                    saveDocumentWithProgress(bill, cash, mixed, paymentOption, false, true, treeMap);
                } else {
                    // The TreeMap passed on here is always empty.
                    finalizeDocument(bill, cash, mixed, paymentOption, false, true, treeMap);
                }
            }

            @Override
            public void onError(String code, String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", "" + code, "uuid", bill.getUuid(), "number", bill.getNumber());
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + code);
                    builder.setMessage(errorMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

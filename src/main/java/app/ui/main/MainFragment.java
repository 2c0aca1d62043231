/*
 * Runs the sale and return screen. A cart, a client picker and a product list feed one working
 * Document, which getCurrentDocument rebuilds from the cart, the chosen client and the current
 * store. On payment, buildSaleDocument copies it and submitDocument routes the copy by
 * DeviceMode.getMode() to one of many fiscal senders; each success path ends in finalizeDocument,
 * which caches the document, adjusts stock, may print it and uploads it. Shift opening goes
 * through dispatchAction, an optional sync step and registerDevice. InputEventHandler, holding
 * only a weak reference, receives all clicks, editor actions and panel callbacks; external payment
 * apps answer through onActivityResult.
 */
package app.ui.main;

import types.DocumentType;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import app.clientdisplay.CartListener;
import app.model.CashAccount;
import app.model.Client;
import app.model.Document;
import app.model.DocumentItem;
import app.model.OrderItem;
import app.model.PaymentChoice;
import app.model.Store;
import app.resources.BaseDialogActivity;
import app.resources.CartView;
import app.resources.ListPanel;
import app.resources.PaymentPanel;
import paymentdata.PurchaseRequest;
import paymentdata.RefundRequest;
import app.ui.base.DocumentHost;
import com.mellelor.pos.lib.Callbacks;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.sberbank.SberAIDLService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONObject;
import w0.CacheManager;
import w0.Clock;
import w0.NumberUtils;
import k0.Logger2;
import credentials.CredentialStore;
import credentials.LifePayIntents;
import init.AppInitializer;
import app.model.ApiResult;
import app.model.ItemLink;
import app.model.Product;
import types.ItemKind;
import printer.PrinterResult;
import printer.PrinterState;
import android.view.KeyEvent;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import app.resources.WeakCallbackHandler;
import analytics.Analytics;
import app.atol.AtolUtils;
import checkbox.KktApiClient;
import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.VolleyApiClient;
import fiscal.newcas.ShiftCallback;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import w0.AppSettings;
import w0.ErrorReporter;
import ofd.OfdApi;
import ofd.Ofd24Api;
import mkassa.FiscalHelper;
import app.clientdisplay.PresentationHandler;
import vchasno.VchasnoApi;
import cloudkkt.CloudKktClient;
import fiscal.client.FiscalClient;
import posaz.PosAzClient;
import app.dialog.BaseDialogSheet;
import android.content.DialogInterface;
import android.view.Window;
import app.model.Client2;
import types.TaxMode;
import android.app.Activity;
import com.mellelor.pos.lib.PosRequests;
import com.mellelor.pos.lib.VolleyApiClient.ApiCallback;
import java.io.Serializable;
import w0.AppState;
import app.model.Shift;
import cashbox.CashboxClient;
import aman.ReportClient;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.Display;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import android.view.ViewGroup;
import app.barcode.BarcodeResult;
import types.DocumentParams;
import java.util.UUID;
import payment.PaymentClient;
import payment.PaymentClientFactory;
import paymentdata.PaymentResponse;
import paymentdata.TransactionResponse;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;
import payment.YandexCallback;
import com.android.volley.Request;
import com.mellelor.pos.ServiceSync;
import android.Manifest;
import android.net.Uri;
import android.os.Looper;
import odengi.ODengiClient;
import w0.DeviceInfo;
import w0.SessionState;
import app.model.BaseModel;
import app.model.DocumentPayment;
import android.app.Dialog;
import android.os.Message;
import android.view.inputmethod.EditorInfo;
import yandex.YandexPay;
import kkt.AnalyticsClient;
import com.mellelor.pos.ActDialogProduct;
import sber.ServiceCallback;

public class MainFragment extends BaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, PaymentPanel.Host {

    /**
     * The single listener object handed to the payment panel, the product list, the cart and every
     * button and text field. onCreate builds it before bindViews runs, because bindViews passes it
     * to each widget; it also serves as the callback behind the scanner handler.
     */
    private InputEventHandler clickHandler;

    private Document document;
    private Document draftDocument;
    /**
     * The working document of the screen. onCreate restores it from "arg_doc" or creates an empty
     * one with a temporary id, applyDocument replaces it with a copy of whatever is loaded, and
     * getCurrentDocument rewrites its parties, items and discount from the cart each time it is
     * read.
     */
    private Document cachedDocument;
    /**
     * The chosen counterparty, or null when none is chosen. getCurrentDocument uses it as the
     * target of a sale and as the source of a return; onPay and onSubmitPayment may replace it
     * with a default or matching client from clients before a document is built.
     */
    private Client selectedClient;
    /**
     * cart, paymentController and actionMenu are created in bindViews, and most public methods use
     * them without a null check, so those methods only work once onViewCreated has run.
     */
    private CartView cart;
    private PaymentPanel paymentController;
    private ListPanel actionMenu;
    /**
     * Replaced wholesale by updateClientList. onPay and onSubmitPayment search it for the default
     * or app-selected client, the client field's editor action searches it by search name, and
     * handleClientLimit counts it.
     */
    private ArrayList<Client> clients;
    /**
     * Shift id from LibHelper.getShiftId. Together with invoiceKey (register id), accountId and
     * the current store id it decides isFiscalConfigured, and buildSaleDocument copies all three
     * ids onto each new document.
     */
    private String lastPrefKey;
    private String invoiceKey;
    private String accountId;
    /**
     * Refreshes the product list when a "products_updated" broadcast arrives. bindViews
     * unregisters any earlier instance before registering a new one, and onDestroy unregisters it.
     */
    private BroadcastReceiver receiver;
    /**
     * SALE or RETURN_SALE in the paths shown. It decides which side of a document is the store and
     * which the client, the action bar colour and title, and whether the bonus dialogs may open on
     * checkout.
     */
    private DocumentType saleMode;
    /**
     * The store used as the store side of each document. loadCurrentClient always assigns a
     * non-null instance, and applyDocumentId overwrites its id in place.
     */
    private Store currentStore;
    /**
     * cartPanel is shown while no shift is configured, and actionsPanel with connectedIndicator
     * once isFiscalConfigured is true; the code always flips them together in opposite directions.
     */
    private View cartPanel;
    private View actionsPanel;
    private View clientPanel;
    private View bonusPanel;
    private View connectedIndicator;
    private View progressView;

    private EditText inputField;
    private AutoCompleteTextView clientInput;
    private ItemAdapter clientAdapter;

    private SberAIDLService sberService;
    /**
     * Tracks the bound payment service. onStart binds it with BIND_AUTO_CREATE and onStop unbinds
     * it; sberService is null until the binding completes and again after a disconnect, and both
     * payment entry points return silently while it is null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sberService = ((SberAIDLService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            sberService = null;
        }
    };
    /**
     * Created by PaymentClientFactory in onCreate. startPspPayment sends purchase and refund
     * requests through it, and onActivityResult offers every returning result to its
     * parseResponse.
     */
    public PaymentClient dataStore;

    /**
     * Request code for the external KKM app started by startYarosKkmIntent; onActivityResult
     * matches it to finish yakassaDoc.
     */
    private static final int REQ_YAROS_PAYMENT = 22;
    /**
     * The payment description passed to startYarosKkmIntent. It decides the "cashless" flag of the
     * request and becomes the terminal id of a cashless result; it is saved under
     * "arg_yakassa_terminal_id".
     */
    private String pendingCashless;
    /**
     * The document handed to the external activity by startSaleActivity. handleMkassaResult
     * completes it when request 505 returns, and it survives recreation through "mkassa_doc".
     */
    private Document document2;
    private View firstView;
    private View secondView;
    private View thirdView;
    private View fourthView;

    private WeakCallbackHandler printerHandler;
    private String pendingId;
    private String savedText;
    private String lastText;
    /**
     * The document held while the external KKM app runs. onSaveInstanceState stores it under
     * "arg_yakassa_doc" and onCreate reads it back, so a result that arrives after the fragment is
     * recreated can still be applied.
     */
    private Document yakassaDoc;

    /**
     * Wraps clickHandler, whose handleMessage treats message 1 as a QR payment status poll;
     * restartTimer posts that message with a five second delay.
     */
    private WeakCallbackHandler scanner;


    /**
     * Holds the fragment weakly, so the client dropdown does not keep a destroyed fragment alive.
     */
    private static class ClientItemClickListener implements AdapterView.OnItemClickListener {
        private WeakReference fragmentRef;

        ClientItemClickListener(MainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            // A cleared reference or a missing adapter makes the click a no-op.
            MainFragment mainFragment = (MainFragment) fragmentRef.get();
            if (mainFragment != null) {
                if (mainFragment.clientAdapter != null) {
                    // Position i indexes the adapter's filtered list, the same list the dropdown
                    // rows were drawn from, so it names the row that was tapped.
                    Client client = mainFragment.clientAdapter.getItem(i);
                    if (client != null) {
                        String id = client.getId();
                        // Temporary client ids are not reported
                        Analytics.logEvent("client_selected",
                                "client_id", !TextUtils.isEmpty(id) && id.contains("prefix_temp_id") ? "" : id,
                                "client_discount", client.getDiscount(),
                                "client_name", client.getName()
                        );
                    Log.v("CLIENT", "setSelectedClient >> frgMain 3678");
                    HashMap<String, String> customerData = new HashMap<>();
                    customerData.put("func", "client set with click");
                    // The app-wide client id is set first: onPay and onSubmitPayment compare the
                    // selected client with it and fall back to searching clients when the two
                    // differ.
                    LibHelper.setAppClientId(client.getId());
                    mainFragment.setSelectedClient(client);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Despite its name, opens a shift through VchasnoApi.openShift behind a blocking spinner.
     * Success dismisses the spinner and continues with registerDevice; an error shows a dialog
     * instead, and the device is not registered. dispatchAction uses it for device mode 13.
     */
    private void loadClientWithProgress(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(2131952712));
        // Not cancelable, so the spinner only closes from one of the two callbacks below.
        progressDialog.setCancelable(false);
        progressDialog.show();
        VchasnoApi.openShift(new VchasnoApi.Callback() {
            @Override
            public void onError(String status, String message) {
                // Dismissing and building the dialog can fail after the fragment has left the
                // screen; the catch keeps that from escaping the callback.
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(2131953078);
                    // An empty error message falls back to a generic resource string, so the
                    // dialog never shows a blank body.
                    String msg = TextUtils.isEmpty(message)
                            ? LibApp.getAppResources().getString(2131952173)
                            : message;
                    builder.setMessage(msg);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Shows the add-client dialog that handleClientLimit allows. With the
     * "show_confirm_add_client" preference true, which is its default, a confirmation dialog opens
     * first with a title and a formatted message; with it false the second dialog id opens at once
     * with empty arguments.
     */
    private void confirmAddClientDialog() {
        boolean showConfirm = LibApp.getPreferences().getBoolean("show_confirm_add_client", true);

        if (showConfirm) {
            Resources res = LibApp.getAppResources();
            String title = res.getString(2131953039);
            String message = res.getString(2131952701,
                    res.getString(2131951713));
            Bundle bundle = new Bundle();
            bundle.putString("arg_dialog_title", title);
            bundle.putString("arg_dialog_msg", message);
            showDialog(2131362218, bundle);
        } else {
            showDialog(2131362192, new Bundle());
        }
    }

    /**
     * Entry point after a register is picked. With printer checks enabled, handleDocumentError
     * queries the printer first and calls dispatchAction only when that check succeeds; otherwise
     * dispatchAction runs at once.
     */
    private void applyClient(OrderItem item) {
        if (PrinterState.isEnabled()) {
            handleDocumentError(item);
        } else {
            dispatchAction(item);
        }
    }

    /**
     * Connects the second screen to the cart. The listener pushes cart contents on each change,
     * and it is also called once by hand so the display shows the current cart without waiting for
     * the next edit. onResume calls this only when a second screen exists.
     */
    private void requestClientList() {
        final HashMap<String, String> customerData = new HashMap<>();
        // The shared map collects error details for analytics each time the listener's push fails.
        CartListener cl = list -> updateCustomerDisplay(customerData, list);
        cart.setChangeListener(cl);
        cl.onItemsChanged(cart.getItems());
    }

    /**
     * Reloads the shift, register and account ids from LibHelper. onCreate, refreshAll and both
     * successful shift-open paths call it, so isFiscalConfigured and later documents see the
     * newest ids.
     */
    private void loadTaxSettings() {
        lastPrefKey = LibHelper.getShiftId();
        invoiceKey = LibHelper.getRegisterId();
        accountId = LibHelper.getAccountId();
    }

    /**
     * Clears the app-wide client id before the selection, so a later onPay does not pick the old
     * client back up from that id.
     */
    private void clearSelectedClient() {
        LibHelper.setAppClientId(null);
        setSelectedClient(null);
    }

    /**
     * Fallback chain: the helper's store, then the cached store by id, then a new Store with the
     * cached name. After this, currentStore is never null.
     */
    private void loadCurrentClient() {
        String storeId = LibHelper.getStoreId();
        Store store = LibHelper.getStore();
        if (store == null) store = CacheManager.getStoreById(storeId);
        if (store == null) {
            String storeName = CacheManager.getStoreNameById(storeId);
            store = new Store(storeId, storeName);
        }
        // Even a store found on the first or second try may lack a name; the name is then looked
        // up from the cache by the same id.
        if (TextUtils.isEmpty(store.getName())) {
            store.setName(CacheManager.getStoreNameById(storeId));
        }
        // The field gets its own Store instance built from the one found; applyDocumentId later
        // changes this instance's id directly.
        currentStore = new Store(store);
    }

    /**
     * Builds the document that is sent for payment from a copy of the working document. The third
     * and fourth values become the received and change amounts, the fifth list becomes the
     * payments, and a non-empty productCode keeps only the cart lines of that tax group. Returns
     * null when preferences are unavailable or the type is neither SALE nor RETURN_SALE.
     */
    private Document buildSaleDocument(Store sender, Client receiver, double discount,
                                       double tax, ArrayList extras, String productCode) {
        // No preferences means no document; callers show an error toast on null.
        if (LibApp.getPreferences() == null) return null;

        // A sender without a name is replaced by the cached store with the same id when one
        // exists, so the document carries the store's name.
        if (TextUtils.isEmpty(sender.getName())) {
            Store temp = CacheManager.getStoreById(sender.getId());
            if (temp != null) sender = new Store(temp);
        }

        // getCurrentDocument first syncs the working document with the cart; the copy then gets
        // its own date, number, amounts and ids below.
        Document doc = new Document(getCurrentDocument());
        DocumentType type = doc.getParams().getType();
        doc.setDate(Clock.nowSeconds());

        // Filtering example: with default group "A" and lines whose tax systems are "A", "" and
        // "B", productCode "A" keeps the first two lines and productCode "B" keeps only the third.
        if (TextUtils.isEmpty(productCode)) {
            doc.setItems(cart.getItems());
        } else {
            ArrayList<DocumentItem> items = new ArrayList<>();
            String defaultCode = DeviceMode.getDefaultGroup();

            for (DocumentItem item : cart.getItems()) {
                String label = item.getProduct().getTaxSystem();
                if (productCode.equals(label)
                        || (TextUtils.isEmpty(label) && productCode.equals(defaultCode))) {
                    // Each kept line is added as a new DocumentItem built from the cart's line.
                    items.add(new DocumentItem(item));
                }
            }
            doc.setItems(items);
        }

        // A document without a staff id is attributed to the logged-in username, and its staff
        // name is looked up from that id.
        if (TextUtils.isEmpty(doc.getStaffId())) {
            doc.setStaffId(LibHelper.getUsername());
        }

        doc.setStaffName(CacheManager.getStaffName(doc.getStaffId()));
        // The number comes from LibHelper.nextDocNumber for this document type.
        doc.setNumber(LibHelper.nextDocNumber(type));
        doc.setReceivedAmount(discount);
        doc.setChangeAmount(tax);
        doc.setComment("");
        doc.setPayments(extras);
        doc.setRegisterId(invoiceKey);
        doc.setAccountId(accountId);
        doc.setShiftId(lastPrefKey);

        // A sale moves goods from the store to the client and a return moves them back, so the two
        // sides swap; recalculate runs after items and parties are set so totals use the final
        // lines.
        switch (type) {
            case SALE:
                doc.setSource(new Store(sender));
                doc.setTarget(receiver);
                doc.recalculate();
                return doc;
            case RETURN_SALE:
                doc.setSource(receiver);
                doc.setTarget(new Store(sender));
                doc.recalculate();
                return doc;
            // Any other type is logged and yields null.
            default:
                Logger2.error("default: " + type.toString());
                return null;
        }
    }

    /**
     * Creates the panels, registers the products broadcast receiver and wires every widget to
     * clickHandler. It throws when no activity is attached, and it needs clickHandler and
     * cachedDocument, which onCreate provides, because the cart starts from cachedDocument's
     * items.
     */
    private void bindViews(View root) {
        BaseDialogActivity activity = (BaseDialogActivity) getActivity();
        if (activity == null) throw new NullPointerException("activity == null");

        // Bind payment panel
        paymentController = new PaymentPanel(activity, root);
        paymentController.setListener(clickHandler);
        paymentController.setDialogHandler(this.mDialogHandler);
        paymentController.setFragment(this);

        // Bind action menu
        actionMenu = new ListPanel(activity, root);
        actionMenu.setListener(clickHandler);
        actionMenu.init();

        if (saleMode == DocumentType.RETURN_SALE) {
            actionMenu.setShowEmptyQty(true);
        }

        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            actionMenu.setShowEmptyQty(prefs.getBoolean("pref_empty_qty", true));
        }

        // bindViews can run again for a new view; unregistering the old receiver first keeps only
        // one registration alive.
        if (receiver != null) {
            requireActivity().unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actionMenu.refresh();
            }
        };

        // From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts of this action from reaching the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            requireActivity().registerReceiver(receiver, new IntentFilter("products_updated"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiver, new IntentFilter("products_updated"));
        }

        // Bind cart view
        cart = new CartView(activity, root);
        cart.setSaleType(saleMode);
        // The cart starts from the working document's lines; loadDocument in onViewCreated then
        // applies the rest of the document.
        cart.setItems(cachedDocument.getItems());
        cart.setItemActionListener(clickHandler);
        cart.updateTotals();

        // Bind bottom buttons
        View btnPlus = root.findViewById(2131362044);
        if (btnPlus != null) btnPlus.setOnClickListener(clickHandler);

        View btnMinus = root.findViewById(2131362043);
        if (btnMinus != null) btnMinus.setOnClickListener(clickHandler);

        // Bind client panel
        clientPanel = root.findViewById(2131362834);
        bonusPanel = root.findViewById(2131362832);

        root.findViewById(2131361926).setOnClickListener(clickHandler);

        ImageButton clearClientBtn = (ImageButton) root.findViewById(2131362035);
        clearClientBtn.setOnClickListener(clickHandler);

        clientInput = (AutoCompleteTextView) root.findViewById(2131362342);
        clientInput.setOnItemClickListener(new ClientItemClickListener(this));
        clientInput.setOnClickListener(clickHandler);
        clientInput.setOnFocusChangeListener(clickHandler);
        clientInput.setOnEditorActionListener(clickHandler);
        // The client clear button is visible only while the client field holds text.
        clientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    clearClientBtn.setVisibility(View.GONE);
                } else {
                    clearClientBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // Bind search field
        ImageButton searchClearBtn = (ImageButton) root.findViewById(2131362036);
        searchClearBtn.setOnClickListener(clickHandler);

        View searchIcon = root.findViewById(2131362555);

        // Clearing and then requesting focus makes the search field the focused view, so scanner
        // input that arrives as keystrokes lands there.
        inputField = (EditText) root.findViewById(2131362343);
        inputField.clearFocus();
        inputField.requestFocus();
        inputField.setOnEditorActionListener(clickHandler);
        // F1 to F12 are turned into a group separator by onSearchKey instead of reaching the
        // field.
        inputField.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed, so a query of spaces counts as empty and clears the filter
                // at once with the search icon shown.
                String text = s.toString().trim();
                Log.v("SEARCH", "query>>" + text + "   lenght>>" + text.length());
                if (text.isEmpty()) {
                    searchIcon.setVisibility(View.VISIBLE);
                    searchClearBtn.setVisibility(View.GONE);
                    actionMenu.filter(null);
                } else {
                    searchIcon.setVisibility(View.GONE);
                    searchClearBtn.setVisibility(View.VISIBLE);

                    if (text.length() >= 1) {
                        // Non-empty text filters with a 500 ms delay, so fast typing or scanning
                        // filters once for the final text; getSearchText reads the same trimmed
                        // value from the field.
                        actionMenu.filterDelayed(getSearchText(), 500L);
                    } else {
                        actionMenu.filter(null);
                    }
                }
            }
        });

        // Bind scan buttons
        root.findViewById(2131362032).setOnClickListener(clickHandler);

        View scanResultBtn = root.findViewById(2131362033);
        if (scanResultBtn != null) {
            scanResultBtn.setOnClickListener(clickHandler);
        }

        // The camera scan button is shown only on devices that report a camera.
        if (LibHelper.hasCamera()) {
            root.findViewById(2131362032).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(2131362032).setVisibility(View.GONE);
        }

        // Bind summary panels
        actionsPanel = root.findViewById(2131362027);
        actionsPanel.setOnClickListener(clickHandler);

        connectedIndicator = root.findViewById(2131362817);

        cartPanel = root.findViewById(2131362007);
        cartPanel.setOnClickListener(clickHandler);

        progressView = root.findViewById(2131362806);
        progressView.setVisibility(View.GONE);

        // Only on API 21 is the spinner tinted opaque white with a colour filter.
        if (Build.VERSION.SDK_INT == 21) {
            ProgressBar progressBar = (ProgressBar) root.findViewById(2131363061);
            progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Shows a non-cancelable error dialog. requireContext throws when the fragment is detached;
     * the catch turns that into a logged stack trace and no dialog.
     */
    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(LibApp.getAppResources().getString(2131953090));
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(2131952351, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the document discount dialog; an empty cart opens nothing. The "percent" value is the
     * cart's discount amount and the "money" value its line discount total, both formatted to two
     * decimals, and the subtotal is passed unformatted.
     */
    private void showDiscountDialog() {
        if (!cart.hasItems()) return;

        Bundle args = new Bundle();
        args.putString("arg_dialog_title", getString(2131953054));
        args.putString("arg_product_id", "");

        double discount = cart.getDiscountAmount();
        String discountStr = NumberUtils.formatNumber(discount, 2, true);
        args.putString("arg_dialog_percent", discountStr);

        double lineDiscountTotal = cart.getLineDiscountTotal();
        String moneyStr = NumberUtils.formatNumber(lineDiscountTotal, 2, true);
        args.putString("arg_dialog_money", moneyStr);

        double total = cart.getSubtotal();
        args.putDouble("arg_dialog_total", total);

        // The dialog opens in one of two modes, depending on whether the line discount total is non-zero.
        int action = cart.getLineDiscountTotal() != 0.0 ? 2131362230 : 2131362231;
        args.putInt("arg_dialog_discount_type", action);

        showDialog(2131362223, args);
    }

    public DocumentType getSaleType() {
        return saleMode;
    }

    public void setPopupEnabled(boolean enabled) {
        paymentController.setPopupEnabled(enabled);
    }

    /**
     * Offers card or QR payment in a bottom sheet. Each choice dismisses the sheet and starts the
     * LifePayIntents app with no primary transaction, which selects request code 32 and therefore
     * a completed payment on return.
     */
    public void showCardPaymentSheet(final double amount) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        final BottomSheetDialog sheet = new BottomSheetDialog(activity);

        LayoutInflater layoutInflater = getLayoutInflater();
        LinearLayout sheetView = (LinearLayout) layoutInflater.inflate(2131558472, null, false);

        View physicalCard = sheetView.findViewById(2131362744);
        physicalCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                startLifePayPayment(LifePayIntents.INSTANCE.getTerminalAction(), "terminal", amount, null);
            }
        });
        View qrPayment = sheetView.findViewById(2131362741);
        qrPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                startLifePayPayment(LifePayIntents.INSTANCE.getQrAction(), "qr", amount, null);
            }
        });
        sheet.setContentView(sheetView);
        // The sheet view's parent is the bottom-sheet container, which exists once setContentView
        // has run; skipping the collapsed state and peeking at the full screen height makes the
        // sheet open fully expanded.
        BottomSheetBehavior.from((View) sheetView.getParent()).setSkipCollapsed(true);

        int height = LibApp.getAppResources().getDisplayMetrics().heightPixels;
        BottomSheetBehavior.from((View) sheetView.getParent()).setPeekHeight(height);

        // On tablets adjustDialogWidth narrows the window once the sheet is shown.
        sheet.setOnShowListener(dialog -> adjustDialogWidth(sheet, dialog));

        // The sheet's container background is made transparent so only the inflated layout's own
        // background shows.
        sheet.getWindow().findViewById(2131362164).setBackgroundResource(android.R.color.transparent);
        sheet.show();
    }

    /**
     * Hands a payment to the external app named by LifePayIntents. The amount is sent in
     * hundredths as a long, the metadata map carries the method so onActivityResult can tell
     * terminal from QR, and a primary transaction switches the request from 32, which completes a
     * payment, to 33, which cancels one.
     */
    public void startLifePayPayment(String action, String method, double amount,
                                    JSONObject primaryTransaction) {
        Log.v("LIFEPAY", "runLifeLayRUPayment method >> " + action);
        Analytics.logEvent("payment_lifepayru_check",
                "log_key", "Launch LifePay, sum",
                "log_value", String.valueOf(amount)
        );

        Intent intent = new Intent(action).setPackage(LifePayIntents.INSTANCE.getPackageName());
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("method", method);
        intent.putExtra("metadata", metadata);

        // The amount is scaled by 100 and formatted without decimals before parsing, for example
        // 12.5 becomes 1250; a text that fails to parse gives 0.
        String amountStr = NumberUtils.formatDecimal(amount * 100.0, 0);
        long amountLong = (long) NumberUtils.parseDouble(amountStr, 0L);
        intent.putExtra("amount", amountLong);

        int requestCode;
        if (primaryTransaction != null) {
            requestCode = 33;
            intent.putExtra("primary_transaction", primaryTransaction.toString());
        } else {
            requestCode = 32;
        }

        // Stored credentials are added only for the terminal method and only when both login and
        // password are non-empty.
        if (method.equals("terminal") &&
                !CredentialStore.getLogin().isEmpty() &&
                !CredentialStore.getPassword().isEmpty()) {
            intent.putExtra("login", CredentialStore.getLogin());
            intent.putExtra("password", CredentialStore.getPassword());
        }

        if (method.equals("qr")) {
            intent.putExtra("purpose", "Payment from Mellelor");
        }

        // Without an activity that can take the intent, only a long toast appears, and no request
        // is started.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                LibHelper.showToast(getActivity(), 2131953101, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Sets the payment panel's group and total. When the cart holds more than one tax group, the
     * first group in sorted order is selected and the total covers that group's lines only, for
     * example groups {"A", "B"} pay "A" first; otherwise the group stays empty and the whole
     * recalculated document total is used.
     */
    public void updateSelectedClientLabel() {
        TreeSet<String> productCodes = collectGroupNames();

        // The group is reset first, so the single-group branch leaves it empty.
        paymentController.setGroup("");

        if (productCodes.size() > 1) {
            String code = (String) productCodes.toArray()[0];
            paymentController.setGroup(code);

            double total = cart.getTotalByCode(code);
            paymentController.setTotal(total);
        } else {
            cachedDocument.recalculate();
            double total = cachedDocument.getTotal();
            paymentController.setTotal(total);
        }

        inputField.clearFocus();
        clientInput.clearFocus();
    }

    /**
     * Collects the distinct non-empty marking codes of the cart lines; repeated codes collapse
     * into one entry, and a null item list gives an empty set.
     */
    public HashSet collectProductGroupKeys() {
        HashSet codes = new HashSet<>();

        ArrayList items = cart.getItems();
        if (items != null) {
            for (DocumentItem item : (ArrayList<DocumentItem>) items) {
                if (!TextUtils.isEmpty(item.getMarkingCode())) {
                    String group = item.getMarkingCode();
                    codes.add(group);
                }
            }
        }

        return codes;
    }

    /**
     * An empty uuid starts a purchase; any other value is sent as the RRN of a refund. Both
     * requests carry the amount in hundredths, for example 10.25 becomes 1025, and the answer
     * comes back through dataStore.parseResponse in onActivityResult.
     */
    public void startPspPayment(double amount, String uuid) {
        Analytics.logEvent("payment_psp_check",
                "log_key", "Launch PSP, sum",
                "log_value", String.valueOf(amount)
        );

        if (TextUtils.isEmpty(uuid)) {
            // Start payment
            PurchaseRequest request = new PurchaseRequest();
            String amountStr = NumberUtils.formatDecimal(amount * 100.0, 0);
            // Long.parseLong throws on text that is not a plain integer, and nothing here catches
            // it.
            long amountLong = Long.parseLong(amountStr);
            request.setAmount(amountLong);

            request.setAction("android.pax.payment.purchase");
            request.setPackageName("com.pax.psptieto");
            dataStore.send(this.getActivity(), request);
        } else {
            // Refund payment
            RefundRequest request = new RefundRequest();
            request.setRrn(uuid);

            String amountStr = NumberUtils.formatDecimal(amount * 100.0, 0);
            long amountLong = Long.parseLong(amountStr);
            request.setAmount(amountLong);

            request.setAction("android.pax.payment.refund");
            request.setPackageName("com.pax.psptieto");
            dataStore.send(this.getActivity(), request);
        }
    }

    /**
     * Runs the same handler path as the camera scan button; the view argument is null, so only
     * branches that do not touch the view can use it.
     */
    public void startCameraScan() {
        clickHandler.onButtonAction(null, 2131362032);
    }

    /**
     * Starts the external payment app listening for "pos.pay". Type 1 is a sale and 2 a refund,
     * the amount goes as a string in hundredths, and request code 25 or 26 tells onActivityResult
     * whether to complete or cancel the payment.
     */
    public void startPosPayUaPayment(double amount, boolean isRefund) {
        Log.v("POSPAY", "runPosPayUAPayment");

        Analytics.logEvent("payment_pospayua_check",
                "log_key", "Launch PosPay, sum",
                "log_value", String.valueOf(amount)
        );

        Analytics.logEvent("papp_payment_pospayua_debug",
                "Launch PosPay, sum", String.valueOf(amount));

        Intent intent = new Intent("pos.pay");
        intent.setType("text/plain");

        int transactionType = !isRefund ? 1 : 2;
        intent.putExtra("type", transactionType);

        String amountStr = NumberUtils.formatDecimal(100.0 * amount, 0);
        intent.putExtra("amount", amountStr);

        intent.putExtra("discount", "");
        intent.putExtra("merchantId", "0");
        intent.putExtra("option", "false");

        // 25 is a sale and 26 a refund, matching the transaction type above.
        int requestCode = isRefund ? 26 : 25;

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            // A missing payment app is logged to analytics before the toast, with the amount
            // formatted.
            Analytics.logEvent("papp_payment_pospayua_no_app",
                    "sum", NumberUtils.formatAmount(amount));
            if (getActivity() != null && !getActivity().isFinishing()) {
                LibHelper.showToast(getActivity(), 2131953101, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Replaces the client list and re-resolves the selection. A null client becomes the cached
     * default, and a client with an id is reloaded from the cache, which yields null when that id
     * is no longer cached and clears the selection. The selection keeps its own Client instance
     * and its name fills the client field.
     */
    public void updateClientList(List list, Client client) {
        clients = new ArrayList<>(list);

        if (clientAdapter == null) {
            try {
                // Creating the adapter with the fragment's context can fail when detached; the
                // application context is used instead.
                clientAdapter = new ItemAdapter(getContext(), clients);
            } catch (Exception e) {
                e.printStackTrace();
                clientAdapter = new ItemAdapter(LibApp.getContext(), clients);
            }

            // On the first call the selection only changes while the client field exists; later
            // calls below always update it.
            if (clientInput != null) {
                clientInput.setAdapter(clientAdapter);

                if (client == null) {
                    client = CacheManager.getDefaultStoreOr(null);
                } else {
                    String clientId = client.getId();
                    if (!TextUtils.isEmpty(clientId)) {
                        client = CacheManager.getClientById(clientId);
                    }
                }

                // Here a resolved null clears both selection and text; otherwise the selection
                // gets a new Client built from the cached one.
                if (client == null) {
                    selectedClient = null;
                    clientInput.setText("");
                } else {
                    selectedClient = new Client(client);
                    clientInput.setText(selectedClient.getName());
                }
                clientInput.clearFocus();
                inputField.requestFocus();
            }
        } else {
            // The existing adapter keeps its filter object and only swaps its lists.
            clientAdapter.setItems(clients);

            if (client == null) {
                client = CacheManager.getDefaultStoreOr(null);
            } else {
                String clientId = client.getId();
                if (!TextUtils.isEmpty(clientId)) {
                    client = CacheManager.getClientById(clientId);
                }
            }

            if (client == null) {
                selectedClient = null;
            } else {
                selectedClient = new Client(client);
            }

            if (clientInput != null) {
                clientInput.setText((client != null) ? client.getName() : "");
                clientInput.clearFocus();
                inputField.requestFocus();
            }
        }
    }

    public Client getSelectedClient() {
        return selectedClient;
    }

    /**
     * Refreshes the customer display driven by AppInitializer: it is cleared, then shows the last
     * cart line's product name and line total, or a default image when the cart is empty or the
     * last line has no product.
     */
    public void updateOrderSummary() {
        AppInitializer.clear();

        ArrayList<DocumentItem> items = cart.getItems();
        DocumentItem lastItem = null;
        if (items != null && !items.isEmpty()) {
            lastItem = items.get(items.size() - 1);
        }

        if (lastItem == null) {
            Bitmap defaultIcon = BitmapFactory.decodeResource(
                    this.getResources(),
                    2131231309);
            AppInitializer.showImage(defaultIcon);
        } else {
            CashAccount cashAccount = lastItem.getProduct();
            if (cashAccount != null)
                AppInitializer.showItem(
                        NumberUtils.formatText(cashAccount.getName()),
                        NumberUtils.formatAmount(lastItem.getTotal()));
            else {
                Bitmap defaultIcon = BitmapFactory.decodeResource(
                        this.getResources(),
                        2131231309);
                AppInitializer.showImage(defaultIcon);
            }
        }
    }

    /**
     * Reloads everything after the caches are known to be filled: clients, product list, accounts,
     * store, ids and panels. applyDocumentId runs last, with the store id or "", so the cart is
     * rebuilt from the working document against the reloaded data.
     */
    public void refreshAll() {
        updateClientList(CacheManager.getClients(), selectedClient);
        actionMenu.refresh();
        showItems(CacheManager.getAccounts());
        loadCurrentClient();
        loadTaxSettings();
        updatePanelVisibility();
        applyDocumentId(currentStore != null ? currentStore.getId() : "");
    }

    /**
     * The success flag is not read; the payment panel closes the document and a fresh document
     * starts either way.
     */
    public void onDocumentSaved(Document document, boolean success) {
        paymentController.finishDocument(document, null);
        newDocument();
    }

    /**
     * Tells a DocumentHost activity which document was sent, ignoring failures there, then closes
     * the document on the payment panel and starts a new one. The two flags are not read.
     */
    public void onDocSenderFinished(Document document, boolean success, boolean rejected) {
        FragmentActivity host = getActivity();
        if (host instanceof DocumentHost && document != null) {
            try {
                ((DocumentHost) host).onDocumentSent(document.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        paymentController.finishDocument(document, null);
        Log.v("CLIENT", "Clear Client after onDocSender");
        newDocument();
    }

    public void onPaymentResult(PaymentChoice choice) {
        paymentController.applyPaymentChoice(choice);
    }

    /**
     * Resets the client to the cached default, after clearing the app-wide client id so payment
     * does not pick the old client again.
     */
    private void clearCart() {
        LibHelper.setAppClientId(null);
        setSelectedClient(CacheManager.getDefaultStoreOr(null));
    }

    /**
     * Builds the callback for a fiscal device's shift opening, showing a spinner named after the
     * device provider or the KKM name. Success continues with registerDevice; an error value that
     * is a String is shown directly, an Integer is read as a string resource, and anything else
     * falls back to a generic message.
     */
    private ShiftCallback createLoadingCallback(final OrderItem item) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        String deviceName = LibApp.getFiscalDevice() != null ? LibApp.getFiscalDevice().getProviderName() : DeviceMode.getKkmName();
        progress.setMessage(LibApp.getInstance().getString(2131952702, deviceName));
        progress.setCancelable(false);
        progress.show();

        return new ShiftCallback() {
            @Override
            public void onSuccess() {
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
     * Shows an API failure; a result whose status is true or a detached fragment shows nothing.
     * The title formats the result code and the message joins the result and parameter
     * descriptions with a newline.
     */
    private void showErrorDialog(ApiResult apiResult) {
        Context context = getContext();
        if (context != null && !apiResult.getStatus()) {
            try {
                Resources rs = context.getResources();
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
     * Fetches a ticket by id and stores its "Lines" for printing with the given offline flag. A
     * non-empty "Errors" array shows the first error, a present "Data" object saves the lines, and
     * any other reply, including null, shows an empty error. saveDocument calls it when the check
     * response has no print format.
     */
    private void loadDocumentLines(String docId, final boolean offline) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(2131952754));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiClient.getTicketById("FrgMain", docId, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // The response is forwarded to onSuccess, which is a plain method of this
                // anonymous class.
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
                        // Only the first entry of "Errors" is shown; a null first entry ends
                        // handling without any dialog.
                        return;
                    } else {
                        JSONObject data = response.optJSONObject("Data");
                        if (data != null) {
                            try {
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
     * Logs the attempt, shows a non-cancelable spinner and returns a FiscalResultListener that
     * receives the document, the spinner and the payment flags; device mode 11 passes it to the
     * fiscal device's printSale.
     */
    private Callbacks.SaleListener createDocumentListener(Document document, Context context, boolean cash, boolean mixed, Integer paymentOption) {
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
     * Returns the trimmed search text, or "" before the field is bound.
     */
    private String getSearchText() {
        if (inputField == null) {
            return "";
        }
        return inputField.getText().toString().trim();
    }

    /**
     * Last common step before sending. A null document or a document with no payment list shows an
     * error toast and stops; otherwise the document is marked not fiscalized, tagged with its
     * payment kind and routed by device mode.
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
        bill.setFiscalized(false);
        // Меняем признак оплаты документа
        String paidText = "";
        // Mixed wins over cash: a cash plus card payment gives "cash,noncash", cash alone "cash",
        // and anything else "noncash".
        if (mixed) {
            paidText = "cash,noncash";
        } else if (cash) {
            paidText = "cash";
        } else {
            paidText = "noncash";
        }
        bill.setPaymentType(paidText);
        bill.setPaymentOption(paymentOption);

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
     * Spreads a stock change of a set product to its components. Each linked product found in the
     * cache gets the same amount on the store's stock and on its total stock; nested sets recurse
     * once each, because processed records every set already visited, so a set linking back to an
     * ancestor does not loop. Example: selling 2 of set S that links product A and set T, where T
     * links product B, gives A -2, T -2 and B -2.
     */
    private void updateLinkedTotals(double amount, String totalField, Product parentProduct, Set<String> processed) {
        if (parentProduct.getTypeInfo().getKind() != ItemKind.SET) return;
        for (ItemLink link : parentProduct.getLinks().values()) {
            Product childProduct = CacheManager.getProductById(link.getProductId());
            // Components missing from the cache are skipped.
            if(childProduct == null) continue;
            childProduct.setStock(totalField,childProduct.getStock(totalField) + amount);
            childProduct.setTotalStock(childProduct.getTotalStock() + amount);
            // The component's own stock changes before this check, so a product reached through
            // two sets is adjusted once for each link, while its own components are visited only
            // once.
            if (childProduct.getTypeInfo().getKind() != ItemKind.SET) continue;
            String childId = childProduct.getId();
            if (processed.contains(childId)) continue;
            processed.add(childId);
            updateLinkedTotals(amount, totalField, childProduct, processed);
        }
    }

    /**
     * Shorthand for finalizeDocument with no print parameters. The fifth argument decides whether
     * finalizeDocument prints the document locally, and the sixth is passed on to
     * sendDocumentToServer for its metric.
     */
    private void finishDocument(Document bill, boolean cash, boolean mixed, Integer paymentOption, boolean fetchTaxUrl, boolean print) {
        finalizeDocument(bill, cash, mixed, paymentOption, fetchTaxUrl, print, null);
    }

    /**
     * Applies a saved document to cached product stock. A sale subtracts each line's quantity from
     * the source store's stock and a return adds it to the target store's stock; the total stock
     * moves by the same amount. Example: selling 3 of a product with 10 in store S leaves 7 there.
     * All products are saved back at the end.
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

        for (DocumentItem item : bill.getItems()) {
            Product product = productMap.get(item.getProduct().getId());
            // Lines whose product is not in the cached map change nothing.
            if (product == null) continue;

            double adjustment = sign * item.getQuantity();
            product.setStock(totalField,product.getStock(totalField) + adjustment);
            product.setTotalStock(product.getTotalStock() + adjustment);

            if (product.getTypeInfo().getKind() == ItemKind.SET) {
                // The set's own id is seeded, so a component linking back to this set is not
                // expanded again.
                Set<String> processed = new HashSet<>();
                processed.add(product.getId());
                updateLinkedTotals(adjustment, totalField, product, processed);
            }
        }
        CacheManager.saveProducts(new ArrayList<>(productMap.values()), true);
    }

    /**
     * Returns the sorted tax groups of the working document's top-level lines; lines with a parent
     * id are skipped and an empty tax system counts as the device's default group. Going through
     * getCurrentDocument syncs the document with the cart first.
     */
    private TreeSet collectGroupNames() {
        String defaultGroup = DeviceMode.getDefaultGroup();
        ArrayList<DocumentItem> lineItems = getCurrentDocument().getItems();
        TreeSet set = new TreeSet();
        for (DocumentItem item : lineItems) {
            if (!TextUtils.isEmpty(item.getParentId())) continue;
            String groupName = TextUtils.isEmpty(item.getProduct().getTaxSystem()) ? defaultGroup : item.getProduct().getTaxSystem();
            set.add(groupName);
        }
        return set;
    }

    /**
     * Common end of every send path. It logs the sale, caches the document and adjusts stock, then
     * either closes the whole sale or keeps the cart lines still unpaid. Documents whose client or
     * store id is temporary stop there; others may be printed locally and are always uploaded.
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
        // The document is cached before stock changes and the upload, so it is kept locally even
        // if the upload fails.
        CacheManager.addOrUpdateDocument(doc);
        applyDocumentTotals(doc);
        // Only counts are compared. Example: a five-line cart split into tax groups, paid first
        // for a group of three lines, gives 3 against 5, so the cart is replaced with the panel's
        // remaining lines and the panel shows this document.
        if (doc.getItems().size() == cart.getItems().size()) {
            onDocSenderFinished(doc, cash, mixed);
        } else {
            cart.setItems(paymentController.getRemainingItems());
            paymentController.update(doc, null);
        }

        String returnId = doc.getTarget().getId();
        String saleId = doc.getSource().getId();
        // A party with a temporary id has never been saved on the server, so local printing and
        // the upload are both skipped.
        if ((!TextUtils.isEmpty(returnId) && returnId.contains("prefix_temp_id")) || (!TextUtils.isEmpty(saleId) && saleId.contains("prefix_temp_id")))
            return;

        Log.v("AASS", "Check Print >> " + printing);
        if (printing) {
            // The pending print queue is cancelled only when the document has no fiscal sign.
            sendDocument(doc, linesMap, Boolean.TRUE, TextUtils.isEmpty(doc.getFiscalSign()));
        }
        sendDocumentToServer(doc, true, fromTune, linesMap);
    }

    /**
     * Before bindViews has run the views are null and nothing changes.
     */
    private void updatePanelVisibility() {
        if (cartPanel == null || actionsPanel == null || connectedIndicator == null) return;
        if (isFiscalConfigured()) {
            cartPanel.setVisibility(View.GONE);
            actionsPanel.setVisibility(View.VISIBLE);
            connectedIndicator.setVisibility(View.VISIBLE);
        } else {
            cartPanel.setVisibility(View.VISIBLE);
            actionsPanel.setVisibility(View.GONE);
            connectedIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * True while the dialog tagged with the disconnect dialog id is attached to the parent
     * fragment manager; searchBarcodeFromPrefs will not insert a barcode then.
     */
    private boolean isDialogShown() {
        FragmentManager fm = getParentFragmentManager();
        if (fm == null) return false;
        Fragment found = fm.findFragmentByTag(String.valueOf(R.id.dlg_disconnect));
        return found != null;
    }

    // Picks the sending path by the configured KKT type
    private void dispatchByKktType(Document bill, boolean cash, boolean mixed, Integer paymentOption) {
        switch (DeviceMode.getMode()) {
            case 0:
                // Mode 0 prints the receipt unless AtolUtils reports that the printer never
                // prints.
                sendToKktDriver(bill, cash, mixed, paymentOption, !AtolUtils.isPrinterNeverPrint());
                break;
            case 1:
                sendPayDocument(bill, cash, mixed, paymentOption);
                break;
            case 2:
                submitDocumentToTerminal(bill, cash, mixed, paymentOption);
                break;
            case 3:
                // Modes 3, 6, 8, 11 and 13 fiscalize only while the payment panel's fiscal switch
                // is on; with it off the document is finished and printed locally without
                // fiscalization.
                if (paymentController.isFiscalEnabled()) {
                    sendFiscalReceipt(bill, cash, mixed, paymentOption);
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
                sendKktDocument(bill, cash, mixed, paymentOption);
                break;
            case 8:
                if (paymentController.isFiscalEnabled()) {
                    sendKktDocumentWithOperator(bill, cash, mixed, paymentOption);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
            case 9:
                sendSaleDocument(bill, cash, mixed, paymentOption);
                break;
            case 11:
                if (paymentController.isFiscalEnabled()) {
                    Context ctx = requireContext();
                    Callbacks.SaleListener callback = createDocumentListener(bill, ctx, cash, mixed, paymentOption);
                    LibApp.getFiscalDevice().printSale(callback, bill);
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
                    sendQrDocument(bill, cash, mixed, paymentOption);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
            default:
                // Every other mode fiscalizes nothing here: the document goes through the
                // integration save when one is configured and the document requires it, or is
                // finished and printed locally.
                if (LibHelper.isIntegrationConfigured() && bill.isUdsRequired()) {
                    saveDocumentSimple(bill, cash, mixed, paymentOption, true, false);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, true, false);
                }
                break;
        }
    }

    /**
     * True only when the shift, register and account ids and the current store id are all
     * non-empty.
     */
    private boolean isFiscalConfigured() {
        if (!TextUtils.isEmpty(lastPrefKey) && !TextUtils.isEmpty(invoiceKey) && !TextUtils.isEmpty(accountId)) {
            CashAccount store = currentStore;
            if (store != null && !TextUtils.isEmpty(store.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the document to CloudKktClient. On success it prints the fiscal receipt with the
     * device details the client reports, marks the document fiscalized, finishes it without a
     * second local print, and opens the receipt data. An error shows its code and message. Throws
     * when detached.
     */
    private void sendToCloudKkt(Document bill, boolean cash, boolean mixed, Integer paymentOption) {
        final Context context = getContext();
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
                // The store whose name goes on the receipt is the source of a sale and the target
                // of a return; any other type gets an empty id and so no name.
                String storeId;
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
                // A document without a fiscal sign first has pending print requests cancelled
                // through AppSettings.cancelPending.
                if (TextUtils.isEmpty(bill.getFiscalSign())) {
                    AppSettings.cancelPending();
                }
                AppSettings.printFiscalReceipt(bill, response, storeName, CloudKktClient.getRegistrationNumber(),
                        CloudKktClient.getFactoryNumber(), CloudKktClient.getFiscalStorageNumber(),
                        CloudKktClient.getTaxpayerId(), CloudKktClient.getCashierName(), CloudKktClient.getShiftNumber(),
                        Boolean.TRUE);
                bill.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && bill.isUdsRequired()) {
                    saveDocumentSimple(bill, cash, mixed, paymentOption, false, true);
                } else {
                    finishDocument(bill, cash, mixed, paymentOption, false, true);
                }
                // The receipt is opened after the document is finished, with data taken from the
                // same response.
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
        if (code >= KeyEvent.KEYCODE_F1 && code <= KeyEvent.KEYCODE_F12) {
            // Only key-up appends, so each press adds one separator; true is returned for both
            // down and up, so the field never receives the F key itself.
            if (KeyEvent.ACTION_UP == event.getAction()) {
                Editable editable = inputField.getText();
                if (editable != null) {
                    char key = '\u001d';
                    editable.append(key);
                    String str = editable.toString();
                    // setText runs the search field's text watcher, so the new text is filtered
                    // after its delay like typed input.
                    inputField.setText(str);
                    inputField.setSelection(str.length());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the document through AtolUtils.printReceiptNoList, passing whether a receipt should be
     * printed. Success marks it fiscalized and finishes it without another local print; an error
     * shows its code and message when a context is still available.
     */
    private void sendToKktDriver(Document bill, boolean cash, boolean mixed, Integer paymentOption, boolean printReceipt) {
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();
        AtolUtils.printReceiptNoList(getContext(), bill, printReceipt, new AtolUtils.OperationCallback() {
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
     * Continues after the printer check: success dispatches the register's shift opening, code
     * "990" is shown as a short toast, and every other failure goes to PrinterState.showError.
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

    /**
     * Sends the document through KktApiClient. On success "result_data" supplies a "tax_url" and a
     * "text" printed line by line, for example "A\nB" prints "A" and "B", and the URL is stored on
     * the document. The empty TreeMap goes on to finalizeDocument as print parameters.
     */
    private void sendToTaxService(Document bill, boolean cash, boolean mixed, Integer paymentOption) {
        final Context context = getContext();
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", bill.getUuid(), "number", bill.getNumber());
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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

    /**
     * Only on tablets is the window narrowed to BaseDialogSheet's width while keeping full height;
     * the dialog interface argument is not read.
     */
    private static void adjustDialogWidth(
            final BottomSheetDialog dialog,
            final DialogInterface dialogInterface) {
        if (LibHelper.isTablet()) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(BaseDialogSheet.dialogWidth(dialog), LinearLayout.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Sends the document through OfdApi. The boolean and Integer arguments are dispatchByKktType's
     * cash, mixed and payment option values passed on unchanged. The printed text is taken from
     * "result_data.text" under key "30" for a 58 print width and "42" otherwise, and the link is
     * stored on the document.
     */
    private void sendKktDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952720));
        progress.setCancelable(false);
        progress.show();

        OfdApi.sendDocument(doc, null, new OfdApi.Callback() {
            @Override
            public void onSuccess(final JSONObject result) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                JSONObject result_data = result.optJSONObject("result_data");
                if (result_data != null) {
                    String link = result_data.optString("link", "");
                    JSONObject text = result_data.optJSONObject("text");
                    if (text != null) {
                        String box;
                        if (AppSettings.getPrintWidth() == 58) {
                            //text58
                            box = text.optString("30", "");
                        } else {
                            //text80
                            box = text.optString("42", "");
                        }
                        String[] linesTxt = box.split("\n");
                        ArrayList<String> lines = new ArrayList<>();
                        for (String line : linesTxt) {
                            lines.add(line);
                        }
                        printLines(TextUtils.isEmpty(doc.getFiscalSign()), lines, link, true);
                        // "qr_link" is added only when there was text to print; the link itself is
                        // stored on the document either way.
                        params.put("qr_link", link);
                    }
                    doc.setUrl(link);
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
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

    /**
     * Handles the integration's purchase answer after a save. No data reports an error and stops,
     * so the document is not finalized; data without "errorCode" adopts the remote "id" when
     * present and finalizes the document; data with "errorCode" lists the code, message and each
     * "errors" entry in a dialog.
     */
    private void handleUdsResponse(final ProgressDialog progress, final Document doc, final boolean autoPrint,
                                   final boolean fromCheckout, final Integer incomingId, final boolean checkKkt, final boolean checkServer,
                                   final TreeMap params,
                                   final PosRequests.PurchaseResult udsResponse) {
        try {
            if (progress.isShowing())
                progress.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        org.json.JSONObject result = udsResponse.getData();
        String errorTitle;

        if (result == null) {
            ErrorReporter.report(LibApp.getInstance().getString(2131953090));
            return;
        }
        errorTitle = LibApp.getInstance().getString(2131953078);

        // The two boolean flags become finalizeDocument's printing and upload-metric flags, so
        // callers decide here whether the document is printed locally.
        if (!result.has("errorCode")) {
            Analytics.logEvent("papp_uds_success",
                    "uuid", doc.getUuid(),
                    "number", doc.getNumber()
            );
            // add remote id
            String remoteId = result.optString("id", "");
            if (!TextUtils.isEmpty(remoteId)) {
                doc.setId(remoteId);
            }
            finalizeDocument(doc, autoPrint, fromCheckout, incomingId, checkKkt, checkServer, params);
        } else {
            Analytics.logEvent("papp_uds_error",
                    "error", result.optString("errorCode", "ErrorCode is empty"),
                    "uuid", doc.getUuid(),
                    "number", doc.getNumber()
            );
            try {
                Context context = getContext();
                if (context != null) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(errorTitle);
                    StringBuilder txt = new StringBuilder();
                    txt.append(result.optString("errorCode", "ErrorCode is empty"));
                    txt.append("\n");
                    txt.append(result.optString("message", "Message is empty"));
                    JSONArray errors = result.optJSONArray("errors");
                    if (errors != null) {
                        txt.append("\n\n");
                        txt.append("Errors is >>");
                        txt.append("\n");
                        // Each error entry adds four labelled lines, with "is empty" for any
                        // missing field.
                        for (int i = 0; i < errors.length(); i++) {
                            JSONObject error = errors.optJSONObject(i);
                            if (error != null) {
                                txt.append("errorCode[" + i + "] >> ");
                                txt.append(error.optString("errorCode", "is empty"));
                                txt.append("\n");
                                txt.append("message[" + i + "] >> ");
                                txt.append(error.optString("message", "is empty"));
                                txt.append("\n");
                                txt.append("field[" + i + "] >> ");
                                txt.append(error.optString("field", "is empty"));
                                txt.append("\n");
                                txt.append("value[" + i + "] >> ");
                                txt.append(error.optString("value", "is empty"));
                                txt.append("\n\n");
                            }
                        }
                    } else {
                        txt.append("\n");
                        txt.append("Errors[] is empty");
                    }
                    builder.setMessage(txt.toString());
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the document through Ofd24Api. A non-empty "txt" inside "result_data.data" is printed
     * with its "link", and the value under key "1040" of "operatorResponse", when that object
     * exists, becomes the document's fiscal sign before it is finalized.
     */
    private void sendKktDocumentWithOperator(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952720));
        progress.setCancelable(false);
        progress.show();

        Ofd24Api.sendDocument(doc, null, new Ofd24Api.Callback() {
            @Override
            public void onSuccess(final JSONObject result) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                JSONObject result_data = result.optJSONObject("result_data");
                if (result_data != null) {
                    if (result_data.optJSONObject("data") != null) {
                        JSONObject data = result_data.optJSONObject("data");
                        String link = data.optString("link", "");
                        String txtCheck = data.optString("txt", "");

                        if (!TextUtils.isEmpty(txtCheck)) {
                            String box = txtCheck;
                            String[] linesTxt = box.split("\n");
                            ArrayList<String> lines = new ArrayList<>();
                            for (String lineTxt : linesTxt) {
                                lines.add(lineTxt);
                            }
                            printLines(TextUtils.isEmpty(doc.getFiscalSign()), lines, link, true);
                            params.put("qr_link", link);
                        }
                        doc.setUrl(link);
                        if (data.optJSONObject("operatorResponse") != null) {
                            JSONObject operatorResponse = data.optJSONObject("operatorResponse");
                            doc.setFiscalSign(operatorResponse.optString("1040", ""));
                        }
                    }
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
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

    /**
     * Opens the object dialog for the given client; the dialog interface and index are not read.
     */
    private void openObjectScreen(final Client object, final DialogInterface dialogInterface, final int i) {
        final Bundle args = new Bundle();

        args.putSerializable("arg_object", object);

        showDialog(2131362282, args);

    }

    /**
     * Starts the external KKM app with an "INCOME" request for this document. The "cashless" flag
     * is true whenever a payment description was passed, and each line sends its absolute
     * quantity, rounded to 3 places, and a unit price, for example quantity 3 with total 30 gives
     * price 10.0. The document and description are kept for the result.
     */
    private void startYarosKkmIntent(final Document doc, final String cashlessNumber) {
        if (getContext() == null) {
            throw new NullPointerException("context == null");
        }

        Intent intent = new Intent("YAROS_KKM_ACTION");
        intent.setPackage("kg.yaros.kkm");

        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put("id", doc.getUuid());
            dataJson.put("operation", "INCOME");
            dataJson.put("cashless", !TextUtils.isEmpty(cashlessNumber));

            JSONArray products = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                JSONObject product = new JSONObject();
                product.put("id", item.getProduct().getId());
                product.put("name", item.getProduct().getName());
                double quantity = NumberUtils.round(Math.abs(item.getQuantity()), 3);
                double price = NumberUtils.round(Math.abs(item.getTotal()), 2);
                // The unit price is the rounded absolute line total divided by the rounded
                // quantity, rounded again to 2 places.
                price = NumberUtils.round(Math.abs(price / quantity), 2);
                product.put("price", price);
                product.put("quantity", quantity);
                products.put(product);
            }

            dataJson.put("products", products);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("data", dataJson.toString());

        Log.d("AAA", "data >> " + dataJson.toString());

        // A copy is kept, so later changes to the passed document do not affect the result
        // handling.
        this.yakassaDoc = new Document(doc);
        this.pendingCashless = cashlessNumber;

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            Analytics.logEvent("papp_document_try_create", "KKT",
                    "YaKassa",
                    "uuid", doc.getUuid(),
                    "number", doc.getNumber());
            startActivityForResult(intent, REQ_YAROS_PAYMENT);
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                LibHelper.showToast(getActivity(), 2131953103, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * The negative button of the bonus prompt applies the selected client's balance through
     * updateItemPrice instead of the client's discount; the dialog arguments are not read.
     */
    private void onClientOptionSelected(final DialogInterface dialog, final int which) {
        updateItemPrice(null, -1, selectedClient.getBalance(), "client");
    }

    /**
     * Sends the receipt through FiscalClient. Success marks the document fiscalized and finishes
     * it without another local print; an error shows its type and message.
     */
    private void sendFiscalReceipt(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();

        FiscalClient.sendReceipt(doc, new FiscalClient.ReceiptCallback() {
            @Override
            public void onSuccess() {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentSimple(doc, autoPrint, fromCheckout, incomingId, false, true);
                } else {
                    finishDocument(doc, autoPrint, fromCheckout, incomingId, false, true);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(LibApp.getInstance().getString(2131953095) + ": " + errorType);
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

    /**
     * Pushes the current cart lines to the second screen; the list argument is not read. A failure
     * is logged and reported to analytics with the error text and the function name.
     */
    private void updateCustomerDisplay(final HashMap<String, String> params, List pcs) {
        try {
            LibApp.getSecondScreen().updatePresentation(new PresentationHandler.PresentationState.ProductsState(cart.getItems()));
        } catch (Exception e) {
            Log.e("FrgMain", "updatePresentation: ", e);
            params.put("error", e.getLocalizedMessage());
            params.put("fun", "presentationNoContextUpdater");
            Analytics.logEventWithParams("papp_client_display_error", params, null);
        }
    }

    /**
     * Hands the document to the activity FiscalHelper builds for a sale, keeping a copy for
     * handleMkassaResult under request 505; a null intent starts nothing.
     */
    private void startSaleActivity(final Document doc) {
        Intent intent = FiscalHelper.createIntent(requireContext(), doc, DocumentType.SALE);
        this.document2 = new Document(doc);
        if (intent != null) {
            startActivityForResult(intent, 505);
        }
    }

    /**
     * Sends the document through PosAzClient. A non-empty "document_id" in the reply's "data"
     * becomes the fiscal sign, then the document is finalized with an empty print map.
     */
    private void sendSaleDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952700));
        progress.setCancelable(false);
        progress.show();

        PosAzClient.sendDocument(doc, null, null, new PosAzClient.Callback() {
            @Override
            public void onSuccess(final JSONObject result) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                JSONObject result_data = result.optJSONObject("data");
                if (result_data != null) {
                    String documentId = result_data.optString("document_id", "");
                    if (!TextUtils.isEmpty(documentId)) {
                        doc.setFiscalSign(documentId);
                    }
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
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

    /**
     * Sends the document through CashboxClient; its error code is an int, shown in the dialog
     * title. Success finishes the document without another local print.
     */
    private void sendPayDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();

        CashboxClient.sendDocument(doc, null, new CashboxClient.Callback() {

            @Override
            public void onSuccess() {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentSimple(doc, autoPrint, fromCheckout, incomingId, false, true);
                } else {
                    finishDocument(doc, autoPrint, fromCheckout, incomingId, false, true);
                }
            }

            @Override
            public void onError(final int errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(LibApp.getInstance().getString(2131953095) + ": " + errorType);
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

    /**
     * Sends the document through VchasnoApi. When the reply has "info", its non-empty "qr" becomes
     * the document URL and the reply's image is printed through onImageReceived before the
     * document is finalized.
     */
    private void sendQrDocument(final Document doc, final boolean autoPrint, final boolean fromCheckout, final Integer incomingId) {
        final Context context = getContext();

        if (context == null) {
            throw new NullPointerException("context == null");
        }

        Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(2131952712));
        progress.setCancelable(false);
        progress.show();

        VchasnoApi.sendDocument(doc, null, new VchasnoApi.Callback() {
            @Override
            public void onSuccess(JSONObject object) {
                Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", doc.getUuid(), "number", doc.getNumber());
                try {
                    if (progress.isShowing())
                        progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final TreeMap<String, String> params = new TreeMap<>();
                JSONObject result_data = object.optJSONObject("info");

                if (result_data != null) {
                    String link = result_data.optString("qr", "");

                    if (!TextUtils.isEmpty(link)) {
                        doc.setUrl(link);
                    }

                    onImageReceived(TextUtils.isEmpty(doc.getFiscalSign()), object, true);
                }
                doc.setFiscalized(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    saveDocumentWithProgress(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                } else {
                    finalizeDocument(doc, autoPrint, fromCheckout, incomingId, false, true, params);
                }
            }

            @Override
            public void onError(final String errorType, final String errorMessage) {
                Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
                        "error", errorType + "",
                        "uuid", doc.getUuid(),
                        "number", doc.getNumber()
                );
                try {
                    if (progress.isShowing())
                        progress.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(LibApp.getInstance().getString(2131953090) + " " + errorType);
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

    /**
     * Arguments use the same keys onSaveInstanceState writes, and onCreate reads them when there
     * is no saved state.
     */
    public static MainFragment newInstance(final Bundle args) {
        final MainFragment fragment = new MainFragment();

        if (args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }

	/**
	 * Device mode 5: sends the check through ApiClient.sendCheck. An "Errors" entry shows the
	 * first error; a "Data" object provides the check number, time, registration number and
	 * offline flag, which are stored as the document's fiscal data, then the print lines are saved
	 * and the document finished. Any other reply shows an error with code -1.
	 */
	private void saveDocument(final Document document, final boolean complete, final boolean registered, final Integer paymentType) {
		Context ctx = getContext();
		if (ctx == null) {
			throw new NullPointerException("context == null");
		}

		Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());

		final ProgressDialog progress = new ProgressDialog(getContext());
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.please_wait_kkt));
		progress.setCancelable(false);
		progress.show();

		ApiClient.sendCheck("SaveDoc", document, document.getPayments(), "", new ApiCallback() {

			void handleResponse(JSONObject jsonObject) {
				try {
					if (progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (jsonObject != null) {
					JSONArray errors = jsonObject.optJSONArray("Errors");
					if (errors != null && errors.length() > 0) {
						String error = "";
						int errCode = -1;

						JSONObject err = errors.optJSONObject(0);
						if (err != null) {
							errCode = err.optInt("Code", -1);
							error = err.optString("Text", "");
						}

						Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", errCode + ": " + error, "uuid", document.getUuid(), "number", document.getNumber());
						ApiResult result = new ApiResult(false, errCode, error, "");
						showErrorDialog(result);
						return;
					} else {
						JSONObject data = jsonObject.optJSONObject("Data");

						if (data != null) {

							// Check number and order number fall back to the local document number
							// when the reply lacks them.
							String documentNo = data.optString("CheckNumber", document.getNumber());
							String orderNo = data.optString("CheckOrderNumber", document.getNumber());
							String ticketUrl = data.optString("TicketUrl", "");
							String ticketPrintUrl = data.optString("TicketPrintUrl", "");
							String fiscalTime = data.optString("DateTime", "");
							String shiftNo = data.optString("ShiftNumber", "");
							String cashierName = data.optString("EmployeeName");
							boolean offline = data.optBoolean("OfflineMode", false);

							JSONObject cashboxInfo = data.optJSONObject("Cashbox");
							String uniqueNo = "";
							String regNo = "";
							String orgInn = "";
							String orgAddress = "";
							String ofdName = "";
							String ofdHost = "";

							if (cashboxInfo != null) {
								uniqueNo = cashboxInfo.optString("UniqueNumber", "");
								regNo = cashboxInfo.optString("RegistrationNumber", "");
								orgInn = cashboxInfo.optString("IdentityNumber", "");
								orgAddress = cashboxInfo.optString("Address", "");

								JSONObject ofdInfo = cashboxInfo.optJSONObject("Ofd");
								if (ofdInfo != null) {
									ofdName = ofdInfo.optString("Name", "");
									ofdHost = ofdInfo.optString("Host", ApiClient.getOfdHost());
								}
							}
							// A document without a fiscal sign cancels pending print requests
							// before its lines are saved.
							if (TextUtils.isEmpty(document.getFiscalSign())) {
								AppSettings.cancelPending();
							}

							JSONArray ticketArr;
							try {
								// A missing or non-array print format becomes an empty array,
								// which takes the loadDocumentLines path.
								ticketArr = data.getJSONArray("TicketPrintFormat");
							} catch (JSONException e) {
								ticketArr = new JSONArray();
								e.printStackTrace();
							}
							// Without a print format in the response the document lines are loaded separately
							if (ticketArr.length() == 0) {
								// The lines are then fetched by the document uuid and saved as
								// offline.
								loadDocumentLines(document.getUuid(), true);
							} else {
								AppSettings.saveLines(ticketArr, true);
							}

							Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());

							try {

								// Only these five values form the stored fiscal data; the total is
								// the document's own, not a value from the reply.
								JSONObject checkJson = new JSONObject();
								checkJson.put("CheckNumber", documentNo);
								checkJson.put("DateTime", fiscalTime);
								checkJson.put("RegistrationNumber", regNo);
								checkJson.put("Total", document.getTotal());
								checkJson.put("IsOffline", offline);

								document.setFiscalData(checkJson.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							document.setFiscalized(true);

							if (LibHelper.isIntegrationConfigured() && document.isUdsRequired()) {
								MainFragment.this.saveDocumentSimple(document, complete, registered, paymentType, false, true);
							} else {
								finishDocument(document, complete, registered, paymentType, false, true);
							}
							return;
						}
					}
				}

				// Reached for a null reply or a reply with neither errors nor "Data".
				Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", "-1", "uuid", document.getUuid(), "number", document.getNumber());
				showErrorDialog(new ApiResult(false, -1, "", ""));
			}

			@Override
			public void onResponse(JSONObject jsonObject) {
				handleResponse(jsonObject);
			}

			@Override
			public void onErrorResponse(VolleyError error) {

				Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "error", error.getMessage(), "uuid", document.getUuid(), "number", document.getNumber());

				try {
					if (progress.isShowing()) {
						progress.dismiss();
					}
					AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
					bld.setTitle(R.string.error);

					// A VolleyError's message may be null, for example on a timeout.
					String msg = error.getMessage();

					// ErrorReporter.getMessage is only given a non-empty message; otherwise the
					// error's toString is shown.
					if (!TextUtils.isEmpty(msg)) {
						String errorMsg = ErrorReporter.getMessage(msg);
						bld.setMessage(errorMsg);
					} else {
						bld.setMessage(error.toString());
					}
					bld.setCancelable(false);
					bld.setPositiveButton(R.string.ok, null);
					bld.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Device mode 2: prints the document through the shared AnalyticsClient instance. A cash
	 * payment first cancels pending print requests. The client's callbacks are moved to the UI
	 * thread through the activity captured before sending; success marks the document fiscalized
	 * and finishes it without another local print.
	 */
	private void submitDocumentToTerminal(final Document document, final boolean complete, final boolean registered, final Integer paymentType) {

		Context ctx = getContext();
		if (ctx == null) {
			throw new NullPointerException("ctx == null");
		}
		Analytics.logEvent("papp_document_try_create", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());

		final ProgressDialog progress = new ProgressDialog(ctx);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(LibApp.getContext().getString(R.string.please_wait_enterprise));
		progress.setCancelable(false);
		progress.show();

		final Activity activity = getActivity();
		AnalyticsClient kktClient = AnalyticsClient.getInstance();
		if (complete) {
			AppSettings.cancelPending();
		}
		kktClient.printDocument(document, new AnalyticsClient.KktOperationListener() {

			// The title shows both the device error code and the second error code; if the dialog
			// cannot be shown the description is reported through ErrorReporter instead.
			private void showKktError(int errorCode, int errFfdCode, String errorDesc, final Document document, final ProgressDialog progress, final Context ctx) {
				Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(),
						"error", "[" + errorCode + "][" + errFfdCode + "] " + errorDesc, "uuid", document.getUuid(), "number", document.getNumber());
				try {
					if(progress.isShowing())
						progress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
					String errorTitle = getResources().getString(R.string.error_kkt_code, String.valueOf(errorCode), String.valueOf(errFfdCode));
					bld.setTitle(errorTitle);
					bld.setMessage(errorDesc);
					bld.setPositiveButton(R.string.ok, null);
					bld.show();

				} catch (Exception e) {
					e.printStackTrace();
					ErrorReporter.report(errorDesc);
				}
			}

			private void handleSuccess(Document document, ProgressDialog progress, boolean complete, boolean registered, Integer paymentType) {
				Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());
				try {
					if (progress.isShowing()) {
						progress.dismiss();
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
				document.setFiscalized(true);

				if (LibHelper.isIntegrationConfigured() && document.isUdsRequired()) {
					MainFragment.this.saveDocumentSimple(document, complete, registered, paymentType, false, true);
				} else {
					finishDocument(document, complete, registered, paymentType, false, true);
				}
			}

			@Override
			public void onComplete() {

				if (activity != null) {
					activity.runOnUiThread(() -> handleSuccess(document, progress, complete, registered, paymentType));
				}
			}

			@Override
			public void onError(int errorCode, String errorDesc, int errFfdCode, String errFfdDesc) {

				if (activity != null) {
					activity.runOnUiThread(() ->  showKktError(errorCode, errFfdCode, errorDesc, document, progress, ctx));
				}
			}
		});
	}

	/**
	 * Handles request 505. A missing result, a result other than RESULT_OK or missing extras shows
	 * the unknown error; "isSuccess" false shows the joined "errors". On success the "data" map
	 * supplies the URL and the id used as fiscal sign, the map as JSON becomes the fiscal data of
	 * the document and each payment, a print request is sent and the document is finished as cash.
	 */
	private void handleMkassaResult(Intent response, int resultCode) {
		if (response == null || !(resultCode == Activity.RESULT_OK) || response.getExtras() == null) {
			FiscalHelper.ErrorType error = FiscalHelper.ErrorType.UNKNOWN;
			showErrorDialog(requireContext().getString(error.getCode()));
			return;
		}
		Bundle extras = response.getExtras();
		if (!extras.getBoolean("isSuccess")) {
			ArrayList<String> errors = response.getExtras().getStringArrayList("errors");
			showErrorDialog(FiscalHelper.joinErrors(errors));
		} else {
			try {
				Serializable responseObj = extras.getSerializable("data");
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>) responseObj;

				if (document2 != null && data != null) {
					document2.setUrl((String) data.get("url"));

					JSONObject fiscalDataJson = new JSONObject(data);
					Log.d("FrgMain", "onMkassaResponseReceived: meta = " + fiscalDataJson.toString());
					// String.valueOf turns a missing id into the text "null".
					final String fiscalId = String.valueOf(data.get("id"));
					document2.setFiscalSign(fiscalId);
					document2.setFiscalized(true);
					document2.setRegisterId(invoiceKey);

					ArrayList<DocumentPayment> payments = document2.getPayments();
					for (DocumentPayment payment : payments) {
						payment.setFiscalData(fiscalDataJson.toString());
					}

					document2.setFiscalData(fiscalDataJson.toString());
					document2.setFiscalData(fiscalDataJson.toString());

					String docJsonData = document2.toJsonString();

					AppSettings.sendDocumentRequest(document2, document2.getStoreId(), null, true);

					// The document is finished with printing off, since the print request has just
					// been sent.
					if(LibHelper.isIntegrationConfigured() && document2.isUdsRequired()) {
						saveDocumentSimple(document2, true, false, null, false, true);
					} else {
						finishDocument(document2, true, false, null, false, true);
					}

					Analytics.logEvent("PAPP_MKassa_sale", "docNum", document2.getNumber(), "docId", document2.getId());
				} else {
					showErrorDialog(getString(R.string.kkm_error));
				}

			} catch (Exception ex) {
				showErrorDialog(ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Saves through the integration without print parameters.
	 */
	private void saveDocumentSimple(Document document, boolean complete, boolean registered, Integer paymentType, boolean saveToDb, boolean removeItems) {
		saveDocumentWithProgress(document, complete, registered, paymentType, saveToDb, removeItems, null);
	}

	/**
	 * Posts the document's purchase JSON to the integration under a spinner naming it. The two
	 * booleans reach finalizeDocument as its printing and upload-metric flags: callers that
	 * already fiscalized pass false and true, so no second local print happens. Throws when
	 * detached.
	 */
	final void saveDocumentWithProgress(final Document document, final boolean complete, final boolean registered, final Integer paymentType, boolean saveToDb, boolean removeItems, final TreeMap printParams) {
		Context ctx = getContext();

		if (ctx == null) {
			throw new NullPointerException("ctx == null");
		}

		final ProgressDialog progress = new ProgressDialog(ctx);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(getString(R.string.please_wait_enterprise_print_using_, LibHelper.getIntegrationName()));
		progress.setCancelable(false);
		progress.show();

		PosRequests.sendPurchase("SaveDoc", document.toPurchaseJson(), result -> handleUdsResponse(progress, document, complete, registered, paymentType, saveToDb, removeItems, printParams, result));
	}

	/**
	 * Opens the discount dialog for one line, passing its product id and position. The dialog
	 * opens in money mode when the line already has a money discount and in percent mode
	 * otherwise.
	 */
	private void showDiscountDialog(DocumentItem item, int position) {
		Bundle args = new Bundle();
		args.putString("arg_dialog_title", LibApp.getContext().getString(R.string.please_enter_discount_));
		args.putString("arg_product_id", item.getProduct().getId());
		args.putInt("arg_product_position", position);

		String discountPercent = NumberUtils.formatNumber(item.getDiscount(), 2, true);
		String discountMoney = NumberUtils.formatNumber(item.getDiscountAmount(), 2, true);

		args.putString("arg_dialog_percent", discountPercent);
		args.putString("arg_dialog_money", discountMoney);

		args.putDouble("arg_dialog_total", item.getTotal());

		int itemId = item.getDiscountAmount() != 0 ? R.id.action_set_discount_via_money : R.id.action_set_discount_via_percent;
		args.putInt("arg_dialog_discount_type", itemId);

		showDialog(R.id.dlg_set_discount, args);
	}

	/**
	 * Picks up a barcode stored in preferences, with the id of the field it belongs to, defaulting
	 * to the search field. Both keys are removed before use, so each barcode is applied at most
	 * once, and it is applied only when non-empty and no disconnect dialog is shown. onResume and
	 * camera result 2 call it.
	 */
	private void searchBarcodeFromPrefs() {
		Log.v("POSPAY", "searchBarcodeByPrefs");

		SharedPreferences prefs = LibApp.getPreferences();
		if (prefs != null) {
			String bc = prefs.getString("arg_barcode", "").trim();
			int field = prefs.getInt("arg_barcode_field", R.id.inputField);

			Log.v("POSPAY", "searchBarcodeByPrefs bc>>" + bc);

			SharedPreferences.Editor editor = prefs.edit();
			// The keys are removed even when the barcode is not applied, so a barcode read while
			// the disconnect dialog was open is dropped.
			editor.remove("arg_barcode");
			editor.remove("arg_barcode_field");
			editor.apply();

			if (!TextUtils.isEmpty(bc) && !isDialogShown()) {
				Log.v("POSPAY", "searchByBarcode bc>>" + bc);
				fillSearchField(bc, field);
			}
		}
	}

	/**
	 * Opens the marking dialog for one line with product id, marking type, position and name. The
	 * price is rounded to 0 places and then cast to int.
	 */
	private void showMarkingDialog(DocumentItem item, int position) {
		Bundle args = new Bundle();

		args.putString("arg_product_id", item.getProduct().getId());
		args.putString("arg_product_marking_type", item.getProduct().getMarkingType());
		args.putInt("arg_product_position", position);

		int price = (int) NumberUtils.round(item.getPrice(), 0);

		args.putInt("arg_product_price", price);
		args.putString("arg_product_name", item.getProduct().getName());

		showDialog(R.id.dlg_marking, args);
	}

	/**
	 * Focuses the target field before setting the text, so the field's watcher runs on the new
	 * text; for the search field that filters the product list. Any other field id is ignored.
	 */
	private void fillSearchField(String value, int field) {
		switch (field) {
			case R.id.clientInput:
				if (clientInput != null) {
					clientInput.requestFocus();
					clientInput.setText(value);
				}
				break;
			case R.id.inputField:
				if (inputField != null) {
					inputField.requestFocus();
					inputField.setText(value);
				}
				break;
		}
	}

	/**
	 * Uploads a finalized document. On a positive status it sends a timing metric, stores the
	 * server "_id" and marks the document synced, refreshes the payment panel if it still shows
	 * this document, updates the client of a sale from the reply and saves the document to the
	 * cache. A failure is reported unless its error is "508" or "409"; a network error is only
	 * logged.
	 */
	private void sendDocumentToServer(final Document document, final boolean plainDoc, final boolean shiftOpened, TreeMap<String, Object> printParams) {
		final long now = Clock.now();

		VolleyApiClient.createDocument("SaveDoc", document, document.getParams().getType(), document.toDataJson(), new ApiCallback() {

			@SuppressWarnings("unchecked")
			public void handleResponse(JSONObject resp) {

				String err = "";
				if (resp != null && resp.optBoolean("status", false)) {
					Log.v("DOC", "responce doc >> " + resp);
					// The duration is measured from just before the request, so it covers the
					// round trip.
					sendCreateDocumentMetric(document, plainDoc, shiftOpened, Clock.now() - now);
					DocumentType type = document.getParams().getType();
					JSONObject data = resp.optJSONObject("data");
					if (data != null) {
						// A reply without "_id" sets an empty id.
						String id = data.optString("_id", "");
						document.setId(id);
						document.setSynced(true);

						// Refresh the payment panel only if it still shows this same document
						Document printingDocument = paymentController.getDocument();
						if (paymentController.isShowing() && printingDocument != null
								&& TextUtils.equals(printingDocument.getCustomerId(), document.getCustomerId())
								&& Double.compare(printingDocument.getTotal(), document.getTotal()) == 0) {
							paymentController.showDocument(document, printParams);
						}

						if (type == DocumentType.SALE) {

							JSONObject to = data.optJSONObject("to");
							if (to != null) {

								Client2 documentClient = document.getTarget();
								String clientId = documentClient.getId();
								// optString with the current value as fallback leaves the id and
								// name unchanged when the reply lacks them.
								clientId = to.optString("_id", clientId);
								documentClient.setId(clientId);

								String clientName = documentClient.getName();
								clientName = to.optString("name", clientName);
								documentClient.setName(clientName);

								document.setTarget(documentClient);

								final String customerId = documentClient.getId();
								if (!TextUtils.isEmpty(customerId)) {

									// The client is fetched again so the cache and the current
									// selection get its updated data, for example a new balance
									// after the sale.
									VolleyApiClient.getClient("SaveClient", customerId, new ApiCallback() {

										public void handleResponse(JSONObject result) {

											if (result != null && result.optBoolean("status", false)) {
												JSONObject clientData = result.optJSONObject("data");
												if (clientData != null) {
													Client client = Client.fromJson(clientData);
													if (client != null) {

														CacheManager.updateClient(client);
														// The fresh client replaces the selection only if
														// the same client is still selected when the reply
														// arrives.
														if (selectedClient != null && TextUtils.equals(selectedClient.getId(), customerId)) {
															selectedClient = client;
														}

														updateClientList(CacheManager.getClients(), selectedClient);
													}
												}
											}
										}

										@Override
										public void onResponse(JSONObject response) {
											handleResponse(response);
										}

										@Override
										public void onErrorResponse(VolleyError error) {
											Logger2.logError(error);
										}
									});
								}
							}
						}

						CacheManager.updateDocumentAsync(document);
					}
				} else {
					if (resp != null) {
						err = resp.optString("error", "");
					}
					if (!TextUtils.equals(err, "508") && !TextUtils.equals(err, "409")) {
						ErrorReporter.report(resp);
					}
				}
			}

			@Override
			public void onResponse(JSONObject jsonObject) {
				handleResponse(jsonObject);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Logger2.logError(error);
			}
		});
	}

	/**
	 * Handles the checkout button. An empty cart or no client shows a toast. With bonuses enabled,
	 * a client in a bonus program opens the bonus dialog during a sale; with a configured
	 * integration, a sale and taxes included in prices open the integration's bonus dialog; every
	 * other case goes straight to checkout.
	 */
	private void onCheckoutClick() {

		if (cart.hasItems()) {

			if (selectedClient == null) {

				try {
					LibHelper.showToast(getActivity(), R.string.please_choose_client, Toast.LENGTH_SHORT);
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (LibHelper.getBonusEnabled()) {
				if (selectedClient.hasBonusProgram() && saleMode == DocumentType.SALE) {
					Bundle args = new Bundle();
					args.putSerializable("arg_client", selectedClient);
					args.putSerializable("arg_doc", getCurrentDocument());
					showDialog(R.id.dlg_bonus, args);
				} else {
					// getCurrentDocument is called here for its effect of syncing the working
					// document with the cart before checkout.
					getCurrentDocument();
					checkout();
				}
			} else if (LibHelper.isIntegrationConfigured() && saleMode == DocumentType.SALE && LibHelper.getTaxesType().getMode() == TaxMode.INCLUDE) {
				Bundle args = new Bundle();
				args.putSerializable("arg_doc", getCurrentDocument());
				showDialog(R.id.dlg_bonus_mkassa, args);
			} else {
				getCurrentDocument();
				checkout();
			}
		} else {
			try {
				LibHelper.showToast(getActivity(), R.string.text_empty_bill, Toast.LENGTH_SHORT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends a "createDocument" metric with the document's metrics. The source name is included
	 * only when a source id is set, that is not -1, and the marking flag is true when any line's
	 * product requires marking.
	 */
	private void sendCreateDocumentMetric(Document document, boolean plainDoc, boolean shiftOpened, long duration) {
		String sourceName = null;
		if (DeviceMode.getSourceId() != -1) {
			sourceName = DeviceMode.getSourceName();
		}

		boolean hasMarkingItem = false;
		for (DocumentItem item : document.getItems()) {
            if (item.getProduct().isMarkingRequired()) {
                hasMarkingItem = true;
                break;
            }
        }

		JSONObject metric = LibHelper.buildEvent("createDocument", document.buildMetrics(plainDoc, shiftOpened, duration, false, sourceName, hasMarkingItem));

		Log.v("METRIC", "metric >> " + metric);
		VolleyApiClient.sendMetrics("FrgMain", metric, new ApiCallback() {

			@Override
			public void onResponse(JSONObject response) {
				Log.v("METRIC", "response >> " + response);
				Logger2.logInfo(String.valueOf(response));
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.v("METRIC", "error >> " + error.getMessage());
				Logger2.logError(error);
			}
		});
	}

	/**
	 * Opens the price dialog for one line with the current price formatted to 2 decimals.
	 */
	private void showPriceDialog(DocumentItem item, int position) {
		Bundle args = new Bundle();
		args.putString("arg_dialog_title", LibApp.getContext().getString(R.string.please_enter_price_));
		args.putString("arg_product_id", item.getProduct().getId());
		args.putInt("arg_product_position", position);

		String price = NumberUtils.formatNumber(item.getPrice(), 2, true);
		args.putString("arg_dialog_ext", price);
		args.putInt("arg_dialog_digit", 2);

		showDialog(R.id.dlg_set_price, args);
	}

	/**
	 * Set products are counted in whole units, so their quantity dialog uses 0 decimals; every
	 * other product uses 3. The weight flag goes along for the dialog.
	 */
	private void showQuantityDialog(DocumentItem item, int position) {
		Product product = item.getProduct();

		int digit = product.getTypeInfo().getKind() == ItemKind.SET ? 0 : 3;

		Bundle args = new Bundle();
		args.putString("arg_dialog_title", LibApp.getContext().getString(R.string.please_enter_quantity_));
		args.putString("arg_product_id", product.getId());
		args.putInt("arg_product_position", position);

		String quantity = NumberUtils.formatNumber(item.getQuantity(), digit, true);
		args.putString("arg_dialog_ext", quantity);
		args.putInt("arg_dialog_digit", digit);
		args.putBoolean("arg_dialog_is_weight", product.isWeight());

		showDialog(R.id.dlg_set_quantity, args);
	}

	/**
	 * Lists the user's cash registers. None shows one error when a sync has already happened and
	 * another when not; exactly one opens at once without a dialog; several open the register
	 * picker.
	 */
	private void selectRegister() {
		ArrayList<OrderItem> orders = LibHelper.getUserCashAccounts();
		if (orders.isEmpty()) {
			if (CacheManager.hasSyncTimestamp()) {
				ErrorReporter.showError(LibApp.getContext().getString(R.string.error_no_stores));
			} else {
				ErrorReporter.showError(LibApp.getContext().getString(R.string.error_no_stores_synced));
			}
		} else if (orders.size() == 1) {
			openOrder(orders.get(0));
		} else {

			Bundle args = new Bundle();
			args.putSerializable("arg_registers", orders);
			showDialog(R.id.dlg_open_order, args);
		}
	}

	/**
	 * Hides the keyboard when the activity can, then registers the device.
	 */
	private void onRegisterSelected(OrderItem order) {
		if (getActivity() instanceof BaseDialogActivity) ((BaseDialogActivity) getActivity()).hideKeyboard();
		registerDevice(order);
	}

    /**
     * Runs the asynchronous printer check; a detached fragment skips it, and the captured context
     * goes to the result handler.
     */
    private void handleDocumentError(OrderItem item) {
        Context context = getContext();
        if (context != null) {
            PrinterState.checkState(getContext(), state -> handleDocumentError(item, context, state));
        }
    }

    /**
     * Opens a shift on the server for the given register. It switches the screen to its loading
     * state, builds a body with the register id, the open time and device details, first refines
     * the IP and location through an online lookup, and then opens the shift whether or not that
     * lookup worked. A successful reply saves the shift, reloads ids and store, updates the panels
     * and shows the shift dialog.
     */
    private void registerDevice(OrderItem item) {
        String registerId = item.getId();
        View view = this.progressView;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        View view2 = this.actionsPanel;
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
        View view3 = this.connectedIndicator;
        if (view3 != null) {
            view3.setVisibility(View.GONE);
        }
        View view4 = this.cartPanel;
        if (view4 != null) {
            view4.setVisibility(View.GONE);
        }

        // These locally known values are kept if the lookup fails or lacks fields.
        JSONObject location = new JSONObject();
        try {
            location.put("lat", LibHelper.getLatitude());
            location.put("lng", LibHelper.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject device = new JSONObject();
        try {
            device.put("os", "Android");
            device.put("os_ver", Build.VERSION.RELEASE);
            device.put("type", "mobile");
            device.put("ip", LibHelper.getLocalIpAddress());
            device.put("location", location);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject body = new JSONObject();
        try {
            body.put("_register", registerId);
            body.put("open", Clock.now());
            body.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Refine the device's IP and location first; the shift is opened whether or not that lookup succeeds
        VolleyApiClient.getIpLocation("FrgMain", new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                onSuccess((JSONObject) response);
            }

            public void onSuccess(JSONObject json) {
                if (json != null) {
                    String ip = json.optString("query", LibHelper.getLocalIpAddress());
                    // Response fields "query", "lat" and "lon" override the local values; missing
                    // ones fall back to them.
                    double lat = json.optDouble("lat", LibHelper.getLatitude());
                    double lng = json.optDouble("lon", LibHelper.getLongitude());
                    Location lastLocation = LibHelper.getLastLocation();
                    if (lastLocation != null) {
                        // A coordinate of exactly 0.0 counts as unknown. Example: a last location
                        // of (0.0, 37.6) keeps the looked-up latitude and uses 37.6 as longitude.
                        if (lastLocation.getLatitude() != 0.0) {
                            lat = lastLocation.getLatitude();
                        }
                        if (lastLocation.getLongitude() != 0.0) {
                            lng = lastLocation.getLongitude();
                        }
                    }
                    try {
                        location.put("lat", lat);
                        location.put("lng", lng);
                        device.put("ip", ip);
                        device.put("location", location);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // body already holds this device object; putting it again keeps the same
                    // reference.
                    body.put("device", device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VolleyApiClient.openShift("FrgMain", body, new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSuccess((JSONObject) response);
                    }

                    public void onSuccess(JSONObject response) {
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        if (cartPanel != null) {
                            cartPanel.setVisibility(View.VISIBLE);
                        }
                        // A null reply or a false "status" shows the reply's "error", or "" when
                        // there is no reply, and stops with nothing saved.
                        if (response == null || !response.optBoolean("status", false)) {
                            ErrorReporter.showError(response != null ? response.optString("error", "") : "");
                            return;
                        }
                        JSONObject data = response.optJSONObject("data");
                        Shift shift = Shift.fromJson(data);
                        if (shift != null) {
                            Analytics.logEvent("papp_shift_open", "number", shift.getNumber(), "spot", "fragment#1");
                            LibHelper.saveShift(shift);
                            ArrayList list = new ArrayList();
                            list.add(shift);
                            CacheManager.saveShifts(list);
                            // Ids and store are reloaded before isFiscalConfigured, so the new
                            // shift decides which panels show.
                            loadTaxSettings();
                            loadCurrentClient();
                            tracking.AnalyticsClient.getInstance().trackShift(LibHelper.getName(), null);

                            if (isFiscalConfigured()) {
                                cartPanel.setVisibility(View.GONE);
                                actionsPanel.setVisibility(View.VISIBLE);
                                connectedIndicator.setVisibility(View.VISIBLE);
                                Analytics.logEvent("shift_opened", "shift_name",
                                        LibApp.getAppResources().getString(R.string.dialog_msg_shift_opened, shift.getNumber()));
                            } else {
                                cartPanel.setVisibility(View.VISIBLE);
                                actionsPanel.setVisibility(View.GONE);
                                connectedIndicator.setVisibility(View.GONE);
                            }
                            FragmentActivity activity = getActivity();
                            if (activity instanceof DocumentHost) {
                                ((DocumentHost) activity).updateActionBarTitle();
                            }
                            // loadCurrentClient has just assigned a non-null store, so its id can
                            // be read here.
                            applyDocumentId(currentStore.getId());
                            showItems(CacheManager.getAccounts());

                            Bundle args = new Bundle();
                            args.putString("arg_dialog_title",
                                    LibApp.getAppResources().getString(R.string.dialog_msg_shift_opened, shift.getNumber()));
                            args.putString("arg_store", currentStore.getName());
                            args.putString("arg_register", CacheManager.getRegisterName(invoiceKey));
                            // A shift without a starting amount shows 0.0.
                            double moneyStart = 0.0;
                            if (shift.getMoneyStart() != null) {
                                moneyStart = shift.getMoneyStart().doubleValue();
                            }
                            args.putDouble("arg_money_start", moneyStart);
                            showDialog(R.id.dialog_shift, args);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorReporter.report(error);
                        Logger2.logError(error);
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        if (cartPanel != null) {
                            cartPanel.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);
                // With the lookup failed, the shift opens with the local IP and location; the
                // handling repeats the success path and differs only in the analytics "spot"
                // value, which tells which path opened it.
                VolleyApiClient.openShift("FrgMain", body, new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSuccess((JSONObject) response);
                    }

                    public void onSuccess(JSONObject response) {
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        if (cartPanel != null) {
                            cartPanel.setVisibility(View.VISIBLE);
                        }
                        if (response == null || !response.optBoolean("status", false)) {
                            ErrorReporter.showError(response != null ? response.optString("error", "") : "");
                            return;
                        }
                        JSONObject data = response.optJSONObject("data");
                        Shift shift = Shift.fromJson(data);
                        if (shift != null) {
                            Analytics.logEvent("papp_shift_open", "number", shift.getNumber(), "spot", "franment#2");
                            LibHelper.saveShift(shift);
                            ArrayList list = new ArrayList();
                            list.add(shift);
                            CacheManager.saveShifts(list);
                            loadTaxSettings();
                            loadCurrentClient();
                            tracking.AnalyticsClient.getInstance().trackShift(LibHelper.getName(), null);

                            if (isFiscalConfigured()) {
                                cartPanel.setVisibility(View.GONE);
                                actionsPanel.setVisibility(View.VISIBLE);
                                connectedIndicator.setVisibility(View.VISIBLE);
                                Analytics.logEvent("shift_opened", "shift_name",
                                        LibApp.getAppResources().getString(R.string.dialog_msg_shift_opened, shift.getNumber()));
                            } else {
                                cartPanel.setVisibility(View.VISIBLE);
                                actionsPanel.setVisibility(View.GONE);
                                connectedIndicator.setVisibility(View.GONE);
                            }
                            FragmentActivity activity = getActivity();
                            if (activity instanceof DocumentHost) {
                                ((DocumentHost) activity).updateActionBarTitle();
                            }
                            applyDocumentId(currentStore.getId());
                            showItems(CacheManager.getAccounts());

                            Bundle args = new Bundle();
                            args.putString("arg_dialog_title",
                                    LibApp.getAppResources().getString(R.string.dialog_msg_shift_opened, shift.getNumber()));
                            args.putString("arg_store", currentStore.getName());
                            args.putString("arg_register", CacheManager.getRegisterName(invoiceKey));
                            double moneyStart = 0.0;
                            if (shift.getMoneyStart() != null) {
                                moneyStart = shift.getMoneyStart().doubleValue();
                            }
                            args.putDouble("arg_money_start", moneyStart);
                            showDialog(R.id.dialog_shift, args);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorReporter.report(error);
                        Logger2.logError(error);
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                        if (cartPanel != null) {
                            cartPanel.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Picks the sync step for the current device mode. Modes 0, 1, 3, 4, 6, 8 and 9 sync first and
     * register the device only if that sync succeeds. Mode 7 and any unlisted mode (such as 2, 5
     * or 10) register at once. Mode 12 registers through onRegisterSelected. Modes 11 and
     * 13 never call registerDevice from here.
     */
    private void dispatchAction(OrderItem item) {
        switch (DeviceMode.getMode()) {
            case 0:
                loadCashSync(item);
                return;
            case 1:
                runPaymentSync(item);
                return;
            case 3:
                runUserSync(item);
                return;
            case 4:
                runStoreSync(item);
                return;
            case 6:
                runProductSync(item);
                return;
            case 7:
            default:
                registerDevice(item);
                return;
            case 8:
                runTaxSync(item);
                return;
            case 9:
                runPriceSync(item);
                return;
            case 11:
                LibApp.getFiscalDevice().openShift(createLoadingCallback(item));
                return;
            case 12:
                onRegisterSelected(item);
                return;
            case 13:
                loadClientWithProgress(item);
                return;
        }
    }

    /**
     * Requests a report through ReportClient before registering the device; an error shows its
     * message, or a generic one when empty, and stops.
     */
    private void runStoreSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_clients));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ReportClient.requestReport(new ReportClient.ReportCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.setMessage(string);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Opens the device shift through AtolUtils with the current user's name, then registers the
     * device; an error stops with a dialog.
     */
    private void loadCashSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_cash));
        progressDialog.setCancelable(false);
        progressDialog.show();
        AtolUtils.openShiftAsync(getContext(), LibHelper.getName(), new AtolUtils.OperationCallback() {
            @Override
            public void onSuccess() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }

            @Override
            public void onError(int code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.setMessage(string);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Colours the action bar by sale mode; other types leave it unchanged. Throws a
     * ClassCastException if the activity is not an AppCompatActivity.
     */
    private void applyActionBarColor() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                switch (saleMode) {
                    case SALE:
                        supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.ab_sale_color)));
                        break;
                    case RETURN_SALE:
                        supportActionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.ab_return_color)));
                        break;
                }
            }
        }
    }

    /**
     * Opens the shift through KktApiClient before registering the device; an error stops with a
     * dialog.
     */
    private void runProductSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_accounts));
        progressDialog.setCancelable(false);
        progressDialog.show();
        KktApiClient.openShift(new KktApiClient.KktApiCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.setMessage(string);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Titles the action bar with the mode and the stored store name. Example with mode text "Sale"
     * and store "Main": a phone shows "Sale (Main)" and a tablet shows the empty-cart text
     * followed by ": Sale (Main)". Without preferences the title is left as it is.
     */
    private void updateActionBarTitle() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                SharedPreferences preferences = LibApp.getPreferences();
                if (preferences == null) {
                    return;
                }
                Resources resources = LibApp.getAppResources();
                String string = preferences.getString("pref_store_name", resources.getString(R.string.default_store_name));
                String string2 = "";
                switch (saleMode) {
                    case SALE:
                        string2 = resources.getString(R.string.menu_sale);
                        break;
                    case RETURN_SALE:
                        string2 = resources.getString(R.string.menu_return_sale);
                        break;
                }
                if (LibHelper.isTablet()) {
                    if (!TextUtils.isEmpty(string2)) {
                        string2 = ": " + string2;
                    }
                    if (!TextUtils.isEmpty(string)) {
                        string = " (" + string + ")";
                    }
                    supportActionBar.setTitle(resources.getString(R.string.cart_empty) + string2 + string);
                } else {
                    if (!TextUtils.isEmpty(string2)) {
                        string2 = string2 + " ";
                    }
                    if (!TextUtils.isEmpty(string)) {
                        string = "(" + string + ")";
                    }
                    supportActionBar.setTitle(string2 + string);
                }
            }
        }
    }

    /**
     * Runs FiscalClient.printReportOne before registering the device; an error stops with a
     * dialog.
     */
    private void runUserSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_cash));
        progressDialog.setCancelable(false);
        progressDialog.show();
        FiscalClient.printReportOne(new FiscalClient.ReceiptCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.setMessage(string);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Checks the plan limit for clients against the current count. Each failure kind opens the
     * error dialog with its own title and message; only SUCCESS continues to
     * confirmAddClientDialog.
     */
    private void handleClientLimit() {
        Resources resources = LibApp.getAppResources();
        switch (AppState.checkLimit("clients", 2, clients.size())) {
            case FAIL: {
                Bundle args = new Bundle();
                args.putString("arg_dialog_title", resources.getString(R.string.demo_error));
                args.putString("arg_dialog_msg", resources.getString(R.string.demo_message));
                showDialog(R.id.dialog_error, args);
                break;
            }
            case FAIL_LIMIT: {
                Bundle args = new Bundle();
                args.putString("arg_dialog_title", resources.getString(R.string.limit_error));
                args.putString("arg_dialog_msg", resources.getString(R.string.limit_clients_message));
                showDialog(R.id.dialog_error, args);
                break;
            }
            case FAIL_TARIF: {
                Bundle args = new Bundle();
                args.putString("arg_dialog_title", resources.getString(R.string.tarif_error));
                args.putString("arg_dialog_msg", resources.getString(R.string.tarif_message));
                showDialog(R.id.dialog_error, args);
                break;
            }
            case FAIL_USER: {
                Bundle args = new Bundle();
                args.putString("arg_dialog_title", resources.getString(R.string.limit_user_error));
                args.putString("arg_dialog_msg", resources.getString(R.string.limit_user_message));
                showDialog(R.id.dialog_error, args);
                break;
            }
            case SUCCESS:
                confirmAddClientDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the shift through Ofd24Api before registering the device; an error stops with a
     * dialog.
     */
    private void runTaxSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_tax));
        progressDialog.setCancelable(false);
        progressDialog.show();
        Ofd24Api.openShift(new Ofd24Api.Callback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.setMessage(string);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Sizes the payment panel. The width is the display width, halved on tablets other than Shtrih
     * devices, for example 1280 becomes 640; the height is what the panel reports as available.
     */
    private void updateDisplaySize() {
        Activity activity = getActivity();
        if (activity != null) {
            Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            defaultDisplay.getSize(point);
            if (LibHelper.isTablet() && !LibHelper.isShtrihDevice()) {
                point.x /= 2;
            }
            point.y = paymentController.getAvailableHeight();
            paymentController.applySize(point);
        }
    }

    /**
     * Opens the shift through PosAzClient before registering the device; an error stops with a
     * dialog.
     */
    private void runPriceSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_price));
        progressDialog.setCancelable(false);
        progressDialog.show();
        PosAzClient.openShift(new PosAzClient.Callback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.setMessage(string);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Opens the shift through CashboxClient before registering the device; an error stops with a
     * dialog.
     */
    private void runPaymentSync(OrderItem item) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_cash));
        progressDialog.setCancelable(false);
        progressDialog.show();
        CashboxClient.openShift(new CashboxClient.Callback() {
            @Override
            public void onSuccess() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerDevice(item);
            }

            @Override
            public void onError(int code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.setMessage(string);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the first tax group of the cart, in sorted order, that the device does not allow,
     * formatted for display; "" means every group is allowed.
     */
    private String findUnusedName() {
        Set allNames = DeviceMode.getAllowedNames();
        for (String name : (TreeSet<String>) collectGroupNames()) {
            if (!allNames.contains(name)) {
                return NumberUtils.formatText(name);
            }
        }
        return "";
    }

    /**
     * Starts payment. Without a fiscal profile it pays the whole recalculated total. With one,
     * device modes 0, 2 and 6 first refuse a cart that holds a group the device does not allow,
     * and a cart with more than one group opens a summary instead, so the sale is paid group by
     * group; other modes pay at once.
     */
    public void checkout() {
        if (TextUtils.isEmpty(DeviceMode.getFiscalProfile())) {
            cachedDocument.recalculate();
            paymentController.startPayment(cachedDocument.getTotal());
            inputField.clearFocus();
            clientInput.clearFocus();
        } else {
            boolean showMessage = DeviceMode.getMode() == 2 || DeviceMode.getMode() == 0
                    || DeviceMode.getMode() == 6;

            if (showMessage) {
                String str = findUnusedName();
                if (!TextUtils.isEmpty(str)) {
                    // Mode 6 shows a general message, while modes 0 and 2 name the group that is
                    // not allowed.
                    new AlertDialog.Builder(getContext()).setTitle(2131953094).setMessage(DeviceMode.getMode() == 6 ? LibApp.getAppResources().getString(2131952705) :
                            LibApp.getAppResources().getString(2131952706, str)
                    ).setCancelable(false).setPositiveButton(2131952351, null).show();
                    return;
                }

                // more than one group means the document has to be split
                TreeSet<String> nomenclatureGroups = collectGroupNames();
                if (nomenclatureGroups.size() > 1) {
                    StringBuilder summary = new StringBuilder();
                    int index = 1;
                    for (String group : nomenclatureGroups) {
                        // Example summary for groups A at 100 and B at 50: "1) A 100" and "2) B
                        // 50" on separate lines.
                        summary.append(index + ") ").append(NumberUtils.formatText(group)).append(" ")
                                .append(NumberUtils.formatAmount(cart.getTotalByCode(group))).append("\n");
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

    /**
     * Despite its name, applies a discount through the cart and recomputes totals. This class
     * passes a null id with position -1 when it applies the client's discount or balance.
     */
    public void updateItemPrice(String id, int position, double d, String des) {
        cart.applyDiscount(id, position, d, des);
        cart.updateTotals();
    }

    public void updateItemDiscount(String id, int position, double d, String des) {
        cart.applyDiscountPercent(id, position, d, des);
        cart.updateTotals();
    }

    /**
     * Stores the two strings on a line through setMarkingCode; totals are not recomputed.
     */
    public void updateItemNote(String id, int position, String str3, String str) {
        cart.setMarkingCode(id, position, str3, str);
    }

    public void updateItemQuantity(String id, int position, double d) {
        cart.setQuantity(id, position, d);
        cart.updateTotals();
    }

    public void updateItemAmount(String id, int position, double d) {
        cart.setPrice(id, position, d);
        cart.updateTotals();
    }

    public void applyNomenclatureList(List list) {
        actionMenu.setItems(list);
    }

    /**
     * Same as picking a register: a printer check when enabled, then the mode's shift opening.
     */
    public void openOrder(OrderItem orderItem) {
        applyClient(orderItem);
    }

    public void loadDocument(Document document) {
        applyDocument(document, true);
    }

    /**
     * Loads a document into the screen. A null document is replaced by an empty one of the current
     * mode, with an error toast. The copy becomes the working document; the mode, action bar and
     * cart follow it, the client comes from its counterparty or the cached default, and the cart
     * takes its discount. The payment panel reloads only when asked.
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
        // A document without a staff id gets the integration company id from LibHelper as its
        // staff id.
        if (TextUtils.isEmpty(cachedDocument.getStaffId())) {
            cachedDocument.setStaffId(LibHelper.getUdsCompanyId());
        }
        cachedDocument.setStaffName(CacheManager.getStaffName(cachedDocument.getStaffId()));
        Client client = null;
        saleMode = cachedDocument.getParams().getType();
        applyActionBarColor();
        updateActionBarTitle();
        cart.clearCart();
        cart.setSaleType(saleMode);
        cart.setItems(cachedDocument.getItems());
        cart.setTitle(cachedDocument.getComment());
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("func", "frgMain 1076");
        eventParams.put("mSelectedClient 1", "" + selectedClient);
        // The cached default starts as the client and is kept only when the document names no
        // counterparty.
        client = CacheManager.getDefaultStoreOr(null);
        switch (saleMode) {
            case SALE:
                CashAccount account = document.getTarget();
                if (account != null && !TextUtils.isEmpty(account.getId())) {
                    // A named counterparty is looked up in the client cache; a missing entry
                    // leaves no client selected.
                    client = CacheManager.getClientById(account.getId());
                } else if (client != null) {
                    cachedDocument.setTarget(client);
                    // the client's own discount applies when the document has none
                    if (client.getDiscount() != 0 && TextUtils.isEmpty(cachedDocument.getDiscountType()) && cachedDocument.getDiscount() == 0) {
                        // Example: a client with discount 5 and a document with discount 0 and no
                        // type gives the document discount 5 of type "client".
                        cachedDocument.setDiscount(client.getDiscount());
                        cachedDocument.setDiscountType("client");
                    }
                }
                // The current store takes the store side only when it has a non-empty code.
                if(currentStore != null && !TextUtils.isEmpty(currentStore.getCode())) {
                    cachedDocument.setSource(currentStore);
                }
                break;
            case RETURN_SALE:
                CashAccount account1 = document.getSource();
                if (account1 != null && !TextUtils.isEmpty(account1.getId())) {
                    client = CacheManager.getClientById(account1.getId());
                } else if (client != null) {
                    cachedDocument.setSource(client);
                    if (client.getDiscount() != 0 && TextUtils.isEmpty(cachedDocument.getDiscountType()) && cachedDocument.getDiscount() == 0) {
                        cachedDocument.setDiscount(client.getDiscount());
                        cachedDocument.setDiscountType("client");
                    }
                }
                if(currentStore != null && !TextUtils.isEmpty(currentStore.getCode())) {
                    cachedDocument.setTarget(currentStore);
                }
                break;
            default:
                break;
        }
        // The selection is replaced directly here, without the server fetch and prompts of
        // setSelectedClient.
        selectedClient = client;
        eventParams.put("mSelectedClient 2", ""+selectedClient);
        if (clientInput != null) {
            clientInput.setText(client != null ? client.getName() : "");
            clientInput.clearFocus();
            inputField.requestFocus();
        }
        // The cart takes the document's discount after the client rules above may have set it.
        cart.setDiscountValue(cachedDocument.getDiscount(), cachedDocument.getDiscountType());
        cart.updateTotals();
        if (loadToPayment) {
            paymentController.reload();
        }
        inputField.requestFocus();
    }

    /**
     * Writes the two values into the working document's staff id and staff name, creating that
     * document first when it is missing.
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

    /**
     * Sets up the action bar and panel size. If any of the seven caches is still empty, a loading
     * dialog opens; otherwise refreshAll loads the screen from them.
     */
    @Override
    public void onActivityCreated(Bundle args) {
        super.onActivityCreated(args);
        applyActionBarColor();
        updateActionBarTitle();
        updateDisplaySize();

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

    /**
     * Routes results of external apps by request code: 22 is the KKM sale, 25 and 26 the card sale
     * and refund, 13 QR payment, 2 camera scan, 32 and 33 the card payment and cancellation, 505
     * the fiscal activity. After the switch, every result is also offered to
     * dataStore.parseResponse for PSP transactions.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("AAA", "FRG requestCode >> " + requestCode);
        Log.d("AAA", "FRG resultCode >> " + resultCode);
        Log.d("AAA", "FRG data >> " + data);
        switch (requestCode) {
            case REQ_YAROS_PAYMENT: {
                // A cancelled request or an empty result changes nothing and shows nothing.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.d("AAA", "data >> " + data);
                    Log.d("AAA", "data.response >> " + data.getStringExtra("result_data"));
                    try {
                        JSONObject resp = new JSONObject(data.getStringExtra("result_data"));
                        // Only status "OK" fiscalizes the pending document; a missing status
                        // counts as "ERROR".
                        if (resp.optString("status", "ERROR").equals("OK")) {
                            Analytics.logEvent("papp_document_created", "KKT", "YaKassa", "uuid", yakassaDoc.getUuid(), "number", yakassaDoc.getNumber());
                            yakassaDoc.setFiscalized(true);
                            yakassaDoc.setFiscalData(resp.toString());
                            try {
                                // The fiscal document number is read from the QR string's query
                                // parts. Example: "t=1&fd_number=123&s=5" gives "123"; a part with
                                // no "=" throws and the empty catch skips the remaining parts.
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
                            // A reply without "cashless" counts as cash; a cashless one takes the
                            // saved payment description as terminal id.
                            boolean isCash = !resp.optBoolean("cashless", false);
                            if (!isCash) {
                                yakassaDoc.setTerminalId(pendingCashless);
                            }
                            yakassaDoc.setUrl(resp.optString("qr", ""));

                            if (LibHelper.isIntegrationConfigured() && yakassaDoc.isUdsRequired()) {
                                saveDocumentSimple(yakassaDoc, isCash, false, null,false, true);
                            } else {
                                // Finished without another local print, since the external app
                                // handles the receipt.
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
                        // Success needs "errorCode" present and false: {"errorCode": false}
                        // passes, while a missing key reads as true and counts as failure.
                        if (!resp.optBoolean("errorCode", true)) {
                            Analytics.logEvent("papp_payment_pospayua_success");
                            // In the split layout the payment's data is added as one part of a
                            // split payment; otherwise 25 completes the payment and 26 cancels it.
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
                // The scanned text goes through preferences when they exist, so the same path as
                // scanner input applies, including the disconnect-dialog check; otherwise it goes
                // straight into the search field.
                String barcode = BarcodeResult.parse(resultCode, data).getText();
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
                    // Code 0 is success; any other code shows the app's message with that code.
                    int code = data.getExtras().getInt("code", -1);
                    if (code == 0) {
                        if (!TextUtils.equals(paymentController.currentLayout, "PanelPayment.SplitLayout")) {
                            try {
                                JSONObject json6 = new JSONObject();
                                HashMap meta = (HashMap) data.getExtras().getSerializable("metadata");
                                String terminalType = (String) meta.get("method");
                                try {
                                    JSONObject data6 = new JSONObject();
                                    // For the terminal method the "data" extra is parsed and its
                                    // "print_view", when present, is printed as text; for QR the
                                    // "transaction" extra is used.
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

                                // 32 completes a payment and 33 cancels one, matching the request
                                // codes startLifePayPayment chose.
                                if (requestCode == 32) {
                                    Analytics.logEvent("PAPP_LifepayPayment", "operation", "payment");
                                    paymentController.completePayment("lifepay_ru", json6);
                                } else {
                                    Analytics.logEvent("PAPP_LifepayPayment", "operation", "cancel");
                                    paymentController.cancelPayment();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Bundle args = new Bundle();
                                args.putString("arg_dialog_title", getString(2131953078));
                                args.putString("arg_dialog_msg", "LIFE POS Checkout, response error.\nCan't found data.");
                                showDialog(2131362193, args);
                            }
                        }
                    } else {
                        String msg = data.getExtras().getString("message", "");
                        Bundle args = new Bundle();
                        args.putString("arg_dialog_title", getString(2131953078));
                        args.putString("arg_dialog_msg", "LIFE POS Checkout, code: " + code + ",\n" + msg);
                        showDialog(2131362193, args);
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

        // parseResponse receives every request code, so the code below runs only when it returns a
        // response.
        PaymentResponse baseResponse = dataStore.parseResponse(requestCode, resultCode, data);
        Log.d("AAA", "baseResponse = "+baseResponse);
        if(baseResponse != null) {
            boolean isTransResponse = baseResponse instanceof TransactionResponse;
            Log.d("AAA", "isTransResponse = "+isTransResponse);
            if(isTransResponse) {
                TransactionResponse resp = (TransactionResponse) baseResponse;
                // A non-empty RRN means the transaction went through; without one it was
                // cancelled.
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

    /**
     * Restores or reads the fragment's state before any view exists. Saved state wins over the
     * creation arguments, and both use the same keys. The store and ids are then reloaded from
     * LibHelper, a missing working document is created with a temporary random id, and
     * clickHandler and scanner are built before bindViews needs them.
     */
    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        Log.d("FrgMain", "onCreate: ");
        SharedPreferences pref = LibApp.getPreferences();
        if (pref != null) {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
        CacheManager.init(LibApp.getContext(), LibHelper.getClient());
        VolleyApiClient.getInstance(LibApp.getContext());

        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            currentStore = (Store) args.getSerializable("arg_store");
            lastPrefKey = args.getString("arg_shift_id", "");
            invoiceKey = args.getString("arg_register_id", "");
            accountId = args.getString("arg_account_id", "");
            cachedDocument = (Document) args.getSerializable("arg_doc");
            // Without a stored document the screen starts in sale mode.
            saleMode = cachedDocument != null ? cachedDocument.getParams().getType() : DocumentType.SALE;

            // for yakassa
            yakassaDoc = (Document) args.getSerializable("arg_yakassa_doc");
            pendingCashless = args.getString("arg_yakassa_terminal_id", "");

            document2 = (Document) args.getSerializable("mkassa_doc");
        }
        // These run after the arguments, so LibHelper's store and ids replace the values just
        // restored.
        this.loadCurrentClient();
        this.loadTaxSettings();
        if (cachedDocument == null) {
            DocumentParams params = new DocumentParams(saleMode != null ? saleMode : DocumentType.SALE);
            // The prefix marks a document not yet saved on the server.
            cachedDocument = new Document("prefix_temp_id" + UUID.randomUUID().toString(), params);
        }

        clickHandler = new InputEventHandler(this);
        scanner = new WeakCallbackHandler(clickHandler);

        init.AppInitializer.initialize();
        dataStore = PaymentClientFactory.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return inflater.inflate(2131558654, parent, false);
    }


    /**
     * Removes the receiver registered in bindViews and the preference listener added in onCreate.
     * requireActivity throws when the fragment is already detached.
     */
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

    /**
     * Switches a second screen to its splash before pausing; a failure is reported to analytics
     * with the function name.
     */
    @Override
    public void onPause() {
        if (LibApp.hasSecondScreen()) {
            HashMap<String, String> logData = new HashMap<>();
            try {
                LibApp.getSecondScreen().updatePresentation(PresentationHandler.PresentationState.SplashState.INSTANCE);
            } catch (Exception ex) {
                logData.put("error", ex.getLocalizedMessage());
                logData.put("fun", "frg main onPause send show splash");
                Analytics.logEventWithParams("papp_client_display_error", logData, null);
            }
        }
        super.onPause();
    }

    /**
     * Reconnects the second screen to the cart and applies any barcode stored while the screen was
     * away.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (LibApp.hasSecondScreen()) {
            requestClientList();
        }
        searchBarcodeFromPrefs();
    }

    /**
     * Writes the same keys onCreate reads. getCurrentDocument syncs the working document with the
     * cart first, so the saved document holds the current lines; the cart and product list save
     * their own state too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("arg_doc", getCurrentDocument());
        outState.putString("arg_shift_id", lastPrefKey);
        outState.putString("arg_register_id", invoiceKey);
        outState.putString("arg_account_id", accountId);
        if(currentStore != null) {
            outState.putSerializable("arg_store", currentStore);
        }
        outState.putSerializable("arg_yakassa_doc", yakassaDoc);
        outState.putSerializable("mkassa_doc", document2);
        outState.putString("arg_yakassa_terminal_id", pendingCashless);
        cart.saveState(outState);
        actionMenu.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * "pref_empty_qty" updates the product list's empty-quantity setting at once;
     * "pref_catalog_list" recreates the activity; other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "pref_empty_qty":
                actionMenu.setShowEmptyQty(sharedPreferences.getBoolean(key, true));
                break;

            case "pref_catalog_list": {
                Activity activity = requireActivity();
                activity.recreate();
                break;


            }
        }
    }

    /**
     * Resets the loading indicator and panels, refreshes the customer display, starts the payment
     * service if it is not running and binds to it; onStop unbinds it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        updatePanelVisibility();

        updateOrderSummary();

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

        // Only requests tagged "FrgMain" are cancelled; those tagged "SaveDoc", "SaveClient" or
        // "MainFragment" keep running.
        getActivity().unbindService(serviceConnection);

        VolleyApiClient.cancelRequests("FrgMain");
    }

    /**
     * Binds the views, restores the cart and list state, loads the working document into the cart,
     * sets the panels from the shift state and applies the store id.
     */
    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
        bindViews(view);
        cart.restoreState(args);
        actionMenu.restoreState(args);
        loadDocument(cachedDocument);

        if (isFiscalConfigured()) {
            cartPanel.setVisibility(View.GONE);
            actionsPanel.setVisibility(View.VISIBLE);
            connectedIndicator.setVisibility(View.VISIBLE);
        } else {
            cartPanel.setVisibility(View.VISIBLE);
            actionsPanel.setVisibility(View.GONE);
            connectedIndicator.setVisibility(View.GONE);
        }

        applyDocumentId(currentStore != null ? currentStore.getId() : "");
    }

    /**
     * Drops the current sale. A cart with lines logs the cancellation; device mode 0 also starts
     * ServiceSync; then a new document starts and the customer display is refreshed.
     */
    public void cancelDocument() {
        Context context = getContext();
        if (cart.hasItems()) {
            Analytics.logEvent("doc_canceled", "sum", cart.getDiscountTotal(), "currency", LibHelper.getCurrency(), "doc_type", getCurrentDocument().getParams().getTypeName());
        }
        if (DeviceMode.getMode() == 0 && context != null) {
            context.startService(new Intent(context, ServiceSync.class));
        }
        newDocument();
        updateOrderSummary();
    }

    /**
     * Sets or clears the selected client. A pending handler request is cancelled first. For a
     * client, fresh data is fetched from the server in the background, the selection takes a new
     * Client built from the one given, the bonus prompt or client discount applies, and the field
     * and analytics are updated. For null, the client's discount is removed when the cart still
     * shows exactly that discount.
     */
    public void setSelectedClient(Client client) {
        Request request;
        Log.v("CLIENT", "setSelectedClient >> " + client);
        Map map = new HashMap();
        InputEventHandler inputEventHandler = clickHandler;
        if (inputEventHandler != null && (request = inputEventHandler.activeRequest) != null) {
            request.cancel();
        }
        if (client != null) {
            // When the reply arrives, it replaces the selection only if that client is still
            // selected, and refreshes the list only while the fragment has a context.
            VolleyApiClient.getClient("SaveClient", client.getId(), new VolleyApiClient.ApiCallback() {
                public void onSuccess(JSONObject response) {
                    Log.v("SSS", "client >> " + response);
                    if (response != null && response.optBoolean("status", false)) {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            Client clientFromJson = Client.fromJson(data);
                            if (clientFromJson != null) {
                                CacheManager.updateClient(clientFromJson);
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
            if (LibHelper.getBonusEnabled()) {
                // With bonuses enabled, a client outside the bonus program and not locked gets a
                // prompt: OK opens the client screen, Cancel applies the client's balance.
                if (!this.selectedClient.hasBonusProgram() && !this.selectedClient.isLocked()) {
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
                // Without bonuses the client's discount is applied to the cart.
                updateItemPrice(null, -1, this.selectedClient.getDiscount(), "client");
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
            textView2.setText(null);
        }
        Client previousClient = this.selectedClient;
        if (previousClient != null) {
            // Example: a client with discount 10 and a cart discount of 10 resets it to 0; a cart
            // discount changed to 15 by hand is kept.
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

    /**
     * Rebinds the screen to a store id. The id is written into the current store, the product list
     * and the cart, the cart is emptied and the payment panel refreshed; a non-empty working
     * document is then loaded back into the cart.
     */
    public void applyDocumentId(String str) {
        CashAccount cashAccount = this.currentStore;
        if (cashAccount != null) {
            cashAccount.setId(str);
        }
        this.actionMenu.setDocumentId(str);
        this.cart.clearCart();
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

    /**
     * Starts a new empty document. The cart is cleared and given the selected client's discount as
     * a document discount, the client returns to the default, the search is cleared and the
     * product list shown, the finished document is removed from the host's open documents, and a
     * fresh temporary document is applied without reloading the payment panel.
     */
    public void newDocument() {
        this.cart.clearCart();
        CartView cartView = this.cart;
        Client client = this.selectedClient;
        cartView.applyGlobalDiscount(client != null ? client.getDiscount() : 0.0d, "document");
        this.cart.updateTotals();
        // Setting the selected index to its current value re-applies the selection.
        this.actionMenu.setSelectedIndex(this.actionMenu.getSelectedIndex());
        clearCart();
        TextView textView = this.inputField;
        if (textView != null) {
            textView.setText(null);
        } else {
            this.actionMenu.setQuery(null);
        }
        if (!this.actionMenu.isShown()) {
            this.actionMenu.show();
        }
        if (this.cachedDocument != null) {
            DocumentHost actMain = (DocumentHost) getActivity();
            if (actMain != null && actMain.getOpenDocument(this.cachedDocument.getId()) != null) {
                actMain.removeOpenDocument(this.cachedDocument.getId());
            }
        }
        // A null mode becomes SALE, so the new document always has a type.
        if (this.saleMode == null) {
            this.saleMode = DocumentType.SALE;
        }
        applyDocument(new Document("prefix_temp_id" + UUID.randomUUID().toString(), new DocumentParams(this.saleMode)), false);
    }

    /**
     * Posts message 1, a QR payment status poll, to the scanner handler after five seconds.
     */
    public void restartTimer() {
        Handler handler = this.scanner;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(1, 5000L);
        }
    }

    /**
     * Prints a document as a document request. The store id is the sale's source or the return's
     * target, looked up in the cache, so an uncached store sends null; other types send null too.
     * cancelPrevious first cancels pending requests.
     */
    public void sendDocument(Document document, TreeMap treeMap, Boolean flag, boolean cancelPrevious) {
        String id;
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
        String storeId = storeById != null ? storeById.getId() : null;
        if (cancelPrevious) {
            AppSettings.cancelPending();
        }
        AppSettings.sendDocumentRequest(document, storeId, treeMap, flag);
    }

    /**
     * Prints text lines with an optional link; cancelPrevious first cancels pending requests.
     */
    public void printLines(Boolean cancelPrevious, ArrayList arrayList, String str, Boolean flag) {
        if (cancelPrevious.booleanValue()) {
            AppSettings.cancelPending();
        }
        AppSettings.sendTextRequest(arrayList, str, flag);
    }

    public void setOfflineMode(boolean offline) {
        this.actionMenu.setOffline(offline);
    }

    /**
     * Prints "result_data.text" line by line with its "tax_url", without cancelling pending
     * prints; a reply without "result_data" prints nothing.
     */
    public void onTaxTextReceived(JSONObject response) {
        JSONObject resultData = response.optJSONObject("result_data");
        if (resultData == null) {
            return;
        }
        String optString = resultData.optString("tax_url", "");
        String[] split = resultData.optString("text", "").split("\n");
        ArrayList arrayList = new ArrayList();
        for (String str : split) {
            arrayList.add(str);
        }
        Boolean bool = Boolean.FALSE;
        printLines(bool, arrayList, optString, bool);
    }

    /**
     * Prints "result_data.text" for the configured width, key "30" at 58 and "42" otherwise, with
     * its "link"; nothing prints when either object is missing.
     */
    public void onLinkTextReceived(JSONObject response) {
        JSONObject resultData = response.optJSONObject("result_data");
        if (resultData == null) {
            return;
        }
        String optString = resultData.optString("link", "");
        JSONObject textData = resultData.optJSONObject("text");
        if (textData != null) {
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

    /**
     * Prints the non-empty "txt" of "result_data.data" with its "link"; a missing object or empty
     * text prints nothing.
     */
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

    /**
     * Rebuilds and returns the working document from the screen's state. Its params are replaced
     * with a new DocumentParams of the current mode, its parties are set from the selection and
     * store, and its lines and discount come from the cart. It recalculates twice, the second time
     * so the total includes the cart discount just copied.
     */
    public Document getCurrentDocument() {
        if (this.cachedDocument == null) {
            this.cachedDocument = new Document();
        }
        Map map = new HashMap();
        map.put("func", "frgMain 2537");
        map.put("mSelectedClient 1", "" + this.selectedClient);
        this.cachedDocument.setParams(new DocumentParams(this.saleMode));
        switch (this.saleMode) {
            case SALE: {
                Document document = this.cachedDocument;
                Client client = this.selectedClient;
                // In a sale this store is the first party and the client the second. The default
                // store stands in when no client is selected. A return swaps the two roles.
                document.setTarget(client == null ? CacheManager.getDefaultStore() : client);
                Store store = this.currentStore;
                // Without a current store the store side keeps its previous value.
                if (store != null) {
                    this.cachedDocument.setSource(store);
                }
                break;
            }
            case RETURN_SALE: {
                Document document2 = this.cachedDocument;
                Client client2 = this.selectedClient;
                document2.setSource(client2 == null ? CacheManager.getDefaultStore() : client2);
                Store store2 = this.currentStore;
                if (store2 != null) {
                    this.cachedDocument.setTarget(store2);
                }
                break;
            }
            default:
                break;
        }
        map.put("mSelectedClient 2", "" + this.selectedClient);
        this.cachedDocument.setItems(this.cart.getItems());
        this.cachedDocument.recalculate();
        this.cachedDocument.setPayments(this.cachedDocument.getPayments());
        this.cachedDocument.setDiscount(this.cart.getDiscount());
        this.cachedDocument.setDiscountType(this.cart.getDiscountType());
        this.cachedDocument.recalculate();
        return this.cachedDocument;
    }

    /**
     * Prints the reply's "pf_image". A data URI keeps only the part after its first comma, for
     * example "data:image/png;base64,AAA" gives "AAA"; cancelPrevious first cancels pending
     * prints.
     */
    public void onImageReceived(Boolean cancelPrevious, JSONObject response, Boolean flag) {
        String optString = response.optString("pf_image", "");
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
     * Adapter for the client dropdown. It keeps the full list and a filtered list and serves
     * getItem and getCount from the filtered one, so positions in the dropdown and in
     * ClientItemClickListener refer to the same rows.
     */
    private static class ItemAdapter extends ArrayAdapter {
        private final List allItems;
        private final List filteredItems;

        ItemAdapter(Context context, List list) {
            super(context, 2131558517, 2131363290, list);
            allItems = new ArrayList<>(list);
            filteredItems = new ArrayList<>(list);
        }

        @Override
        public Client getItem(int position) {
            return (Client) filteredItems.get(position);
        }

        /**
         * A null or empty list leaves both lists empty; the filter then shows no rows until new
         * items arrive.
         */
        void setItems(List list) {
            allItems.clear();
            filteredItems.clear();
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
            // performFiltering runs on a worker thread and only reads the full list;
            // publishResults runs on the UI thread and replaces the filtered list.
            return new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    Filter.FilterResults results = new Filter.FilterResults();
                    // An empty constraint shows every client; otherwise each client decides for
                    // itself through Client.matches.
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
                    // Null results fall back to the full list.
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
            // The base adapter inflates the row; its text is then overwritten from the Client
            // below.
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
                    // Example: phone "555", no email and address "Main St" gives "555, Main St"; a
                    // client with only an email shows just that email.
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
                // The balance line shows only for a positive balance.
                if (balance > 0.0) {
                    balanceView.setVisibility(View.VISIBLE);
                    balanceView.setText(LibApp.getContext().getString(2131952329) + ": " + NumberUtils.formatAmount(balance));
                } else {
                    balanceView.setVisibility(View.GONE);
                }
                // A bonus-program client shows the bonus balance; otherwise a positive discount
                // shows as a whole percent; otherwise the field is hidden.
                if (item.hasBonusProgram()) {
                    discountView.setVisibility(View.VISIBLE);
                    discountView.setText(NumberUtils.formatNumber(item.getBonusBalance(), 2, ""));
                } else if (item.getDiscount() > 0) {
                    discountView.setVisibility(View.VISIBLE);
                    discountView.setText(NumberUtils.formatNumber(item.getDiscount(), 0, "%"));
                } else {
                    discountView.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Single receiver for the screen's input and payment events. It holds the fragment weakly and
     * drops events once it is gone. Its own state covers a shared progress dialog for terminal
     * flows, the time of the last pay action used to ignore double taps, and the busy and
     * paymentDone flags that gate the YandexPay result polling.
     */
    static class InputEventHandler implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, PaymentPanel.PaymentListener, ListPanel.Listener, CartView.ItemActionListener, View.OnKeyListener, Handler.Callback {
        /**
         * Cancelled by setSelectedClient and by the editor actions before a new search runs.
         */
        protected Request activeRequest;
        private WeakReference fragmentRef;
        /**
         * Receives YandexPay results. A successful create enables the payment popup, clears busy
         * and starts polling; a successful cancel sets busy and finishes; a return reverses the
         * payment; a result with status 1 sets busy and, if it succeeded, completes the payment
         * and finishes, while any other status polls again. The progress dialog is dismissed on
         * the UI thread afterwards.
         */
        private YandexCallback yandexCallback = new YandexCallback() {
            private void showError(MainFragment mainFragment, String code, String message) {
                ProgressDialog dialog = InputEventHandler.this.progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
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
                switch (operation) {
                    case "OPERATION_CREATE": {
                        JSONObject data = response.optJSONObject("data");
                        // Each operation counts as successful only when "data.code" is 1.
                        if (data != null && data.optInt("code", 0) == 1) {
                            fragment.clearPaymentInput();
                            fragment.setPopupEnabled(true);
                            busy = Boolean.FALSE;
                            lastActivityTime = Clock.nowSeconds();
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
                    case "OPERATION_RESULT": {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            if (data.optInt("status", 0) == 1) {
                                busy = Boolean.TRUE;
                                if (data.optBoolean("result", false)) {
                                    JSONObject meta = new JSONObject();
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
                                    fragment.paymentController.completePayment("yandex-pay", meta);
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
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });
            }
        };
        /**
         * Receives the payment service's callbacks and moves them to the UI thread: errors show a
         * dialog, progress updates the dialog text, and a success closes it and parses the
         * response string in handleResponse.
         */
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
        /**
         * Set to the current time in seconds when a YandexPay payment is created; refreshAndStart
         * compares against it.
         */
        private long lastActivityTime = 0;
        /**
         * Time of the last accepted pay action; onPay and onSubmitPayment ignore taps within 5000
         * of it, and onViewReset and onViewDismissed reset it to 0.
         */
        private long lastActionTime = 0;
        /**
         * Set by retryAfterDelay while a delayed retry is pending; requestYandexPayResult polls
         * only while it is false.
         */
        Boolean paymentDone = Boolean.FALSE;
        /**
         * While true, tryStart starts nothing; the create result clears it and the cancel and
         * result operations set it.
         */
        Boolean busy = Boolean.FALSE;

        InputEventHandler(MainFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        /**
         * With no document id only the payment panel refreshes; otherwise the document is fetched
         * by id under a loading state, and either outcome ends loading and refreshes the panel.
         * The reply's content is not read.
         */
        private void checkPaymentStatus() {
            final MainFragment fragment = (MainFragment) this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            String documentId = fragment.getCurrentDocument().getId();
            if (TextUtils.isEmpty(documentId)) {
                fragment.paymentController.refresh();
            } else {
                fragment.setLoading(true);
                fragment.showBitmap(null);
                VolleyApiClient.getDocument("MainFragment", documentId, new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fragment.setLoading(false);
                        fragment.paymentController.refresh();
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        fragment.setLoading(false);
                        fragment.paymentController.refresh();
                    }
                });
            }
        }

        /**
         * Input is re-enabled only when more than 30 seconds have passed since
         * lastActivityTime. While it is still 0, any clock reading above 30 seconds passes.
         */
        private void refreshAndStart() {
            if (Clock.nowSeconds() - lastActivityTime > 30) {
                MainFragment main = (MainFragment) fragmentRef.get();
                if (main != null) {
                    main.setInputEnabled(true);
                }
            }
            // The delay runs on a new thread so the UI thread is not blocked.
            new Thread(() -> retryAfterDelay()).start();
        }

        public void setActiveRequest(Request activeRequest) {
            this.activeRequest = activeRequest;
        }

        /**
         * Does nothing while busy is set.
         */
        public void tryStart() {
            if (busy) return;
            refreshAndStart();
        }

        /**
         * Only one delayed retry runs at a time: a second call returns while paymentDone is set.
         * After a five-second sleep a ResetFlagRunnable is posted to the main thread.
         */
        private void retryAfterDelay() {
            if (paymentDone) return;

            paymentDone = Boolean.TRUE;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            new Handler(Looper.getMainLooper()).post(new ResetFlagRunnable(this));
        }


        /**
         * Handles every button click by view id. Checkout on a phone first closes an open product
         * list, so the next tap checks out; tablets check out at once. The scan buttons need a
         * camera and camera permission, store which field the barcode belongs to, and start the
         * scanner without waiting for a result.
         */
        public void onButtonAction(View v, int id) {
            SharedPreferences preferences = LibApp.getPreferences();
            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }

            switch (id) {

                case R.id.clientInput: {
                    // The dropdown opens after the click is handled, through the view's queue.
                    v.post(() -> showClientDropdown(main));
                    break;
                }
                case R.id.checkoutButton: {
                    if (main.actionMenu.isShown() && !LibHelper.isTablet()) {
                        main.actionMenu.hide();
                    } else {
                        main.onCheckoutClick();
                    }
                    break;
                }
                case R.id.registerButton: {
                    main.selectRegister();
                    break;
                }
                case R.id.cancelButton: {
                    main.cancelDocument();
                    break;
                }
                case R.id.showbonus: {
                    main.clientPanel.setVisibility(View.GONE);
                    main.bonusPanel.setVisibility(View.VISIBLE);
                    main.inputField.clearFocus();
                    main.clientInput.requestFocus();

                    break;
                }
                case R.id.showclient: {
                    main.clientPanel.setVisibility(View.VISIBLE);
                    main.bonusPanel.setVisibility(View.GONE);
                    main.clientInput.clearFocus();
                    main.inputField.requestFocus();
                    break;
                }
                case R.id.fullResetClient: {
                    main.clearSelectedClient();
                    break;
                }
                case R.id.resetSearch: {
                    main.inputField.setText(null);
                    break;
                }
                case R.id.limitButton: {
                    main.handleClientLimit();
                    break;
                }
                case R.id.scanButton: {
                    if (LibHelper.hasCamera()) {
                        // A false result from the permission request ends this click; scanning
                        // needs another tap.
                        if (!DeviceInfo.requestPermissions(main.getActivity(), new String[]{Manifest.permission.CAMERA}, 102)) {
                            return;
                        }
                        if (preferences != null) {
                            // The barcode goes to the client field when that field has focus and
                            // to the search field otherwise.
                            if (main.clientInput != null && main.clientInput.isFocused()) {
                                preferences.edit().putInt("arg_barcode_field", R.id.clientInput).apply();
                            } else {
                                preferences.edit().putInt("arg_barcode_field", R.id.inputField).apply();
                            }
                        }
                        Intent scan = LibHelper.getScanIntent();
                        if (scan != null) {
                            main.startActivity(scan);
                        } else {
                            ErrorReporter.showError(main.requireContext().getString(2131953096));
                        }
                    } else {
                        FragmentActivity activity = main.getActivity();
                        if (activity != null) {
                            ErrorReporter.showError(LibApp.getContext().getString(2131953096));
                        }
                    }
                    break;
                }
                case R.id.scanClientButton: {
                    if (LibHelper.hasCamera()) {
                        if (!DeviceInfo.requestPermissions(main.getActivity(), new String[]{Manifest.permission.CAMERA}, 102)) {
                            return;
                        }
                        if (preferences != null) {
                            preferences.edit().putInt("arg_barcode_field", R.id.clientInput).apply();
                            Intent scan = LibHelper.getScanIntent();
                            if (scan != null) {
                                main.startActivity(scan);
                            } else {
                                ErrorReporter.showError(main.requireContext().getString(2131953096));
                            }
                        }
                    } else {
                        FragmentActivity activity = main.getActivity();
                        if (activity != null) {
                            ErrorReporter.showError(LibApp.getContext().getString(2131953096));
                        }
                    }
                    break;
                }
            }
        }

        /**
         * The dropdown opens only while no payments are recorded and none is in progress, so
         * focusing the field mid-payment does not offer to change the client.
         */
        private static void showDropdownIfReady(MainFragment main) {
            if (main.clientInput != null
                    && main.paymentController.getPaymentsCount() == 0
                    && !main.paymentController.isPaymentInProgress())
            {
                main.clientInput.showDropDown();
            }
        }

        private static void focusSearchFieldRetry(MainFragment main) {
            main.inputField.clearFocus();
            main.inputField.requestFocus();
        }

        private static void focusSearchField(MainFragment main) {
            main.inputField.clearFocus();
            main.inputField.requestFocus();
        }
        private static void focusSearchFieldAgain(MainFragment main) {
            main.inputField.clearFocus();
            main.inputField.requestFocus();
        }

        private static void showClientDropdown(MainFragment main) {
            if (main.clientInput != null) {
                main.clientInput.showDropDown();
            }
        }

        /**
         * Cancelable message dialog; nothing shows once the fragment is gone.
         */
        private void showMessageDialog(String title, String message) {
            MainFragment mainFragment = (MainFragment) this.fragmentRef.get();
            if (mainFragment == null) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mainFragment.getContext());
            builder.setMessage(message);
            builder.setTitle(title);
            builder.setPositiveButton(2131952351, null);
            builder.setCancelable(true);
            builder.create().show();
        }

        /**
         * Only session role 1 checks the payment status.
         */
        public void checkMode() {
            if (SessionState.getRole() == 1) {
                checkPaymentStatus();
            }
        }

        /**
         * Parses the payment service's JSON reply. ERROR 0 is success: a non-empty CHEQUE is
         * printed, OPERATION "1" completes the payment with the RRN and request id, and "3" or "8"
         * reset it; other operations change nothing. A non-zero error shows a dialog, with
         * specific texts for 99 and 2000.
         */
        private void handleResponse(String responseString) {
            Log.v("FrgMain", "MessageFromUPOS >> " + responseString);

            MainFragment main = (MainFragment) this.fragmentRef.get();

            if (main == null) {
                return;
            }
            Context context = main.getContext();

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            try {
                JSONObject response = new JSONObject(responseString);

                Log.v("FrgMain", "response >> " + response);
                Log.v("FrgMain", "response.optString(error) >> " + response.optString("ERROR", "error not found"));
                // A missing ERROR reads as "0" and so counts as success.
                int error = NumberUtils.parseInt(response.optString("ERROR", "0"), 0);
                Log.v("FrgMain", "error >> " + error);
                if (error == 0) {
                    String cheque = response.optString("CHEQUE", "");
                    if (!cheque.isEmpty()) {
                        ArrayList cheques = new ArrayList<>();
                        cheques.add(cheque);
                        AppSettings.sendTextRequest(cheques, null, true);
                    }

                    // A missing OPERATION reads as "0", which the switch below ignores.
                    String method = response.optString("OPERATION", "0");

                    try {
                        JSONObject meta = new JSONObject();
                        try {
                            meta.put("data", response);
                            meta.put("transactionKey", response.optString("RRN", ""));
                            meta.put("rrn", response.optString("RRN", ""));
                            meta.put("method", method);
                            meta.put("request_id", response.optString("REQUEST_ID", ""));
                            meta.put("terminal_type", "sberbank_ru");
                        } catch (JSONException jE) {
                            jE.printStackTrace();
                        }
                        Log.v("SBER", "meta >> " + meta);

                        switch (method) {
                            case "1":
                                main.paymentController.completePayment("sberbank_ru", meta);

                                break;
                            case "8":
                            case "3":
                                main.paymentController.resetPayment();
                                break;
                            default:
                                return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (context == null) return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Неизвесная ошибка");
                        builder.setMessage("Проблема с приемом платежа");
                        builder.setCancelable(false);
                        builder.setPositiveButton(2131952351, null);
                        builder.show();
                    }
                } else {
                    if (context == null) return;

                    String message = "Неизвесная ошибка";

                    switch (error) {
                        case 99:
                            message = "Нет связи с терминалом приема платежей";
                            break;
                        case 2000:
                            message = "Операция отменена пользователем";
                            break;
                    }

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Ошибка оплаты: " + error);
                        builder.setMessage(message);
                        builder.setCancelable(false);
                        builder.setPositiveButton(2131952351, null);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Polls the QR invoice. This needs both an invoice id and a document uuid. "canceled"
         * clears the QR image and cancels the payment, but only if the document still has an
         * invoice id when the reply arrives. An "approved" payment ends polling and pays the
         * document by QR, and every other reply restarts the timer.
         */
        private void checkQrPaymentStatus() {
            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }
            Context context = main.getContext();

            Document document = main.getCurrentDocument();
            String invoiceId = document.getInvoiceId();
            String deviceId = document.getUuid();

            if (TextUtils.isEmpty(invoiceId) || TextUtils.isEmpty(deviceId)) return;

            // The invoice id lives on the working document; after newDocument replaces that
            // document the next poll finds no id and polling ends.
            ODengiClient.getStatus(invoiceId, deviceId, new ODengiClient.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    if (data == null) {
                        return;
                    }
                    String status = data.optString("status", "");
                    if ("canceled".equals(status)) {
                        if (!TextUtils.isEmpty(document.getInvoiceId())) {
                            main.showBitmap(null);
                            main.paymentController.cancelPayment();
                            if (context != null) {
                                LibHelper.showMessage(context, "Платёж отменён.");
                            }
                        }
                        return;
                    }
                    JSONArray payments = data.optJSONArray("payments");
                    if (payments != null && payments.length() > 0) {
                        for (int i = 0; i < payments.length(); i++) {
                            JSONObject payment = payments.optJSONObject(i);
                            if (payment == null) continue;
                            payment.optInt("amount", 0);
                            status = payment.optString("status", "");
                            if ("approved".equals(status)) {
                                main.showBitmap(null);
                                main.paymentController.completePayment("odengi", payment);
                                return;
                            }
                        }
                    }
                    main.restartTimer();
                }

                @Override
                public void onError(String message, String code) {
                    // An error is only logged and the timer is not restarted, so polling stops
                    // after a failed request.
                    Logger2.error(message + " " + code);
                }
            });
        }

        @Override
        public void onPay(double cash, double total, double change, ArrayList payments, String pin, String clientName) {
            long now = Clock.nowMillis();
            if (Math.abs(now - lastActionTime) < 5000) {
                return;  // double click protection
            }
            lastActionTime = now;

            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }

            if (!main.cart.hasItems()) {
                main.paymentController.showEmptyCartMessage();
                return;
            }

            Logger2.debug("Sum", "total doc >> " + main.getCurrentDocument().getTotal());
            Logger2.debug("Sum", "total round >> " + total);
            Logger2.debug("Sum", "total cash >> " + cash);
            Logger2.debug("Sum", "total change >> " + change);

            Map<String, String> attrs = new HashMap<>();

            attrs.put("mSelectedClient", "" + main.selectedClient);

            String appClientId = LibHelper.getAppClientId("");
            // The fallback search runs when the selection is missing, has no id or differs from
            // the app-wide client id: an empty app id picks the first default client, otherwise
            // the client with exactly that id.
            if (!(main.selectedClient != null && !TextUtils.isEmpty(main.selectedClient.getId()) && main.selectedClient.getId().equals(appClientId))) {
                attrs.put("setClientID", "" + appClientId);

                for (Client client : main.clients) {
                    if (TextUtils.isEmpty(appClientId)) {
                        if (client != null && client.isDefault()) {
                            attrs.put("setClientName", "" + client.getName());
                            main.selectedClient = new Client(client);
                            break;
                        }
                    } else if (client != null && client.getId().equals(appClientId)) {
                        attrs.put("setClientName", "" + client.getName());
                        main.selectedClient = new Client(client);
                        break;
                    }
                }
            }
            if (main.selectedClient == null) {

                try {
                    LibHelper.showToast(main.getActivity(), 2131951851, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (main.clientInput != null) {
                    main.clientInput.clearFocus();
                    main.clientInput.requestFocus();
                }

                return;
            }
            if (TextUtils.isEmpty(main.selectedClient.getId())) {
                try {
                    LibHelper.showToast(main.getActivity(), 2131951850, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (main.clientInput != null) {
                    main.clientInput.clearFocus();
                    main.clientInput.requestFocus();
                }

                return;
            }
            if (main.currentStore == null) {
                try {
                    LibHelper.showToast(main.getActivity(), 2131951881, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (TextUtils.isEmpty(main.currentStore.getId())) {
                try {
                    LibHelper.showToast(main.getActivity(), 2131951880, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            ArrayList<String> comments = new ArrayList<>();
            // A non-empty pin is added to the client's notes on the document.
            if (!TextUtils.isEmpty(pin)) {
                comments.add(pin);
            }

            Client client = new Client(main.selectedClient);
            client.setNotes(comments);

            Document document = main.buildSaleDocument(main.currentStore, client, cash, change, payments, clientName);


            if (document != null) {
                if (main.getCurrentDocument().getTotal() != total) {
                    // Example: a paid total of 100.00 against a document total of 99.97 records a
                    // rounding amount of 0.03.
                    document.setRoundingAmount(NumberUtils.round(total - main.getCurrentDocument().getTotal(), 2));
                }

                String autoIssueCheck = DeviceMode.getKkmType();
                Analytics.logEvent("papp_document_start_payment", "KKT", autoIssueCheck, "uuid", document.getUuid(), "number", document.getNumber());

                // Submitted with cash true and mixed false, so the document's payment kind is
                // "cash".
                main.submitDocument(document, true, false, null);
            } else {
                try {
                    LibHelper.showToast(main.getActivity(), 2131953093, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSberRefund(double amount, String rrn) {
            MainFragment main = (MainFragment) fragmentRef.get();
            if (main == null) {
                return;
            }
            Log.v("TAG", "RfgMain onPaymentSberRefund");
            // Without a bound service the refund does nothing and shows nothing.
            if (main.sberService == null) return;
            // The progress dialog is indeterminate and not cancelable; the service callbacks close
            // it.
            progressDialog = ProgressDialog.show(main.getContext(), "Connecting...",
                    "UPOS Client", true, false);

            main.sberService.sendReturnSale(amount, rrn, progressCallback);
        }

        @Override
        public void onYandexTerminal(String amount, double tipAmount) {
            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }

            progressDialog = ProgressDialog.show(main.getContext(), "Connecting...",
                    "YandexPay Terminal", true, false);

            // The amount string is parsed with 0 as fallback, then the tip is added.
            YandexPay.startPayment(NumberUtils.parseDouble(amount, 0) + tipAmount, null, yandexCallback);
        }


        @Override
        public void onYandexCancel() {
            YandexPay.cancel(yandexCallback);
        }

        @Override
        public void onRefreshClientLabel() {
            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }

            main.updateSelectedClientLabel();
        }

        // QR-code

        private void startQrIntent(double sum) {
            MainFragment mainFragment = (MainFragment) this.fragmentRef.get();
            if (mainFragment == null) {
                return;
            }

            Intent intent = new Intent("com.mellelor.apps.core.intents.ACTION_PAYMENT_QR");
            // The amount travels as the data URI's scheme-specific part with 2 decimals; result
            // code 13 returns through onActivityResult.
            intent.setData(Uri.fromParts("amount", NumberUtils.formatDecimal(sum, 2), null));

            // Check if there is an activity to handle the payment intent
            if (intent.resolveActivity(LibApp.getContext().getPackageManager()) != null) {
                mainFragment.startActivityForResult(intent, 13);
            } else {
                // No payment app installed: log it and tell the user
                Analytics.logEvent("papp_payment_qrcode_no_app", "sum", NumberUtils.formatAmount(sum));
                LibHelper.showToast(mainFragment.getContext(), 2131953102, Toast.LENGTH_LONG);
            }
        }

        /**
         * Creates a QR invoice for the working document. The amount goes to the payment panel
         * through setTipAmount. A reply with an invoice id stores it on the document, loads the QR
         * image into the panel and starts the status polling; a reply without one ends loading and
         * shows an error.
         */
        private void startQrPayment(double amount) {
            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }
            Context context = main.getContext();
            if (context == null) return;

            main.setTipAmount(amount);
            main.setLoading(true);
            main.showBitmap(null);
            // getCurrentDocument returns the working document object itself, so the invoice id set
            // on it is what checkQrPaymentStatus reads later.
            Document document = main.getCurrentDocument();

            ODengiClient.createPayment(main.getCurrentDocument(), new ODengiClient.Listener() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        String invoiceId = data.optString("invoice_id", "");
                        if (!TextUtils.isEmpty(invoiceId)) {
                            document.setInvoiceId(invoiceId);
                            String imageUrl = data.optString("qr", "");
                            if (!TextUtils.isEmpty(imageUrl)) {
                                VolleyApiClient.loadImageDefault("FrgMain", imageUrl, new VolleyApiClient.BitmapCallback() {
                                    public void onBitmap(Bitmap bitmap) {
                                        main.showBitmap(bitmap);
                                        main.setLoading(false);
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        main.showBitmap(null);
                                        main.setLoading(false);
                                    }

                                    @Override
                                    public void onResponse(Object response) {
                                        onBitmap((Bitmap) response);
                                    }
                                });
                            }
                            // Polling starts even when the reply has no image URL.
                            main.restartTimer();
                            return;
                        }
                    }
                    try {
                        main.setLoading(false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(LibApp.getContext().getString(2131953078));
                        builder.setPositiveButton(2131952351, null);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String message, String code) {
                    try {
                        main.setLoading(false);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(LibApp.getContext().getString(2131953078) + " " + message);
                        builder.setMessage(code);
                        builder.setPositiveButton(2131952351, null);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        }

        @Override
        public void startSberPayment(double amount) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            Log.v("TAG", "RfgMain onPaymentSber");
            if (fragment.sberService == null) return;
            progressDialog = ProgressDialog.show(fragment.getContext(),
                    "Connecting...", "UPOS Client", true, false);
            // Without a bound service nothing starts; otherwise the sale goes to the service with
            // progressCallback.
            fragment.sberService.sendSale(amount, progressCallback);
        }

        /**
         * The progress dialog is shown after the context check and before the integration check.
         * The paid amount is set before the terminal call; the integration is looked up by the
         * provider's name, and none found closes the dialog and no payment starts.
         */
        @Override
        public void startYandexTerminal(double amount, PaymentChoice choice) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            if (fragment.getContext() == null) return;

            progressDialog = ProgressDialog.show(fragment.getContext(),
                    "Connecting...", "YandexPay Terminal", true, false);

            fragment.setPaidAmount(amount);
            // Called to sync the working document with the cart before the terminal payment
            // starts.
            fragment.getCurrentDocument();

            BaseModel bank = CacheManager.getIntegrationByName(choice.getProvider().getName());
            if (bank == null) {
                progressDialog.dismiss();
                return;
            }

            YandexPay.startPayment(amount, bank.getId(), yandexCallback);
        }

        /**
         * busy is set here and not cleared in this method. finishPayment runs as soon as
         * completePayment returns.
         */
        @Override
        public void startYandexPay() {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            busy = true;

            JSONObject postData = new JSONObject();
            try {
                postData.put("data", "{}");
                // Each call makes a new transaction key.
                postData.put("transactionKey", YandexPay.newTransactionKey());
                postData.put("paymentMethod", "yandex_pay");
                postData.put("method", "MANUAL_CONFIRM");
                postData.put("terminal_type", "yandex-pay");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Logger2.logInfo("YANDEX", "meta >> " + postData);

            fragment.paymentController.completePayment("yandex-pay", postData);
            fragment.finishPayment();
        }

        /**
         * Session mode 0 starts an external QR app and mode 1 creates an invoice through
         * ODengiClient; other modes only log the click.
         */
        @Override
        public void showQrPayment(double amount) {
            Analytics.logEvent("papp_click_payment_qrcode",
                    "sum", NumberUtils.formatAmount(amount)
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
         * Adds a product with a quantity after a successful lookup. Status -4 also clears the
         * search field and refocuses it. A product that requires a price opens the price dialog
         * for the last cart line, but only when that line's product code equals this product's.
         */
        @Override
        public void onPaymentSuccess(Product product, int status, double qty) {
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            fragment.cart.addProductWithQty(product, qty);
            fragment.cart.updateTotals();
            fragment.updateOrderSummary();

            if (status == -4 && fragment.inputField != null) {
                fragment.inputField.setText(null);
                fragment.inputField.post(() -> focusSearchFieldAgain(fragment));
            }

            if (product.isPriceRequired()) {
                ArrayList<DocumentItem> items = fragment.cart.getItems();
                if (items != null && !items.isEmpty()) {
                    // Only the last line is checked, with a new DocumentItem built from it passed
                    // to the dialog.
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
         * Adds the product with the message as its note. Status -3 clears and refocuses the
         * search. A weight product opens the quantity dialog with quantity 0, and a product that
         * requires a price opens the price dialog; both can open one after the other, each for the
         * last line when its code matches.
         */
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


            if (product.isWeight()) {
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
         * Adds the product plainly. Status -2 clears and refocuses the search. On the last line
         * with matching code, a weight product that needs no marking asks for quantity, a
         * price-required product asks for a price, and a marking product opens the marking dialog.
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

            if (!product.isMarkingRequired() && product.isWeight()) {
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

        /**
         * Pays the cart from the payment panel. It ignores a repeat within 5000, falls back to a
         * matching or default client, checks client id and store code, sorts payments into cash
         * and cashless, copies the first cashless receipt details onto the working document,
         * builds the document and either starts the external KKM app or submits it.
         */
        @Override
        public void onSubmitPayment(double cash, double giftCard, ArrayList<DocumentPayment> payments,
                                    String email, String ref) {
            long actionTime = Clock.now();
            if (Math.abs(actionTime - lastActionTime) < 5000)
                return;
            lastActionTime = actionTime;

            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            if (!fragment.cart.hasItems()) {
                fragment.paymentController.showEmptyCartMessage();
                return;
            }

            Map<String, String> event = new HashMap<>();
            event.put("mSelectedClient", ""+fragment.selectedClient);
            
            String client_id = LibHelper.getAppClientId("");
            if (fragment.selectedClient == null ||
            		TextUtils.isEmpty(fragment.selectedClient.getId()) || 
            		!fragment.selectedClient.getId().equals(client_id)) {

                event.put("setClientID", ""+client_id);
                for (Client client : fragment.clients) {
                	if (TextUtils.isEmpty(client_id)) {
                		if (client != null && client.isDefault()) {
                            event.put("setClientName", ""+client.getName());
                            fragment.selectedClient = new Client(client);
                            break;
                		}
                	} else {
                        if (client != null && client.getId().equals(client_id)) {
                            event.put("setClientName", ""+client.getName());
                            fragment.selectedClient = new Client(client);
                            break;
                        }
                	}
                }
            }

            if (fragment.selectedClient == null) {
                try {
                    LibHelper.showToast(fragment.getActivity(),
                            R.string.err_missing_client, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (fragment.clientInput != null) {
                    fragment.clientInput.clearFocus();
                    fragment.clientInput.requestFocus();
                }

                return;
            }
            
            if (TextUtils.isEmpty(fragment.selectedClient.getId())) {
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
           
             
            if (fragment.currentStore == null) {
                try {
                    LibHelper.showToast(fragment.getActivity(), R.string.err_missing_org,
                            Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            // Here the store's code is checked, while onPay checks the store's id.
            if (TextUtils.isEmpty(fragment.currentStore.getCode())) {
                try {
                    LibHelper.showToast(fragment.getActivity(),
                            R.string.err_default_org, Toast.LENGTH_LONG);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }

            boolean hasCashless = false, hasCash = false;
            // Type 1 counts as cash and type 2 as cashless. Example: one cash and one card payment
            // give mixed, and the document's payment kind becomes "cash,noncash"; a card alone
            // gives "noncash".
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

            for (DocumentPayment payment : payments) {
                int type = payment.getType();
                String code = payment.getReceiptCode();
                if (type == 2 && !TextUtils.isEmpty(code)) {
                    // These details go onto the working document before buildSaleDocument copies
                    // it, so the document sent carries them.
                    Document document = fragment.getCurrentDocument();
                    document.setCardRef(code);
                    document.setRrn(payment.getRrn());
                    document.setAuthCode(payment.getReceiptCode());
                    document.setCardMask(payment.getCardMask());
                    break;
                }
            }

            ArrayList<String> emails = new ArrayList<>();
            if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            }

            // The email is added to the client's emails on this document only.
            Client client = new Client(fragment.selectedClient);
            client.setEmails(emails);

            Document document = fragment.buildSaleDocument(fragment.currentStore,
                    client, cash, giftCard, payments, ref);

            if (document != null) {
                Analytics.logEvent("papp_document_start_payment",
                        "KKT", DeviceMode.getKkmName(),
                        "uuid", document.getUuid(), "number", document.getNumber());

                // Device mode 10 uses the external KKM app only while the payment panel is ready;
                // otherwise the document is submitted as usual.
                if (DeviceMode.getMode() == 10
                        && fragment.paymentController.isReadyForPayment()) {
                    String paymentType = "";
                    // The last payment's description is kept, and a non-empty one marks the
                    // request cashless.
                    for (DocumentPayment payment : payments) {
                        paymentType = payment.getDescription();
                    }
                    fragment.startYarosKkmIntent(document, paymentType);

                } else {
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
                // The footer's button (view_more) opens the document discount.
                case 2131361935:
                case R.id.view_more:
                    fragment.showDiscountDialog();
                    break;
                // The cart's document buttons (new document, comment, taxes) are the activity's:
                // ActMain.onClick handles them by the view's id.
                case 2131361933:
                case 2131362746:
                case 2131362753:
                    if (fragment.getActivity() instanceof View.OnClickListener) {
                        View button = new View(fragment.getActivity());
                        button.setId(action);
                        ((View.OnClickListener) fragment.getActivity()).onClick(button);
                    }
                    break;
                // A cashier in a sale may open the price dialog only for a product that requires a
                // price; for example a cashier selling a fixed-price product gets a toast instead.
                // Returns and non-cashiers always open it.
                case R.id.product_price:
                case R.id.action_change_price:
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
                case R.id.product_discount:
                case R.id.action_change_discount:
                    fragment.showDiscountDialog(item, position);
                    break;
                case R.id.product_quantity:
                case R.id.action_change_qty:
                    fragment.showQuantityDialog(item, position);
                    break;
            }
        }

        /**
         * Opens the product screen with the product as "arg_object"; nothing happens once the
         * fragment or activity is gone.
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
            onButtonAction(v, v != null ? v.getId() : 0);
        }


        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            final int viewId = v != null ? v.getId() : 0;
           
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return false;
            switch (viewId) {
                case R.id.inputField: {
                    // Returning true consumes the action
                    // whether or not a code was applied.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                        // Any pending request is cancelled before the new search runs.
                        if (activeRequest != null)
                            activeRequest.cancel();

                        fragment.inputField.clearFocus();
                        fragment.inputField.requestFocus();

                        // Only a text that is a product's code or barcode is passed to applyCode.
                        if (!fragment.actionMenu.isMatching(fragment.getSearchText())) {
                            return true;
                        }

                        fragment.actionMenu.applyCode(fragment.getSearchText());

                        return true;
                    }
                }
                break;
                case R.id.clientInput: {
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (fragment.clientInput != null) {
                            // Example: with two clients whose search name is "Ann", typing "ann"
                            // selects neither, because the second match cancels the first.
                            String key = fragment.clientInput.getText().toString().trim();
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

                                    LibHelper.setAppClientId(client.getId());
                                    fragment.setSelectedClient(client);
                                }

                                fragment.clientInput.clearFocus();
                                fragment.clientInput.requestFocus();
                            } else {
                                // An empty client field opens the whole dropdown instead.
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
                            activeRequest.cancel();

                        return true;
                    }
                }
                break;
            }

            // Other views and actions return false, so the widget's default handling runs.
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int viewId = v != null ? v.getId() : 0;
            MainFragment fragment = (MainFragment) fragmentRef.get();
            if (fragment == null) return;

            // Gaining focus on the client field opens the dropdown on the next frame, subject to
            // showDropdownIfReady's checks.
            if (viewId == R.id.clientInput && hasFocus) {
                v.post(() -> showDropdownIfReady(fragment));
            }
        }

        /**
         * When the payment view resets, the double-tap guard is cleared, the payment status is
         * checked in session role 1 and the customer display is refreshed.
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
         * The YandexPay operation result is requested only while paymentDone is false.
         */
        @Override
        public void requestYandexPayResult() {

            if (!paymentDone) {
                YandexPay.requestResult(yandexCallback);
            }
        }

        /**
         * Keys are never consumed here.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }


        /**
         * Message 1001 carries the payment service's start result as a Boolean, message 1 polls
         * the QR payment, and message 1000 carries a service response string; any other message is
         * left unhandled.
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
                    // A false result is only logged, and the dialog is already closed above.
                    boolean init = (Boolean) msg.obj;
                    if (!init) {
                        Log.v("FrgMain", "Сервис UPOS недоступен. Установите приложение \"Сбербанк Эквайринг\".");
                    }
                    return true;
                }
                case 1:
                    checkQrPaymentStatus();
                    return true;
                case 1000:
                    handleResponse((String) msg.obj);
                    return true;
                default:
                    return false;
            }
        }
    }
}

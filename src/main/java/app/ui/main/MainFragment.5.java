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
import api.ServerCheck;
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
import payclient.PaymentClient;
import payrequest.PurchaseRequest;
import payrequest.RefundRequest;
import com.mellelor.pos.ActMain;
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
import analytics.Analytics;
import w0.CacheManager;
import w0.Clock;
import w0.NumberUtils;
import k0.Logger2;
import lifepay.CredentialStore;
import lifepay.LifePayActions;
import display.AppInitializer;
import printer.PrinterState;
import groups.ProductGroups;
import host.CartHost;

/**
 * Screen fragment holding the cart, product list, client picker and payment launches. It
 * implements the shared-preference listener interface, so preference changes can be delivered to
 * it.
 */
public class MainFragment extends BaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private InputEventHandler clickHandler;

    private Document document;
    private Document draftDocument;
    private Document cachedDocument;
    private Client selectedClient;
    private CartView cart;
    private PaymentPanel paymentController;
    private ListPanel actionMenu;
    private ArrayList clients;
    private String lastPrefKey;
    private String invoiceKey;
    private String accountId;
    private BroadcastReceiver receiver;
    private DocumentType saleMode;
    private Store currentClient;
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
     * sberService is null until bound and again after disconnect. Any use must check for null.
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
    public PaymentClient dataStore;

    /**
     * Holds the fragment weakly, so the view keeping this listener does not keep a destroyed
     * fragment alive. Clicks are ignored once it is gone or has no adapter.
     */
    private static class ClientItemClickListener implements AdapterView.OnItemClickListener {
        private WeakReference fragmentRef;

        ClientItemClickListener(MainFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            MainFragment mainFragment = (MainFragment) fragmentRef.get();
            if (mainFragment != null) {
                if (mainFragment.clientAdapter != null) {
                    Client client = mainFragment.clientAdapter.getItem(i);
                    if (client != null) {
                        String id = client.getId();
                        // Temporary client ids are not reported
                        Analytics.logEvent("client_selected",
                                "client_id", !TextUtils.isEmpty(id) && id.contains("prefix_temp_id") ? "" : id,
                                "client_discount", client.getDiscount(),
                                "client_name", client.getName()
                        );
                    }
                    Log.v("CLIENT", "setSelectedClient >> frgMain 3678");
                    HashMap<String, String> customerData = new HashMap<>();
                    customerData.put("func", "client set with click");
                    LibHelper.setAppClientId(client.getId());
                    mainFragment.setSelectedClient(client);
                    return;
                }
            }
        }
    }

    private void loadClientWithProgress(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getAppResources().getString(2131952712));
        // The dialog cannot be cancelled, so only the callbacks below dismiss it. registerDevice
        // runs only after a successful check.
        progressDialog.setCancelable(false);
        progressDialog.show();
        ServerCheck.check(new ServerCheck.Callback() {
            @Override
            public void onError(String status, String message) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.s(2131953078);
                    // An empty server message falls back to a generic text.
                    String msg = TextUtils.isEmpty(message)
                            ? LibApp.getAppResources().getString(2131952173)
                            : message;
                    builder.i(msg);
                    builder.p(2131952351, null);
                    builder.v();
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

    private void confirmAddClientDialog() {
        // The confirmation dialog is shown unless the preference was explicitly turned off.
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

    private void applyClient(OrderItem item) {
        if (PrinterState.isEnabled()) {
            runWithContext(item);
        } else {
            dispatchAction(item);
        }
    }

    /**
     * One map is shared by every later change callback. The listener is called once right away so
     * the display matches the current cart.
     */
    private void requestClientList() {
        final HashMap<String, String> customerData = new HashMap<>();
        CartListener cl = list -> updateCustomerDisplay(customerData, list);
        cart.setChangeListener(cl);
        cl.onItemsChanged(cart.getItems());
    }

    private void loadTaxSettings() {
        lastPrefKey = LibHelper.getShiftId();
        invoiceKey = LibHelper.getRegisterId();
        accountId = LibHelper.getAccountId();
    }

    private void clearSelectedClient() {
        LibHelper.setAppClientId(null);
        setSelectedClient(null);
    }

    /**
     * Fallback chain: the helper's store, then the cached store by id, then a new Store with the
     * cached name. After this, currentClient is never null.
     */
    private void loadCurrentClient() {
        String storeId = LibHelper.getStoreId();
        Store store = LibHelper.getStore();
        if (store == null) store = CacheManager.getStoreById(storeId);
        if (store == null) {
            String storeName = CacheManager.getStoreNameById(storeId);
            store = new Store(storeId, storeName);
        }
        // A name still empty after the chain is filled from the cache by id.
        if (TextUtils.isEmpty(store.getName())) {
            store.setName(CacheManager.getStoreNameById(storeId));
        }
        currentClient = new Store(store);
    }

    private Document buildSaleDocument(Store sender, Client receiver, double discount,
                                       double tax, ArrayList extras, String productCode) {
        // Returns null when preferences are unavailable. Callers must handle a null document.
        if (LibApp.getPreferences() == null) return null;

        // A sender with no name is replaced by the cached store of the same id, when the cache has
        // one.
        if (TextUtils.isEmpty(sender.getName())) {
            Store temp = CacheManager.getStoreById(sender.getId());
            if (temp != null) sender = new Store(temp);
        }

        Document doc = new Document(getCurrentDocument());
        DocumentType type = doc.getParams().getType();
        doc.setDate(Clock.now());

        if (TextUtils.isEmpty(productCode)) {
            doc.setItems(cart.getItems());
        } else {
            ArrayList<DocumentItem> items = new ArrayList<>();
            String defaultCode = DeviceMode.getDefaultLabel();

            // Only items whose label equals productCode are kept. Unlabelled items count as the
            // device default label, so they join only when productCode is that default.
            for (DocumentItem item : (ArrayList<DocumentItem>) cart.getItems()) {
                String label = item.getProduct().getLabel();
                if (productCode.equals(label)
                        || (TextUtils.isEmpty(label) && productCode.equals(defaultCode))) {
                    items.add(new DocumentItem(item));
                }
            }
            doc.setItems(items);
        }

        if (TextUtils.isEmpty(doc.getStaffId())) {
            doc.setStaffId(LibHelper.getUsername());
        }

        doc.setStaffName(CacheManager.getStaffName(doc.getStaffId()));
        // The number is taken for the document type, so sales and returns draw from their own
        // sequence.
        doc.setNumber(LibHelper.nextDocNumber(type));
        doc.setDiscount(discount);
        doc.setTax(tax);
        doc.setComment("");
        doc.setExtras(extras);
        doc.setRegisterId(invoiceKey);
        doc.setAccountId(accountId);
        doc.setShiftId(lastPrefKey);

        // Only SALE and RETURN_SALE produce a document. A sale moves goods from the store to the
        // client and a return reverses source and target. Any other type is logged and gives null.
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
            default:
                Logger2.error("default: " + type.toString());
                return null;
        }
    }

    private void bindViews(View root) {
        // The host must be a BaseDialogActivity, or the cast throws. A detached fragment fails
        // fast here.
        BaseDialogActivity activity = (BaseDialogActivity) getActivity();
        if (activity == null) throw new NullPointerException("activity == null");

        // Bind payment panel
        paymentController = new PaymentPanel(activity, root);
        paymentController.setListener(clickHandler);
        paymentController.setDialogHandler(this.dialogHandler);
        paymentController.setFragment(this);

        // Bind action menu
        actionMenu = new ListPanel(activity, root);
        actionMenu.setListener(clickHandler);
        actionMenu.init();

        // Order matters. Whenever preferences exist, this preference (default true) is applied
        // after the return-mode setting and overrides it.
        if (saleMode == DocumentType.RETURN_SALE) {
            actionMenu.setEmptyQuantity(true);
        }

        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            actionMenu.setEmptyQuantity(prefs.getBoolean("pref_empty_qty", true));
        }

        // Refreshes the product list whenever a "products_updated" broadcast arrives.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actionMenu.refresh();
            }
        };

        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out. Newer
        // platforms require an export flag for runtime receivers.
        if (Build.VERSION.SDK_INT >= 33) {
            requireActivity().registerReceiver(receiver, new IntentFilter("products_updated"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(receiver, new IntentFilter("products_updated"));
        }

        // Bind cart view
        cart = new CartView(activity, root);
        cart.setSaleType(saleMode);
        // cachedDocument must already be set before views are bound, or this throws.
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

        inputField = (EditText) root.findViewById(2131362343);
        inputField.clearFocus();
        inputField.requestFocus();
        inputField.setOnEditorActionListener(clickHandler);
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
                        // Filtering is debounced by 500 ms so each keystroke does not trigger a
                        // full filter. An empty query clears the filter at once.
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

        if (Build.VERSION.SDK_INT == 21) {
            ProgressBar progressBar = (ProgressBar) root.findViewById(2131363061);
            progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }

        // The handler is wired to the cart only when the host implements CartHost.
        if (this.getActivity() instanceof CartHost) {
            CartHost act = (CartHost) this.getActivity();
            clickHandler.setCart(act);
        }
    }

    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.t(LibApp.getAppResources().getString(2131953090));
            builder.i(message);
            builder.d(false);
            builder.p(2131952351, null);
            builder.v();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDiscountDialog() {
        // Does nothing on an empty cart.
        if (!cart.hasItems()) return;

        Bundle args = new Bundle();
        args.putString("arg_dialog_title", getString(2131953054));
        args.putString("arg_product_id", "");

        double discount = cart.getDiscountAmount();
        String discountStr = NumberUtils.format(discount, 2, true);
        args.putString("arg_dialog_percent", discountStr);

        double taxTotal = cart.getTaxTotal();
        String taxStr = NumberUtils.format(taxTotal, 2, true);
        args.putString("arg_dialog_money", taxStr);

        double total = cart.getSubtotal();
        args.putDouble("arg_dialog_total", total);

        // The dialog opens in one of two modes, depending on whether the tax total is non-zero.
        int action = cart.getTaxTotal() != 0.0 ? 2131362230 : 2131362231;
        args.putInt("arg_dialog_discount_type", action);

        showDialog(2131362223, args);
    }

    public DocumentType getSaleType() {
        return saleMode;
    }

    public void setPopupEnabled(boolean enabled) {
        paymentController.setPopupEnabled(enabled);
    }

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
                startLifePayPayment(LifePayActions.INSTANCE.terminalAction(), "terminal", amount, null);
            }
        });
        View qrPayment = sheetView.findViewById(2131362741);
        qrPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                startLifePayPayment(LifePayActions.INSTANCE.qrAction(), "qr", amount, null);
            }
        });
        sheet.setContentView(sheetView);
        // sheetView has a parent only after setContentView, so these calls must stay after it.
        BottomSheetBehavior.from((View) sheetView.getParent()).A0(true);

        // The screen height in pixels is passed to the sheet behaviour.
        int height = LibApp.getAppResources().getDisplayMetrics().heightPixels;
        BottomSheetBehavior.from((View) sheetView.getParent()).D0(height);

        sheet.setOnShowListener(dialog -> adjustDialogWidth(sheet, dialog));

        sheet.getWindow().findViewById(2131362164).setBackgroundResource(android.R.color.transparent);
        sheet.show();
    }

    public void startLifePayPayment(String action, String method, double amount,
                                    JSONObject primaryTransaction) {
        Log.v("LIFEPAY", "runLifeLayRUPayment method >> " + action);
        Analytics.logEvent("payment_lifepayru_check",
                "log_key", "Launch LifePay, sum",
                "log_value", String.valueOf(amount)
        );

        Intent intent = new Intent(action);
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("method", method);
        intent.putExtra("metadata", metadata);

        // Rounding before parsing matters because doubles are inexact. 12.34 * 100.0 is
        // 1233.9999999999998, so a plain (long) cast would give 1233; rounding to 0 places gives
        // "1234" minor units.
        String amountStr = NumberUtils.round(amount * 100.0, 0);
        // A string that does not parse falls back to 0, so the terminal is then asked for a zero
        // amount rather than this method throwing.
        long amountLong = NumberUtils.parseLong(amountStr, 0L);
        intent.putExtra("amount", amountLong);

        // The result comes back under this code. 33 marks a launch that carries a primary
        // transaction and 32 a plain one. These must stay distinct from 25 and 26 used by the
        // other terminal flow here.
        int requestCode;
        if (primaryTransaction != null) {
            requestCode = 33;
            intent.putExtra("primary_transaction", primaryTransaction.toString());
        } else {
            requestCode = 32;
        }

        // Credentials are attached only for the terminal method, and only when both login and
        // password are non-empty. Otherwise the payment app gets none.
        if (method.equals("terminal") &&
                !CredentialStore.getLogin().isEmpty() &&
                !CredentialStore.getPassword().isEmpty()) {
            intent.putExtra("login", CredentialStore.getLogin());
            intent.putExtra("password", CredentialStore.getPassword());
        }

        if (method.equals("qr")) {
            intent.putExtra("purpose", "Payment from Mellelor");
        }

        // Without this check, startActivityForResult throws ActivityNotFoundException when no
        // installed app handles the action. The user gets a toast instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            if (getActivity() != null && !getActivity().isFinishing()) {
                LibHelper.showToast(getActivity(), 2131953101, 1);
            }
        }
    }

    public void updateSelectedClientLabel() {
        TreeSet<String> productCodes = collectGroupNames();

        // The group is reset first, so a stale group never survives when the branch below does not
        // set one.
        paymentController.setGroup("");

        // The set is a TreeSet, so element 0 is the smallest name in natural order. With several
        // groups only that group's total is shown. With one or none the whole document is
        // recalculated and used.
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
     * Items with an empty group code are skipped. The HashSet keeps each key once, however many
     * items map to it.
     */
    public HashSet collectProductGroupKeys() {
        HashSet codes = new HashSet<>();

        ArrayList items = cart.getItems();
        if (items != null) {
            for (DocumentItem item : (ArrayList<DocumentItem>) items) {
                if (!TextUtils.isEmpty(item.getGroupCode())) {
                    String group = ProductGroups.keyFor(item.getGroupCode());
                    codes.add(group);
                }
            }
        }

        return codes;
    }

    public void startPspPayment(double amount, String uuid) {
        Analytics.logEvent("payment_psp_check",
                "log_key", "Launch PSP, sum",
                "log_value", String.valueOf(amount)
        );

        // An empty or null uuid means a new purchase. Any other value is taken as the transaction
        // id to refund.
        if (TextUtils.isEmpty(uuid)) {
            // Start payment
            PurchaseRequest request = new PurchaseRequest();
            // There is no fallback here, unlike startLifePayPayment. If the rounded string is not
            // a whole number, Long.parseLong throws.
            String amountStr = NumberUtils.round(amount * 100.0, 0);
            long amountLong = Long.parseLong(amountStr);
            request.setAmount(amountLong);

            request.setAction("android.pax.payment.purchase");
            request.setPackageName("com.pax.psptieto");
            dataStore.send(this.getActivity(), request);
        } else {
            // Refund payment
            RefundRequest request = new RefundRequest();
            request.setTransactionId(uuid);

            String amountStr = NumberUtils.round(amount * 100.0, 0);
            long amountLong = Long.parseLong(amountStr);
            request.setAmount(amountLong);

            request.setAction("android.pax.payment.refund");
            request.setPackageName("com.pax.psptieto");
            dataStore.send(this.getActivity(), request);
        }
    }

    public void resetSearchFilter() {
        clickHandler.handleAction(null, 2131362032);
    }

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

        // The type extra is 1 for a purchase and 2 for a refund. Unlike the other flows, the
        // amount goes as a string of minor units, e.g. 5.5 becomes "550".
        int transactionType = !isRefund ? 1 : 2;
        intent.putExtra("type", transactionType);

        String amountStr = NumberUtils.round(100.0 * amount, 0);
        intent.putExtra("amount", amountStr);

        intent.putExtra("discount", "");
        intent.putExtra("merchantId", "0");
        intent.putExtra("option", "false");

        int requestCode = isRefund ? 26 : 25;

        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            Analytics.logEvent("papp_payment_pospayua_no_app",
                    "sum", NumberUtils.formatMoney(amount));
            if (getActivity() != null && !getActivity().isFinishing()) {
                LibHelper.showToast(getActivity(), 2131953101, 1);
            }
        }
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter.
     */
    public void updateClientList(List list, Client client) {
        clients = new ArrayList<>(list);

        if (clientAdapter == null) {
            // If building the adapter with the fragment context throws, the application context is
            // used instead.
            try {
                clientAdapter = new ItemAdapter(getContext(), clients);
            } catch (Exception e) {
                e.printStackTrace();
                clientAdapter = new ItemAdapter(LibApp.getContext(), clients);
            }

            // On the first call with no client input bound, selectedClient keeps its old value.
            if (clientInput != null) {
                clientInput.setAdapter(clientAdapter);

                // A null client falls back to the default. Otherwise the client is reloaded from
                // the cache by id, and a miss there clears the selection.
                if (client == null) {
                    client = CacheManager.getDefaultStoreOr(null);
                } else {
                    String clientId = client.getId();
                    if (!TextUtils.isEmpty(clientId)) {
                        client = CacheManager.getClientByCode(clientId);
                    }
                }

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
            clientAdapter.updateItems(clients);

            if (client == null) {
                client = CacheManager.getDefaultStoreOr(null);
            } else {
                String clientId = client.getId();
                if (!TextUtils.isEmpty(clientId)) {
                    client = CacheManager.getClientByCode(clientId);
                }
            }

            if (client == null) {
                selectedClient = null;
            } else {
                selectedClient = new Client(client);
            }

            // In this branch the selection is updated even when no input view exists. The view
            // only mirrors it.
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

    public void updateOrderSummary() {
        AppInitializer.clear();

        ArrayList<DocumentItem> items = cart.getItems();
        DocumentItem lastItem = null;
        if (items != null && !items.isEmpty()) {
            lastItem = items.get(items.size() - 1);
        }

        // An empty cart, or a last item without a product, shows the default image instead of a
        // name and sum.
        if (lastItem == null) {
            Bitmap defaultIcon = BitmapFactory.decodeResource(
                    this.getResources(),
                    2131231309);
            AppInitializer.showImage(defaultIcon);
        } else {
            CashAccount cashAccount = lastItem.getProduct();
            if (cashAccount != null)
                AppInitializer.showItem(
                        NumberUtils.shorten(cashAccount.getName()),
                        NumberUtils.formatMoney(lastItem.getTotal()));
            else {
                Bitmap defaultIcon = BitmapFactory.decodeResource(
                        this.getResources(),
                        2131231309);
                AppInitializer.showImage(defaultIcon);
            }
        }
    }

    public void refreshAll() {
        updateClientList(CacheManager.getClients(), selectedClient);
        actionMenu.refresh();
        showItems(CacheManager.getAccounts());
        loadCurrentClient();
        loadTaxSettings();
        updatePanelVisibility();
        // Runs after loadCurrentClient, so the id comes from the store just resolved.
        applyDocumentId(currentClient != null ? currentClient.getId() : "");
    }

    /**
     * The document is finished and a new one started whatever the success flag says.
     */
    public void onDocumentSaved(Document document, boolean success) {
        paymentController.finishDocument(document, null);
        newDocument();
    }

    public void onDocSenderFinished(Document document, boolean success, boolean rejected) {
        FragmentActivity host = getActivity();
        if (host instanceof ActMain && document != null) {
            // A failure in the host callback is only logged, so the document is still finished and
            // a new one started.
            try {
                ((ActMain) host).onDocumentSent(document.getId());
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
}

/*
 * Lets a cashier return items from an earlier sale and pay the money back the way it was paid. The
 * chosen quantities are split into a cash bucket and a card bucket (cash first) by
 * updatePaymentSplit. recalculateAndSubmit turns them into a return Document and credit Payment
 * lines, then hands them to processNextPayment, which refunds one electronic payment at a time
 * through a terminal or external app. Most refund results add the payment's key to returnedRrns
 * and rerun recalculateAndSubmit, so the document is rebuilt and refunded keys are skipped. Once
 * nothing is left, dispatchFiscalMode sends the return to the fiscal device chosen by DeviceMode,
 * and saveAndPrint caches it, updates stock, posts it to the server and finishes with RESULT_OK.
 * The fields rrn, returnedRrns, yakassaDoc, mkassaDoc and pendingPayments carry a request in
 * flight across callbacks and activity recreation.
 */
package com.mellelor.pos;

import app.model.Account;
import app.model.ApiResult;
import app.model.BaseModel;
import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Integration;
import app.model.ItemLink;
import app.model.Payment;
import app.model.Product;
import app.model.Store;
import app.model.Tax;
import app.model.TaxAmount;

import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentSource;
import types.DocumentType;
import types.EntryType;
import types.ItemKind;
import types.TypeCode;

import payment.PaymentClient;
import payment.PaymentClientFactory;
import paymentdata.RefundRequest;
import paymentdata.ReversalRequest;
import paymentdata.PaymentResponse;
import paymentdata.TransactionResponse;

import payment.YandexCallback;
import yandex.YandexPay;

import printer.PrinterResult;
import printer.PrinterState;

import analytics.Analytics;
import w0.AppSettings;
import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import w0.Feedback;
import w0.NumberUtils;
import w0.ProductSort;
import core.ViewActionListener;

import app.ui.base.DialogHandler;
import app.resources.BaseDialogActivity;
import app.dialog.ExtraButtonDialog;
import app.dialog.MessageDialog;
import app.dialog.OpenShiftDialog;
import app.dialog.ScaleInputDialog;
import marking.MarkingDialog;
import app.marking.MarkingResult;
import app.marking.MarkingResultListener;

import mkassa.DocumentJsonBuilder;
import mkassa.FiscalHelper;
import cloudkkt.CloudKktClient;
import fiscal.client.FiscalClient;
import app.atol.AtolUtils;

import kkt.AnalyticsClient;
import ofd.OfdApi;
import ofd.Ofd24Api;
import cashbox.CashboxClient;
import posaz.PosAzClient;
import vchasno.VchasnoApi;
import checkbox.KktApiClient;
import sber.CashRegisterInfo;
import sber.ServiceCallback;
import psp.OnlineState;
import sync.SyncState;
import credentials.CredentialStore;
import credentials.LifePayIntents;
import k0.Logger2;
import scan.ScanLauncher;
import scan.ScanLauncherImpl;
import text.CodeNormalizer;

import kotlin.Unit;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.Callbacks;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.PosRequests;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.sberbank.SberAIDLService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Return of a sale: itemised return, then payment-specific refund/void. */
public class ActReturnBySale extends BaseDialogActivity
        implements DialogHandler, ActivityCompat.OnRequestPermissionsResultCallback {

    // ── Extras keys ───────────────────────────────────────────────────────────

    private static final String KEY_DOCUMENT_SALE     = "com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_SALE";
    /**
     * Key of the built return Document in resultIntent; the caller receives that intent with
     * RESULT_OK from saveAndPrint or sendDocAndFinish.
     */
    private static final String KEY_DOCUMENT_RESULT   = "com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_RESULT";
    /**
     * The chosen item quantities are written under this key by onSaveInstanceState and read back
     * in onCreate, so quantities picked before a recreation survive it.
     */
    private static final String KEY_PRODUCTS          = "com.mellelor.pos.ActReturnBySale.KEY_PRODUCTS";
    /**
     * Read in onCreate but not written by onSaveInstanceState, so after a recreation payments is
     * null and is rebuilt from the sale document.
     */
    private static final String KEY_PAYMENTS          = "com.mellelor.pos.ActReturnBySale.KEY_PAYMENTS";
    /**
     * Holds returnedRrns across recreation, so a payment refunded before the activity was
     * recreated is not sent to its terminal a second time.
     */
    private static final String KEY_ZPOS_RETURNED_RRN = "com.mellelor.pos.ActReturnBySale.KEY_ZPOS_RETURNED_RRN";

    // ── Activity-for-result request codes ─────────────────────────────────────

    private static final int REQUEST_YAKASSA            = 22;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     * sberSession.parseResponse runs after that switch for every request code.
     */
    private static final int REQUEST_POSPAY             = 25;
    private static final int REQUEST_LIFEPAY            = 32;
    /**
     * Results under this code go to handlePosActivityResult, which finishes the copy kept in
     * mkassaDoc.
     */
    private static final int REQUEST_MKASSA             = 505;
    /**
     * Only this code is forwarded to scanHandler in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_CAMERA  = 102;

    // ── Argument-bundle keys ──────────────────────────────────────────────────

    private static final String ARG_YAKASSA_DOC = "arg_yakassa_doc";

    // ── Views ─────────────────────────────────────────────────────────────────

    private RecyclerView productList;
    /**
     * Created in onCreate before the extras are read, because setProducts and reloadPayments use
     * the adapters while the state is rebuilt.
     */
    private ProductAdapter productAdapter;
    private PaymentAdapter paymentAdapter;
    /**
     * Typing or scanning into this box filters the product list or adds a unit, see the
     * TextWatcher set up in onCreate.
     */
    private EditText barcodeInput;
    /**
     * updateTotals enables it only while some item has a non-zero quantity and labels it with the
     * sum of paymentAmounts.
     */
    private AppCompatButton payButton;
    /**
     * Kept in step with autoSend by onToggleClick and onAutoSendChanged.
     */
    private SwitchCompat autoSendSwitch;
    /**
     * Spinner shared by startYandexRefund and startSberRefund; their callbacks dismiss it. Other
     * flows create their own local spinners.
     */
    private ProgressDialog progressDialog;

    // ── Document state ────────────────────────────────────────────────────────

    /** The sale document being returned. */
    Document document;
    /** Copies of the sale items with the quantities chosen for return. */
    private ArrayList products;
    /** Payments imported from the original sale. */
    private ArrayList payments;
    /** Cash/card totals of the original payments, less what was already returned. */
    private Map paymentSums;

    /** Maximum returnable quantity per item UUID. */
    private HashMap maxQuantities = new HashMap();
    /** UUIDs of items whose taxes were already appended to their product. */
    private final Set taxedItems = new HashSet();
    /** Refund amounts indexed by payment-type ordinal. */
    private final Map paymentAmounts = new HashMap();
    /** Return document waiting for the Yaros KKM result. */
    private Document yakassaDoc;

    /** When true, the return is sent to the fiscal device. */
    public boolean autoSend = true;
    /** RRNs/keys of payments already refunded. */
    private HashSet returnedRrns;

    /**
     * One intent is reused as the activity result; recalculateAndSubmit puts the current return
     * document into it on each pass, so the document of the last pass is returned.
     */
    private final Intent resultIntent = new Intent();

    /** RRN of the payment currently being refunded. */
    private String rrn = "";

    /**
     * Made in onCreate by PaymentClientFactory; startPaxRefund and startPaxReversal send through
     * it, and onActivityResult asks it to parse every result.
     */
    public PaymentClient sberSession;

    /** Return document waiting for the mKassa result. */
    private Document mkassaDoc;

    /** The payment lines of the Yaros or mKassa return waiting for its result. */
    private ArrayList pendingPayments;

    /**
     * Set by openProductEdit right before openDialog, which hands it to the MarkingDialog; it
     * routes the dialog's result to handleBarcodeResult.
     */
    private MarkingResultListener barcodeCallback;

    /**
     * null until onServiceConnected runs and again after a disconnect; startSberRefund calls it
     * directly.
     */
    private SberAIDLService sberService;

    /**
     * Bound in onStart and unbound in onStop, so sberService is only set while the activity is
     * started.
     */
    private final ServiceConnection sberConnection = new ServiceConnection() {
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
     * Launched by onScanClick with findProductByBarcode as callback; it also receives the camera
     * permission result.
     */
    private final ScanLauncher scanHandler = new ScanLauncherImpl();

    // ── Yandex Pay ────────────────────────────────────────────────────────────

    private YandexCallback yandexCallback = new YandexCallback() {

        // The shared spinner is dismissed before the dialog is shown; the title is a resource
        // string followed by the error code.
        private void showError(String errorCode, String errorMessage) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            showErrorDialog(ActReturnBySale.this.getString(2131951877) + errorCode, errorMessage);
        }

        private void dismissProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        // The callback may arrive off the UI thread, so the dialog work is posted with
        // runOnUiThread.
        @Override
        public void onError(String errorCode, String errorMessage) {
            ActReturnBySale.this.runOnUiThread(() -> showError(errorCode, errorMessage));
        }

        @Override
        public void onResult(String operation, JSONObject response) {
            // Only a return operation whose data.code is 1 counts as success. Then rrn, set by
            // processYandexPay before the request, is marked as refunded and recalculateAndSubmit
            // rebuilds the return and moves on to the next payment.
            if (operation.equals("OPERATION_RETURN")) {
                JSONObject data = response.optJSONObject("data");
                if (data != null && data.optInt("code", 0) == 1) {
                    Analytics.logEvent("PAPP_YandexpayPayment",
                            "operation", "refund",
                            "endpoint", "return");
                    returnedRrns.add(rrn);
                    recalculateAndSubmit();
                }
            }
            // The spinner is closed for every result. A result that is not a success leaves the
            // sequence stopped until the pay button is pressed again.
            ActReturnBySale.this.runOnUiThread(() -> dismissProgress());
        }
    };

    // ── Payment type discriminator ────────────────────────────────────────────

    enum PaymentType {
        /**
         * The ordinals key paymentAmounts and the payment rows: CASH is 0 and CARD is 1, while
         * paymentSums is keyed by the constants themselves. Reordering the constants changes those
         * keys.
         */
        CASH,
        CARD
    }

    // ── Inner adapters ────────────────────────────────────────────────────────

    private class ProductAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        /**
         * Rows shown right now: either the full products list or a filtered set from the search
         * box. Positions index this list, not products.
         */
        private ArrayList items;

        ProductAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList();
        }

        private void onQuantityChanged(ProductViewHolder holder, int position, int delta) {
            // getAdapterPosition returns -1 for a row no longer bound, so positions outside the
            // list are ignored.
            if (position >= 0 && position < items.size()) {
                DocumentItem item = (DocumentItem) items.get(position);
                // The item is found again by UUID, so this works on a filtered list.
                // setProductQuantity clamps the new value, e.g. 0 plus -1 becomes 0.
                ActReturnBySale.this.setProductQuantity(item.getUuid(), position, item.getQuantity() + delta);
            }
        }

        private void openProductDialog(DocumentItem item, int position) {
            Product product = item.getProduct();
            int digits;
            // Sets are counted in whole units and other goods with three decimals; the same digit
            // count formats the current quantity passed to the dialog.
            if (product.getTypeInfo().getKind() == ItemKind.SET) {
                digits = 0;
            } else {
                digits = 3;
            }
            Bundle bundle = new Bundle();
            bundle.putString("arg_dialog_title", LibApp.getAppResources().getString(2131952299));
            bundle.putString("arg_product_id", product.getId());
            bundle.putString("arg_product_uuid", item.getUuid());
            bundle.putInt("arg_product_position", position);
            bundle.putString("arg_dialog_ext", NumberUtils.formatNumber(item.getQuantity(), digits, true));
            bundle.putInt("arg_dialog_digit", digits);
            bundle.putBoolean("arg_dialog_is_weight", product.isWeight());
            // The dialog reports back through onDialogResult with the UUID and position, where
            // setProductQuantity applies the typed quantity.
            ActReturnBySale.this.openDialog(2131362255, bundle);
        }

        public void bindItem(ProductViewHolder holder, int position) {
            // The per-item limit comes from maxQuantities, which onCreate fills from the sale
            // quantities.
            holder.bindProduct((DocumentItem) items.get(position),
                    (Double) maxQuantities.get(
                            ((DocumentItem) items.get(position)).getUuid()));
        }

        @Override
        public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ProductViewHolder(
                    inflater.inflate(2131558794, parent, false));
        }

        public void setProducts(ArrayList newProducts) {
            Log.d("ActReturnBySale", "setAdapterProducts: new size:" + newProducts.size());
            // The list reference itself is kept, not a copy, so changes made to products show on
            // the next bind.
            items = newProducts;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Any exception while reading the size, such as a null list, is treated as an empty
            // list.
            try {
                return items.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ProductViewHolder) holder, position);
        }

        // ── ViewHolder ────────────────────────────────────────────────────

        private class ProductViewHolder extends RecyclerView.ViewHolder {

            public DocumentItem item;
            private TextView nameView;
            private TextView priceView;
            private TextView quantityView;
            private ImageView minusButton;
            private final ImageView plusButton;
            private LinearLayout rowLayout;
            private TextView editView;
            private TextView limitView;

            ProductViewHolder(View view) {
                super(view);
                // One listener serves the quantity text, both buttons and the marking view;
                // onItemClick tells them apart by view id.
                View.OnClickListener clickListener = this::onItemClick;

                nameView       = (TextView) view.findViewById(R.id.productName);
                priceView      = (TextView) view.findViewById(R.id.productPrice);
                quantityView   = (TextView) view.findViewById(R.id.productQuantity);
                quantityView.setOnClickListener(clickListener);

                minusButton    = (ImageView) view.findViewById(R.id.minusButton);
                minusButton.setOnClickListener(clickListener);

                plusButton     = (ImageView) view.findViewById(R.id.plusButton);
                plusButton.setOnClickListener(clickListener);

                rowLayout      = (LinearLayout) view.findViewById(R.id.layoutTotal);
                editView       = (TextView) view.findViewById(R.id.productMarking);
                editView.setOnClickListener(clickListener);

                limitView      = (TextView) view.findViewById(R.id.productStockLimit);
            }

            private void clearTexts() {
                // Texts are reset to a placeholder first, so a recycled row does not keep an
                // earlier item's values when product is null.
                nameView.setText(2131952974);
                priceView.setText(2131952974);
                quantityView.setText(2131952974);
            }

            private void onItemClick(View view) {
                // A null view maps to 0 and falls into default. Of the four ids, two change the
                // quantity by -1 and +1, one opens the quantity dialog and one opens the marking
                // dialog for the bound item.
                switch (view != null ? view.getId() : 0) {
                    case 2131362416:
                        ProductAdapter.this.onQuantityChanged(this, getAdapterPosition(), -1);
                        break;
                    case 2131362417:
                        ProductAdapter.this.onQuantityChanged(this, getAdapterPosition(), 1);
                        break;
                    case 2131363354:
                        ProductAdapter.this.openProductDialog(item, getAdapterPosition());
                        break;
                    case 2131363556:
                        ActReturnBySale.this.openProductEdit(item, getAdapterPosition());
                        break;
                    default:
                        break;
                }
            }

            public void bindProduct(DocumentItem product, Double maxQty) {
                clearTexts();
                if (product == null) {
                    return;
                }

                // The bound item is kept so the click handler can pass it on.
                item = product;
                BaseModel prod = product.getProduct();

                nameView.setText(NumberUtils.formatText(prod.getName()));
                priceView.setText(NumberUtils.formatAmount(product.getTotal()));

                // Marked items are returned only by scanning their code.
                boolean isPending = !product.getMarkingCode().isEmpty()
                        && product.getQuantity() == 0.0;
                editView.setVisibility(isPending ? View.VISIBLE : View.GONE);
                rowLayout.setVisibility(isPending ? View.GONE : View.VISIBLE);

                // The quantity is shown underlined with up to three decimals; tapping it opens the
                // quantity dialog.
                quantityView.setText(Html.fromHtml(
                        "<u>"
                        + NumberUtils.formatWithSuffix(
                                product.getQuantity(), 3, null)
                        + "</u>"));

                // The text colour switches between two resources depending on whether any of this
                // item is chosen for return.
                int colorRes = product.getQuantity() > 0.0
                        ? 2131099711
                        : 2131100273;
                quantityView.setTextColor(LibApp.getAppResources().getColor(colorRes));

                // Minus is disabled at 0 and plus at the limit, e.g. with a limit of 2 and 2
                // chosen only minus stays enabled. maxQty is unboxed, so the UUID must be in
                // maxQuantities.
                minusButton.setEnabled(product.getQuantity() > 0.0);
                plusButton.setEnabled(product.getQuantity() < maxQty);

                // The limit line is a format resource filled with maxQty and the product's unit.
                limitView.setText(
                        itemView.getContext().getString(
                                2131952185,
                                NumberUtils.formatWithSuffix(
                                        maxQty.doubleValue(), 3, product.getProduct().getUnit())));
            }
        }
    }

    private class PaymentAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;

        PaymentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * The (type ordinal, amount) pairs are rebuilt from paymentAmounts on every bind, and the
         * row position indexes this list, so rows follow the map's iteration order.
         */
        private ArrayList toPairs(Map map) {
            ArrayList list = new ArrayList();
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                list.add(new Pair((Integer) entry.getKey(), (Double) entry.getValue()));
            }
            return list;
        }

        public void bindPaymentItem(PaymentViewHolder holder, int position) {
            holder.bindPayment((Pair) toPairs(paymentAmounts).get(position));
        }

        @Override
        public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PaymentViewHolder(
                    inflater.inflate(2131558792, parent, false));
        }

        @Override
        public int getItemCount() {
            try {
                // One row per bucket in paymentAmounts; updatePaymentSplit only ever puts the CASH
                // and CARD ordinals, so there are at most two.
                return paymentAmounts.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPaymentItem((PaymentViewHolder) holder, position);
        }

        // ── Payment ViewHolder ────────────────────────────────────────────

        private class PaymentViewHolder extends RecyclerView.ViewHolder {

            private TextView amountView;
            private TextView labelView;

            PaymentViewHolder(View view) {
                super(view);
                amountView = (TextView) view.findViewById(R.id.paymentSum);
                labelView  = (TextView) view.findViewById(R.id.paymentTitle);
            }

            public void bindPayment(Pair pair) {
                if (pair == null) {
                    return;
                }

                // The CASH ordinal gets the cash label; any other key gets the card label filled
                // with an empty argument. Amounts are shown as absolute values and a null amount
                // as 0.
                if ((Integer) pair.first == PaymentType.CASH.ordinal()) {
                    labelView.setText(2131952922);
                    amountView.setText(NumberUtils.formatAmount(
                            Math.abs(pair.second != null ? (Double) pair.second : 0.0)));
                } else {
                    labelView.setText(
                            itemView.getContext().getString(2131952920, ""));
                    amountView.setText(NumberUtils.formatAmount(
                            Math.abs(pair.second != null ? (Double) pair.second : 0.0)));
                }
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558790);

        // Both adapters must exist before the extras are read, because setProducts and
        // reloadPayments below already call them.
        productAdapter = new ProductAdapter(this);
        paymentAdapter = new PaymentAdapter(this);

        barcodeInput = (EditText) findViewById(R.id.editText);
        barcodeInput.clearFocus();
        barcodeInput.requestFocus();

        ImageView barcodeIcon = (ImageView) findViewById(R.id.barcodeIcon);
        // The icon is both scan and clear button: afterTextChanged swaps its image and onScanClick
        // chooses the action by whether the box is empty.
        barcodeIcon.setOnClickListener(this::onScanClick);
        barcodeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // matches collects items hit by the text in any of three ways; the HashSet drops
                // duplicates, so the filtered rows do not keep the list order.
                HashSet matches = new HashSet();
                boolean hasMarkingMatch = false;
                Log.d("ActReturnBySale", "onTextChanged: " + charSequence);

                // Empty text changes nothing, so the list keeps its last filter until onScanClick
                // clears the box.
                if (!charSequence.toString().isEmpty()) {
                    for (DocumentItem item : (ArrayList<DocumentItem>) products) {
                        // A marking code equal only after normalisation counts as a scan of that
                        // item and adds a unit at once through findProductByBarcode. An exact
                        // match is handled after the loop instead.
                        if (CodeNormalizer.normalize(charSequence.toString()).equals(
                                CodeNormalizer.normalize(item.getMarkingCode()))) {
                            if (!item.getMarkingCode().equals(charSequence.toString())) {
                                findProductByBarcode(charSequence.toString());
                            }
                            matches.add(item);
                        }
                        // An exact marking code match sets hasMarkingMatch, which the check after
                        // the loop reads.
                        if (item.getMarkingCode().equals(charSequence.toString())) {
                            matches.add(item);
                            hasMarkingMatch = true;
                        }
                        // Items whose product matches the text by Product.matches also join the
                        // filter.
                        if (item.getProduct().matches(charSequence.toString())) {
                            matches.add(item);
                        }
                    }

                    // Exactly one match that is an exact marking code is treated as a scan and
                    // adds a unit; otherwise the list is filtered to the matches, which may be
                    // empty.
                    if (!hasMarkingMatch || matches.size() != 1) {
                        productAdapter.setProducts(new ArrayList(matches));
                    } else {
                        findProductByBarcode(charSequence.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Two drawable resources: one while the box is empty, another once it holds text.
                barcodeIcon.setImageResource(
                        editable.toString().isEmpty()
                                ? 2131230859
                                : 2131231328);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });

        payButton = (AppCompatButton) findViewById(R.id.cashSumButton);
        // ViewActionListener wraps the click; onNavigate returns kotlin Unit so it fits the
        // listener's function type.
        payButton.setOnClickListener(
                new ViewActionListener(view -> onNavigate((View) view)));

        // State saved by onSaveInstanceState wins over the launch extras; both use the same keys.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getIntent().getExtras();
        }

        if (args != null) {
            document = (Document) args.getSerializable(KEY_DOCUMENT_SALE);
            // A wrongly typed extra is only logged; the affected fields stay null and are rebuilt
            // below.
            try {
                products    = (ArrayList)  args.getSerializable(KEY_PRODUCTS);
                payments    = (ArrayList)  args.getSerializable(KEY_PAYMENTS);
                returnedRrns = (HashSet)   args.getSerializable(KEY_ZPOS_RETURNED_RRN);
            } catch (ClassCastException e) {
                Log.e("ActReturnBySale", "onCreate: ", e);
            }
            // These fields describe a refund or fiscal request in flight, so a result that arrives
            // after a recreation can still be matched to its payment or document.
            rrn          = args.getString("rrn_psp", "");
            yakassaDoc   = (Document) args.getSerializable(ARG_YAKASSA_DOC);
            mkassaDoc    = (Document) args.getSerializable("mkassa_doc");
            pendingPayments = (ArrayList) args.getSerializable("pending_payments");
        }

        setupToolbar();

        // returnedRrns must not be null, since every refund step reads and writes it.
        if (returnedRrns == null) {
            returnedRrns = new HashSet();
        }

        // Without the sale nothing can be returned, so the activity closes at once.
        if (document == null) {
            Log.e("ActReturnBySale", "docSale == null");
            finish();
            return;
        }

        List originalItems = document.getItems();
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited.
        for (int i = originalItems.size() - 1; i >= 0; i--) {
            if (originalItems.get(i) == null) {
                originalItems.remove(i);
            }
        }

        // The sale quantities become the per-item return limits. The sale items keep them, so
        // the limits are the same after recreation.
        for (DocumentItem item : (List<DocumentItem>) originalItems) {
            maxQuantities.put(item.getUuid(), item.getQuantity());
        }

        // Restored products keep the quantities chosen before recreation. Fresh ones are copies of
        // the sale items reset to 0, so nothing is returned until the user picks it.
        if (products == null) {
            products = new ArrayList(originalItems.size());
            for (DocumentItem item : (List<DocumentItem>) originalItems) {
                DocumentItem copy = new DocumentItem(item);
                copy.setQuantity(0.0);
                products.add(copy);
            }
        }

        productAdapter.setProducts(products);

        // payments is null on a fresh start and after every recreation, because it is not saved;
        // paymentSums is only created here.
        if (payments == null) {
            payments    = new ArrayList();
            paymentSums = new HashMap();

            List paymentDocs = document.getPayments();
            // A sale without payment records gets them from the server first; loadDocumentLines
            // calls reloadPayments when they arrive, or closes the activity on failure.
            if (paymentDocs.isEmpty()) {
                loadDocumentLines();
            } else {
                reloadPayments(salePayments());
            }
        }

        productList = (RecyclerView) findViewById(R.id.productList);
        productList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        productList.setHasFixedSize(true);
        productList.setBackground(ContextCompat.getDrawable(
                productList.getContext(), 2131230952));
        productList.setAdapter(productAdapter);
        // The click listener only logs.
        productList.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                Log.d("ActReturnBySale", "onClick: ");
            }
        });

        RecyclerView paymentListView = (RecyclerView) findViewById(R.id.paymentList);
        // Tablets lay out the payment rows in a two-column grid with a divider; phones use a
        // vertical list.
        paymentListView.setLayoutManager(
                LibHelper.isTablet()
                        ? new GridLayoutManager(this, 2)
                        : new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        paymentListView.setHasFixedSize(true);
        paymentListView.setAdapter(paymentAdapter);
        if (LibHelper.isTablet()) {
            // Orientation 0 is DividerItemDecoration.HORIZONTAL.
            paymentListView.addItemDecoration(new DividerItemDecoration(this, 0));
        }

        // Sets the pay button's state and label from the current items and buckets.
        updateTotals();

        // autoSend starts as true on every onCreate; it is not part of the saved state.
        autoSend = true;
        View approveButton = findViewById(R.id.approveButton);
        int autoSendMode = DeviceMode.getMode();
        int visibility = View.GONE;
        // The switch is shown only for modes whose dispatch reads autoSend. Modes 3, 6, 11 and 13
        // choose between the device and a local save, and mode 0 passes autoSend to AtolUtils.
        if (autoSendMode == 6 || autoSendMode == 13 || autoSendMode == 3 || autoSendMode == 0
                || autoSendMode == 11) {
            visibility = View.VISIBLE;
        }
        approveButton.setVisibility(visibility);
        // The row toggles autoSend; the switch's own listener then writes the same value back.
        approveButton.setOnClickListener(this::onToggleClick);

        autoSendSwitch = (SwitchCompat) findViewById(R.id.approveSwitcher);
        autoSendSwitch.setChecked(autoSend);
        autoSendSwitch.setOnCheckedChangeListener(this::onAutoSendChanged);

        // A new client is made on every onCreate; onActivityResult parses results through
        // whichever instance is current.
        sberSession = PaymentClientFactory.create();
        Log.d("WEBKASSA", "docSale.getReturnDetails() >> " + document.getFiscalData());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d("ActReturnBySale", "onPause: ");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is forwarded to the scanner; the base class is called for every
        // code.
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            scanHandler.onPermissionsResult(this, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        Log.d("ActReturnBySale", "onResume: ");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back: the sale, the chosen quantities, the refunded keys, the
        // key of the refund in flight and the device document and payment lines waiting for a
        // result. payments and autoSend are not saved.
        outState.putSerializable(KEY_DOCUMENT_SALE, document);
        outState.putSerializable(KEY_PRODUCTS, products);
        outState.putSerializable(KEY_ZPOS_RETURNED_RRN, returnedRrns);
        outState.putString("rrn_psp", rrn);
        outState.putSerializable(ARG_YAKASSA_DOC, yakassaDoc);
        outState.putSerializable("mkassa_doc", mkassaDoc);
        outState.putSerializable("pending_payments", pendingPayments);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is started first so it keeps running apart from the binding, then bound;
        // onStop unbinds it.
        if (!SberAIDLService.serviceRunning) {
            startService(new Intent(this, SberAIDLService.class));
        }
        bindService(new Intent(this, SberAIDLService.class), sberConnection, BIND_AUTO_CREATE);

        // Debug: log product total
        double total = 0.0;
        // Only logs the sum of the absolute item totals, the same value getSumProducts computes
        // before rounding.
        if (products != null && !products.isEmpty()) {
            for (DocumentItem item : (ArrayList<DocumentItem>) products) {
                Log.d("TEST", "ptd.getSum(): " + item.getTotal());
                total += Math.abs(item.getTotal());
            }
        }
        Log.d("TEST", "getSumProducts: " + total);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with bindService in onStart.
        unbindService(sberConnection);
    }

    // ── Toolbar and controls ──────────────────────────────────────────────────

    private void setupToolbar() {
        // The title is a format resource filled with the sale's number; the navigation icon
        // cancels the return.
        Toolbar toolbar = (Toolbar) findViewById(2131363404);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(2131952927, document.getNumber()));
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        // RESULT_CANCELED tells the caller that no return was made.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onScanClick(View view) {
        // With an empty box the scanner is launched and its code goes to findProductByBarcode;
        // otherwise the box is cleared and the full products list is shown again.
        if (barcodeInput.getText().toString().isEmpty()) {
            Bundle args = new Bundle();
            args.putString("arg_barcode_key", "arg_marking_code");
            args.putInt("arg_barcode_field", R.id.editText);
            scanHandler.setCallback(this::findProductByBarcode);
            scanHandler.launch(this, args);
        } else {
            barcodeInput.setText("");
            productAdapter.setProducts(products);
        }
    }

    private void onToggleClick(View view) {
        // The switch's listener fires as well and stores the same value.
        autoSend = !autoSend;
        autoSendSwitch.setChecked(autoSend);
    }

    private void onAutoSendChanged(CompoundButton button, boolean checked) {
        autoSend = checked;
    }

    private Unit onNavigate(View view) {
        // Pressing the pay button starts the whole return flow.
        saveDocument();
        return Unit.INSTANCE;
    }

    private void updateTotals() {
        // The label shows the sum of paymentAmounts, not of the items; the two differ when the
        // available cash and card cannot cover the items.
        payButton.setEnabled(hasNonZeroProducts());
        payButton.setText(getString(2131952916, NumberUtils.formatAmount(getSumPayments())));
    }

    // ── Product management ────────────────────────────────────────────────────

    /** Sets {@code quantity} for the item identified by {@code uuid}, clamped to the returnable range. */
    private void setProductQuantity(String uuid, int position, double quantity) {
        // The value is clamped into 0..limit: with a limit of 2, 3 becomes 2 and -1 becomes 0. The
        // limit lookup unboxes, so uuid must be one of the sale's items.
        double maxQty = (Double) maxQuantities.get(uuid);
        DocumentItem item = findProductByUuid(uuid);
        if (quantity < 0.0) {
            quantity = 0.0;
        } else if (quantity > maxQty) {
            quantity = maxQty;
        }
        // The item comes from products by UUID, so the change reaches the list used for the return
        // even while a filtered list is shown.
        item.setQuantity(quantity);
        // The payment split is recomputed from the sale's payments on every change, so the buckets
        // follow the current item total.
        reloadPayments(salePayments());
        updateTotals();
        // position is the row in the adapter's current list, which may be a filtered one.
        productAdapter.notifyItemChanged(position);
    }

    /** Finds a {@link DocumentItem} by its UUID, or {@code null} if not found. */
    private DocumentItem findProductByUuid(String uuid) {
        // Linear search; the first item with the UUID wins.
        for (DocumentItem item : (ArrayList<DocumentItem>) products) {
            if (item.getUuid().equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    /** Returns {@code true} if at least one item has a non-zero quantity. */
    private boolean hasNonZeroProducts() {
        if (products == null || products.isEmpty()) {
            return false;
        }
        for (DocumentItem item : (ArrayList<DocumentItem>) products) {
            // Any non-zero quantity counts; setProductQuantity never stores a negative one.
            if (item.getQuantity() != 0.0) {
                return true;
            }
        }
        return false;
    }

    /** Sums the monetary values of all return items. */
    private double getSumProducts() {
        // Absolute item totals are summed, e.g. totals of 12.50 and 7.25 give 19.75.
        double sum = 0.0;
        if (products != null && !products.isEmpty()) {
            for (DocumentItem item : (ArrayList<DocumentItem>) products) {
                sum += Math.abs(item.getTotal());
            }
        }
        Log.d("ActReturnBySale", "getSumProducts: " + sum);
        // Rounding to two places lets recalculateAndSubmit compare this with getSumPayments,
        // rounded the same way, by exact equality.
        return NumberUtils.round(sum, 2);
    }

    /** Items with a positive return quantity, with their taxes attached to the product. */
    private List collectReturnedProducts() {
        List list = new ArrayList();
        for (DocumentItem item : (ArrayList<DocumentItem>) products) {
            if (item.getQuantity() > 0.0) {
                // taxedItems remembers each UUID, so repeated calls, as recalculateAndSubmit runs
                // again after a refund, add an item's taxes to its product only once.
                if (taxedItems.add(item.getUuid())) {
                    for (TaxAmount taxAmount : (ArrayList<TaxAmount>) item.getTaxes()) {
                        // Tax ids are resolved through the cache and appended to the product's own
                        // tax list, where they stay.
                        Tax tax = CacheManager.getTaxById(taxAmount.getTaxId());
                        item.getProduct().getTaxes().add(tax);
                    }
                }
                // The item objects themselves are collected, not copies, so the return document
                // shares them with products.
                list.add(item);
            }
        }
        return list;
    }

    // ── Payment management ────────────────────────────────────────────────────

    /** The sale's payments as the money lines (Payment) the refund works on. */
    private List salePayments() {
        // createPayments with false builds the sale's payment lines as a JSON array; each entry
        // becomes a Payment, and reloadPayments skips null results.
        List list = new ArrayList();
        JSONArray lines = Payment.createPayments(document, false);
        for (int i = 0; i < lines.length(); i++) {
            list.add(Payment.fromJson(lines.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Rebuilds {@link #payments} and {@link #paymentSums} from the supplied list,
     * subtracting the already-returned cash and card amounts.
     */
    private void reloadPayments(List paymentList) {
        // Both collections are cleared first, so the result reflects paymentList alone.
        payments.clear();
        paymentSums.clear();

        // Amounts returned by earlier returns of this sale are subtracted per kind from the
        // running totals.
        double alreadyReturnedCash = document.getCashReturned();
        double alreadyReturnedCard = document.getCardReturned();
        double cashSum = 0.0;
        double cardSum = 0.0;

        for (Payment payment : (List<Payment>) paymentList) {
            if (payment == null) {
                continue;
            }

            payments.add(new Payment(payment));

            if (payment.isCash()) {
                cashSum += payment.getAmount().doubleValue();
                // The running sum minus what was already returned is stored only while positive,
                // so the last positive value wins. Example: cash payments of 60 and 40 with 70
                // already returned give -10 (skipped) then 30, so 30 cash is available; with 100
                // returned no cash key is set.
                double remaining = cashSum - alreadyReturnedCash;
                if (remaining > 0.0) {
                    paymentSums.put(PaymentType.CASH, remaining);
                }
            } else {
                // Every payment that is not cash counts as card.
                cardSum += payment.getAmount().doubleValue();
                double remaining = cardSum - alreadyReturnedCard;
                if (remaining > 0.0) {
                    paymentSums.put(PaymentType.CARD, remaining);
                }
            }
        }

        // Sorted by the shared PAYMENTS comparator; buildPaymentLines fills each bucket from the
        // lines in this order.
        Collections.sort(payments, ProductSort.PAYMENTS);
        // The split is redone against the new available amounts.
        updatePaymentSplit();
        paymentAdapter.notifyDataSetChanged();
    }

    /**
     * Splits the return total between cash and card into {@link #paymentAmounts}:
     * cash first up to its available amount, the rest to card.
     */
    private void updatePaymentSplit() {
        // With no payments nothing is split and paymentAmounts keeps its old content; the map is
        // never cleared, so a key stays until it is overwritten.
        if (payments == null || payments.isEmpty()) {
            return;
        }

        double returnTotal = getSumProducts();

        // When the buckets already add up to the item total they are left as they are.
        if (returnTotal != getSumPayments()) {
            if (paymentSums.containsKey(PaymentType.CASH)) {
                // Cash is filled first. With 100 cash and 200 card available, a total of 150 gives
                // cash 100 and card 50, and a total of 80 gives cash 80 and card 0. If cash cannot
                // cover the total and there is no card key, cash stays at its maximum and the sums
                // differ, which recalculateAndSubmit rejects.
                if (returnTotal > (Double) paymentSums.get(PaymentType.CASH)) {
                    paymentAmounts.put(PaymentType.CASH.ordinal(),
                            (Double) paymentSums.get(PaymentType.CASH));
                    if (paymentSums.containsKey(PaymentType.CARD)) {
                        paymentAmounts.put(PaymentType.CARD.ordinal(),
                                returnTotal - (Double) paymentAmounts.get(PaymentType.CASH.ordinal()));
                    }
                } else {
                    paymentAmounts.put(PaymentType.CASH.ordinal(), returnTotal);
                    if (paymentSums.containsKey(PaymentType.CARD)) {
                        paymentAmounts.put(PaymentType.CARD.ordinal(),
                                returnTotal - (Double) paymentAmounts.get(PaymentType.CASH.ordinal()));
                    }
                }
            } else {
                // With no cash available the whole total goes to the card bucket.
                paymentAmounts.put(PaymentType.CARD.ordinal(), returnTotal);
            }
        }

        Log.d("ActReturnBySale", "setupPaymentsSum: ");
        paymentAdapter.notifyDataSetChanged();
    }

    /** Sums the values currently present in the {@link #paymentAmounts} map. */
    private double getSumPayments() {
        // Adds the buckets present and rounds to cents, matching getSumProducts.
        double sum = 0.0;
        for (Integer type : (Set<Integer>) paymentAmounts.keySet()) {
            sum += (Double) paymentAmounts.get(type);
        }
        Log.d("ActReturnBySale", "getSumPayments: " + sum);
        return NumberUtils.round(sum, 2);
    }

    /** Loads the sale's payment lines from the server when the document has none. */
    private void loadDocumentLines() {
        // The request carries only the sale's id; a JSON error is just printed.
        JSONObject request = new JSONObject();
        try {
            request.put("doc_id", document.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A non-cancellable spinner blocks the screen until the server answers.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952700));
        progress.setCancelable(false);
        progress.show();

        VolleyApiClient.searchMoney("ActReturnBySale", request, new VolleyApiClient.ApiCallback() {
            public void handleResponse(JSONObject response) {
                try {
                    progress.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Success needs status true and a data array; each entry becomes a Payment and
                // null results are dropped.
                if (response != null && response.optBoolean("status", false)) {
                    JSONArray payments = response.optJSONArray("data");
                    if (payments != null) {
                        List list = new ArrayList();
                        int length = payments.length();
                        for (int i = 0; i < length; i++) {
                            Payment p = Payment.fromJson(payments.optJSONObject(i));
                            if (p != null) {
                                list.add(p);
                            }
                        }
                        // Records use kind 1 for cash and 2 for anything else, the same encoding
                        // recalculateAndSubmit uses for the return.
                        ArrayList records = new ArrayList();
                        for (Payment p : (List<Payment>) list) {
                            records.add(new DocumentPayment(p.getBankAccount(), p.getAmount(), p.getReceiptCode(),
                                    p.getCardMask(), p.getRrn(), p.getExtraJson(), p.isCash() ? 1 : 2));
                        }
                        // The fetched payments are stored on the sale and cached, so the sale
                        // carries them afterwards.
                        ActReturnBySale.this.document.setPayments(records);
                        CacheManager.addOrUpdateDocumentAsync(ActReturnBySale.this.document);
                        ActReturnBySale.this.reloadPayments(list);
                        return;
                    }
                }

                // Any other answer, including a missing data array, cancels the whole return.
                ActReturnBySale.this.setResult(RESULT_CANCELED);
                ActReturnBySale.this.finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error cancels the return as well.
                ActReturnBySale.this.setResult(RESULT_CANCELED);
                ActReturnBySale.this.finish();
            }

            @Override
            public void onResponse(JSONObject response) {
                handleResponse((JSONObject) response);
            }
        });
    }

    // ── Barcode / scanner ─────────────────────────────────────────────────────

    /**
     * Adds one unit of the item matching the scanned code: by marking code first,
     * then by product barcode (marked items open the marking dialog).
     */
    private void findProductByBarcode(String barcode) {
        Log.d("ActReturnBySale", "findProductByBarcode: barcode= " + barcode);
        String normalized = CodeNormalizer.normalize(barcode);
        // Items are checked in list order; for each one the marking code is tried before the
        // product barcode, and the first hit ends the search.
        for (int i = 0; i < products.size(); i++) {
            DocumentItem item = (DocumentItem) products.get(i);
            // Marking codes are compared after CodeNormalizer.normalize; the product barcode below
            // is compared as typed.
            if (CodeNormalizer.normalize(item.getMarkingCode()).equals(normalized)) {
                changeProductQuantity(item, i, true);
                return;
            }
            if (item.getProduct().getBarcode().equals(barcode)) {
                Feedback.playSuccess(this);
                // A marked item found by barcode still needs its own marking code, so the marking
                // dialog opens instead of a unit being added.
                if (!item.getMarkingCode().isEmpty()) {
                    openProductEdit(item, i);
                    return;
                }
                changeProductQuantity(item, i, false);
                return;
            }
        }
        // Nothing matched: error sound and a not-found toast.
        Feedback.playError(this);
        Toast.makeText(this, 2131953084, Toast.LENGTH_SHORT).show();
    }

    /** Handles the marking dialog result: the code must belong to the expected product. */
    private void applyScannedProduct(Bundle args) {
        // Both the scanned code and each item's code are normalised before comparing.
        String scannedCode = CodeNormalizer.normalize(
                args.getString("arg_marking_code", ""));
        String expectedProductId = args.getString("arg_product_id", "");

        for (int i = 0; i < products.size(); i++) {
            DocumentItem item = (DocumentItem) products.get(i);
            if (CodeNormalizer.normalize(item.getMarkingCode()).equals(
                    CodeNormalizer.normalize(scannedCode))) {

                // The marking must belong to the product the dialog was opened for; a code of
                // another product gives a different error toast and adds nothing.
                if (item.getProduct().getId().equals(expectedProductId)) {
                    changeProductQuantity(item, i, true);
                    return;
                }
                Feedback.playError(this);
                Toast.makeText(this, 2131953126, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // No item carries this marking code.
        Feedback.playError(this);
        Toast.makeText(this, 2131953128, Toast.LENGTH_SHORT).show();
    }

    /** Increments the quantity of a matched item by one, within the returnable maximum. */
    private void changeProductQuantity(DocumentItem item, int position, boolean byMarking) {
        // A scan always adds exactly one unit.
        double newQty = item.getQuantity() + 1.0;

        // Example: with a limit of 2 and 2 already chosen the new value 3 is rejected, with a
        // message that differs by whether the item was found by marking or by barcode.
        if (newQty > (Double) maxQuantities.get(item.getUuid())) {
            int errorMsg = byMarking ? 2131953127 : 2131953129;
            Feedback.playError(this);
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        Feedback.playSuccess(this);
        // setProductQuantity also refreshes the payment split and the button.
        setProductQuantity(item.getUuid(), position, newQty);
        productList.smoothScrollToPosition(position);
        Toast.makeText(this,
                byMarking ? 2131953141 : 2131953083,
                Toast.LENGTH_SHORT).show();
    }

    private void handleBarcodeResult(MarkingResult args) {
        // Other kinds of MarkingResult are ignored.
        if (args instanceof MarkingResult.MarkingReceived) {
            applyScannedProduct(((MarkingResult.MarkingReceived) args).getArgs());
        }
    }

    private void openProductEdit(DocumentItem item, int position) {
        // The listener must be set before openDialog, which hands it to the dialog it creates.
        barcodeCallback = this::handleBarcodeResult;

        Bundle args = new Bundle();
        args.putString("arg_product_id", item.getProduct().getId());
        args.putString("arg_product_marking_type", item.getProduct().getMarkingType());
        args.putInt("arg_product_position", position);
        // The price is rounded to whole units and passed as an int.
        args.putInt("arg_product_price", (int) NumberUtils.round(item.getPrice(), 0));
        openDialog(2131362241, args);
    }

    // ── Building the return ───────────────────────────────────────────────────

    private void saveDocument() {
        // Both a button press and each refund result run through recalculateAndSubmit.
        recalculateAndSubmit();
    }

    /**
     * Checks that the return total equals the refund total and that a shift is
     * open, builds the return document and starts refunding the payments.
     */
    private void recalculateAndSubmit() {
        // The split is refreshed first so the check below uses the current items.
        updatePaymentSplit();

        // Both sums are rounded to cents; a mismatch means the available cash and card cannot
        // cover the items, and the return stops with a toast.
        if (getSumProducts() != getSumPayments()) {
            LibHelper.showToast(this, 2131952923, Toast.LENGTH_SHORT);
            return;
        }

        String shiftId = LibHelper.getShiftId();
        String registerId = LibHelper.getRegisterId();
        String accountId = LibHelper.getAccountId();
        String storeId = LibHelper.getStoreId();

        // The shift counts as open only when the shift, register, account and store ids are all
        // set. Otherwise the open-shift dialog is shown, and its button retries from
        // onDialogResult.
        if (TextUtils.isEmpty(shiftId) || TextUtils.isEmpty(registerId)
                || TextUtils.isEmpty(accountId) || TextUtils.isEmpty(storeId)) {
            openDialog(2131362243, new Bundle());
            return;
        }

        // The return is built anew on every pass, including after a refund, and numbered through
        // LibHelper.nextDocNumber each time.
        Document doc = buildReturnDocument(shiftId, registerId, accountId, storeId);
        // null means no user name is set.
        if (doc == null) {
            LibHelper.showToast(this, 2131953093, Toast.LENGTH_SHORT);
            return;
        }

        List docPayments = buildPaymentLines(doc, shiftId, registerId, accountId);
        // buildPayload serves as a check here; sendDocAndFinish builds the payload again.
        if (doc.buildPayload(docPayments) == null) {
            LibHelper.showToast(this, 2131953093, Toast.LENGTH_SHORT);
            return;
        }

        // The document is placed in the result before any refund runs.
        resultIntent.putExtra(KEY_DOCUMENT_RESULT, doc);
        ArrayList paymentRecords = new ArrayList();

        for (Object rawPayment : docPayments) {
            Payment payment = (Payment) rawPayment;
            // Cash records carry no account and kind 1. Card records need the line's bank account
            // and use kind 2; a card line without one gets no record.
            if (payment.isCash()) {
                DocumentPayment docPayment = new DocumentPayment(
                        null,
                        Math.abs(payment.getAmount().doubleValue()),
                        payment.getReceiptCode(),
                        payment.getCardMask(),
                        payment.getRrn(),
                        payment.getExtraJson(),
                        1);
                paymentRecords.add(docPayment);
            } else {
                BaseModel cashAccount = payment.getBankAccount();
                if (cashAccount != null) {
                    // A cached account is preferred; otherwise a stub with the same id and an
                    // empty name is used.
                    Account account = CacheManager.getAccountById(cashAccount.getId());
                    if (account == null) {
                        account = new Account(cashAccount.getId(), "");
                    }
                    DocumentPayment docPayment = new DocumentPayment(
                            account,
                            Math.abs(payment.getAmount().doubleValue()),
                            payment.getReceiptCode(),
                            payment.getCardMask(),
                            payment.getRrn(),
                            payment.getExtraJson(),
                            2);
                    paymentRecords.add(docPayment);
                }
            }
        }

        // The records replace the document's payments, while the refund sequence works on the
        // Payment lines in docPayments.
        doc.setPayments(paymentRecords);
        processNextPayment(doc, docPayments);
    }

    /** Builds the return {@link Document} from current UI state. */
    private Document buildReturnDocument(String shiftId, String registerId,
                                          String accountId, String storeId) {
        // A user name is required; null makes the caller show an error toast.
        if (TextUtils.isEmpty(LibHelper.getUsername())) {
            return null;
        }

        // The cached store of the current store id is used, falling back to LibHelper's store.
        Store store = CacheManager.getStoreById(storeId);
        if (store == null) {
            store = LibHelper.getStore();
        }

        DocumentType type = DocumentType.RETURN_SALE;
        Document doc = new Document(new DocumentParams(type));
        doc.setDate(Clock.nowSeconds());
        // Only items with a positive quantity go in, with their taxes attached.
        doc.setItems(new ArrayList(collectReturnedProducts()));

        // The sale's session key is kept when it has one, otherwise the current user name is used;
        // the staff name is looked up from that key.
        if (!TextUtils.isEmpty(document.getSessionKey())) {
            doc.setSessionKey(document.getSessionKey());
        }
        if (TextUtils.isEmpty(doc.getSessionKey())) {
            doc.setSessionKey(LibHelper.getUsername());
        }
        doc.setStaffName(CacheManager.getStaffName(doc.getSessionKey()));
        doc.setNumber(LibHelper.nextDocNumber(type));
        doc.setRegisterId(registerId);
        doc.setAccountId(accountId);
        doc.setShiftId(shiftId);
        // Source and target are swapped against the sale: the sale's target becomes the source and
        // the store the target, which is what updateStock and the receipt code read as the store
        // of a return.
        doc.setSource(document.getTarget());
        doc.setTarget(store != null ? new Client2(store.getId(), store.getName(), new ContragentInfo(ContragentKind.STORE))
                : new Client2(storeId, "", new ContragentInfo(ContragentKind.STORE)));
        // parentDocId links the return to the sale.
        doc.setParentDocId(document.getId());
        doc.recalculate();
        // The return starts unsynced; sendDocAndFinish marks it synced once the server accepts it.
        doc.setSynced(false);
        doc.setTaxIncluded(document.isTaxIncluded());
        doc.setVatMode(document.getVatMode());

        return doc;
    }

    /** Builds credit {@link Payment} lines for each non-zero {@link #paymentAmounts} bucket. */
    private List buildPaymentLines(Document doc, String shiftId,
                                    String registerId, String accountId) {
        // cashTotal collects the absolute amounts of the cash lines for the document's cash total.
        double cashTotal = 0.0;
        List payments = new ArrayList();

        for (Map.Entry entry : (Set<Map.Entry>) paymentAmounts.entrySet()) {
            // remaining is what is still to be placed in this bucket.
            double remaining = (Double) entry.getValue();
            int typeOrdinal = (Integer) entry.getKey();

            for (Payment template : (ArrayList<Payment>) this.payments) {
                // A cash template always goes to the cash bucket, with no check on remaining; a
                // card template goes to the card bucket only while something remains. Cash
                // templates never go to the card bucket.
                if (!template.isCash() || typeOrdinal != PaymentType.CASH.ordinal()) {
                    if (template.isCash()) {
                        continue;
                    }
                    if (typeOrdinal != PaymentType.CARD.ordinal() || remaining <= 0.0) {
                        continue;
                    }
                }

                // Each line is a copy capped at what remains: a card bucket of 50 with card
                // payments of 30 and 40 gives lines of 30 and 20. Once remaining reaches 0, any
                // further cash line is cut to 0.
                Payment line = new Payment(template);
                if (line.getAmount() > remaining) {
                    line.setAmount(remaining);
                    remaining = 0.0;
                } else {
                    remaining -= line.getAmount();
                }

                // Lines become credit entries dated now with a fresh UUID; receipt code, card mask
                // and RRN stay those of the sale payment, and processNextPayment uses them as
                // refund keys.
                line.setTypeCode(new TypeCode(EntryType.CREDIT));
                line.setDate(Clock.nowSeconds());
                // Cash lines carry no bank account.
                line.setBankAccount(template.isCash() ? null : template.getBankAccount());
                line.setUuid(UUID.randomUUID().toString());
                line.setClientRef(null);
                line.setDocumentSource(new DocumentSource(201));
                line.setPrinted(true);
                line.setContragent(null);
                line.setDescription(null);
                line.setTerminalId(null);
                line.setDescription(doc.getPrefix() + " " + doc.getNumber());
                line.setShiftId(shiftId);
                line.setRegisterId(registerId);
                line.setReceiptCode(template.getReceiptCode());
                line.setCardMask(template.getCardMask());
                line.setRrn(template.getRrn());

                // Cash lines name the current account as a store contragent and count into
                // cashTotal.
                if (line.isCash()) {
                    line.setContragent(new Client2(accountId, "",
                            new ContragentInfo(ContragentKind.STORE)));
                    cashTotal += Math.abs(line.getAmount().doubleValue());
                }

                payments.add(line);
            }
        }

        // The cash total is rounded to cents; the card total is always set to 0.
        doc.setTotalCash(NumberUtils.round(cashTotal, 2));
        doc.setTotalCard(0.0);
        return payments;
    }

    // ── Refund sequence ───────────────────────────────────────────────────────

    /**
     * Refunds the next unrefunded electronic payment, in this order: Yandex Pay,
     * Sber UPOS, receipt-code terminal, LifePay, Pax, PosPay. When none is left,
     * the document goes to {@link #dispatchFiscalMode}.
     */
    private void processNextPayment(Document doc, List payments) {
        // ── Yandex Pay ────────────────────────────────────────────────────
        Logger2.logDebug("AAA", "1");
        // Each block scans the lines for a non-zero amount whose key is not in returnedRrns and
        // hands off the first hit. The handler either starts an asynchronous refund, whose success
        // marks the key and continues, or marks the key and calls this method again, so a handled
        // key is not taken twice.
        for (Payment payment : (List<Payment>) payments) {
            double refundAmount = Math.abs(payment.getAmount());
            String transactionKey = "";
            try {
                // The key is read only when paymentMethod is yandex_pay; unparsable extra JSON is
                // printed and leaves the key empty, so the line is skipped here.
                if (!TextUtils.isEmpty(payment.getExtraJson())) {
                    JSONObject json = new JSONObject(payment.getExtraJson());
                    if (json.optString("paymentMethod", "").equals("yandex_pay")) {
                        transactionKey = json.optString("transactionKey", "");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (refundAmount > 0.0
                    && !TextUtils.isEmpty(transactionKey)
                    && !returnedRrns.contains(transactionKey)) {
                processYandexPay(doc, payments, payment);
                return;
            }
        }

        // ── Sber UPOS ─────────────────────────────────────────────────────
        Logger2.logDebug("AAA", "2");
        // Runs only when the flag is on. For terminal_type sberbank_ru the key is the rrn field,
        // for other extra JSON the transactionKey field.
        if (CashRegisterInfo.isSberEnabled()) {
            for (Payment payment : (List<Payment>) payments) {
                double refundAmount = Math.abs(payment.getAmount());
                String transactionKey = "";
                try {
                    if (!TextUtils.isEmpty(payment.getExtraJson())) {
                        JSONObject json = new JSONObject(payment.getExtraJson());
                        transactionKey = json.optString("terminal_type", "").equals("sberbank_ru")
                                ? json.optString("rrn", "")
                                : json.optString("transactionKey", "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (refundAmount > 0.0
                        && !TextUtils.isEmpty(transactionKey)
                        && !returnedRrns.contains(transactionKey)) {
                    processSberRefund(doc, payments, payment);
                    return;
                }
            }
        }

        // ── Receipt-code terminal ─────────────────────────────────────────
        Logger2.logDebug("AAA", "3");
        // Lines with a receipt code go to the printer terminal while PrinterState reports it
        // available.
        if (PrinterState.isAvailable()) {
            for (Payment payment : (List<Payment>) payments) {
                double refundAmount = Math.abs(payment.getAmount());
                String transactionKey = payment.getReceiptCode();
                if (refundAmount > 0.0
                        && !TextUtils.isEmpty(transactionKey)
                        && !returnedRrns.contains(transactionKey)) {
                    processRefund(doc, payments, payment);
                    return;
                }
            }
        }

        // ── LifePay RU ────────────────────────────────────────────────────
        if (CredentialStore.hasCredentials()) {
            // Runs only with stored credentials; the key is the request_id of lines whose
            // terminal_type is lifepay_ru.
            for (Payment payment : (List<Payment>) payments) {
                double refundAmount = Math.abs(payment.getAmount());
                String transactionKey = "";
                try {
                    if (!TextUtils.isEmpty(payment.getExtraJson())) {
                        JSONObject json = new JSONObject(payment.getExtraJson());
                        if (json.optString("terminal_type", "").equals("lifepay_ru")) {
                            transactionKey = json.optString("request_id", "");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (refundAmount > 0.0
                        && !TextUtils.isEmpty(transactionKey)
                        && !returnedRrns.contains(transactionKey)) {
                    processLifePay(doc, payments, payment);
                    return;
                }
            }
        }

        // ── Pax card reversal/refund ──────────────────────────────────────
        if (OnlineState.isPspEnabled()) {
            // Keyed by the line's RRN.
            for (Payment payment : (List<Payment>) payments) {
                double refundAmount = Math.abs(payment.getAmount());
                String transactionKey = payment.getRrn();
                if (refundAmount > 0.0
                        && !TextUtils.isEmpty(transactionKey)
                        && !returnedRrns.contains(transactionKey)) {
                    processCardReversal(doc, payments, payment);
                    return;
                }
            }
        }

        // ── PosPay ────────────────────────────────────────────────────────
        if (SyncState.isEnabled()) {
            Logger2.logDebug("AAA", "7");
            Logger2.logDebug("AAA", "8");
            // Also keyed by RRN; a line refunded by the RRN block above is already in returnedRrns
            // after its success and is skipped here.
            for (Payment payment : (List<Payment>) payments) {
                Logger2.logDebug("AAA", "9");
                double refundAmount = Math.abs(payment.getAmount());
                String transactionKey = payment.getRrn();
                Logger2.logDebug("AAA", "rrn " + transactionKey);
                if (refundAmount > 0.0
                        && !TextUtils.isEmpty(transactionKey)
                        && !returnedRrns.contains(transactionKey)) {
                    Logger2.logDebug("AAA", "10");
                    processDirectRefund(doc, payments, payment);
                    return;
                }
            }
        }

        // ── All sources exhausted — dispatch to fiscal mode ───────────────
        Logger2.logDebug("AAA", "11");
        // Reached only when no eligible line is left; the document then goes to the fiscal device.
        dispatchFiscalMode(doc, payments);
    }

    private void processYandexPay(Document doc, List payments, Payment payment) {
        // The caller already checked amount and key; the else branch still marks the key so the
        // next call does not pick the same line.
        double amount = Math.abs(payment.getAmount().doubleValue());
        String transactionKey = "";
        try {
            JSONObject json = new JSONObject(payment.getExtraJson());
            if (json.optString("paymentMethod", "").equals("yandex_pay")) {
                transactionKey = json.optString("transactionKey", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (amount > 0.0 && !TextUtils.isEmpty(transactionKey)) {
            // rrn tells yandexCallback which key to mark as refunded.
            rrn = transactionKey;
            // The line's bank account id is the name looked up as integration, so the line needs a
            // bank account here.
            startYandexRefund(amount, transactionKey, payment.getBankAccount().getId());
        } else {
            if (!TextUtils.isEmpty(transactionKey)) {
                returnedRrns.add(transactionKey);
            }
            processNextPayment(doc, payments);
        }
    }

    private void processSberRefund(Document doc, List payments, Payment payment) {
        double amount = Math.abs(payment.getAmount().doubleValue());
        String transactionKey = "";
        try {
            JSONObject json = new JSONObject(payment.getExtraJson());
            // Same key rule as the matching block in processNextPayment.
            transactionKey = json.optString("terminal_type", "").equals("sberbank_ru")
                    ? json.optString("rrn", "")
                    : json.optString("transactionKey", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (amount > 0.0 && !TextUtils.isEmpty(transactionKey)) {
            rrn = transactionKey;
            // The result arrives through the ServiceCallback built in startSberRefund.
            startSberRefund(amount, transactionKey);
        } else {
            if (!TextUtils.isEmpty(transactionKey)) {
                returnedRrns.add(transactionKey);
            }
            processNextPayment(doc, payments);
        }
    }

    private void processRefund(Document doc, List payments, Payment payment) {
        // The callback keeps this line, the document and the line list, so the sequence goes on
        // with the same document when the terminal answers.
        PrinterState.Callback callback = result -> onReceiptRefundResult(payment, doc, payments, result);
        double amount = Math.abs(payment.getAmount().doubleValue());
        String receiptCode = payment.getReceiptCode();
        if (amount > 0.0 && !TextUtils.isEmpty(receiptCode)) {
            String cardMask = payment.getCardMask();
            // Without a card mask the terminal is not called; the receipt code is only marked as
            // done and the sequence moves on.
            if (!TextUtils.isEmpty(cardMask)) {
                // Same shift as the sale: void; otherwise: refund.
                if (TextUtils.equals(document.getShiftId(), doc.getShiftId())) {
                    PrinterState.reverse(getApplicationContext(), amount, receiptCode, cardMask, callback);
                } else {
                    PrinterState.refund(getApplicationContext(), amount, receiptCode, cardMask, callback);
                }
            } else {
                returnedRrns.add(receiptCode);
                processNextPayment(doc, payments);
            }
        } else {
            if (!TextUtils.isEmpty(receiptCode)) {
                returnedRrns.add(receiptCode);
            }
            processNextPayment(doc, payments);
        }
    }

    private void onReceiptRefundResult(Payment payment, Document doc, List payments, PrinterResult result) {
        if (result.isSuccess()) {
            String newCode = result.getRrn();
            // Both the sale's code and the new one are marked, and the line takes the new code and
            // card mask.
            returnedRrns.add(payment.getReceiptCode());
            returnedRrns.add(newCode);
            payment.setReceiptCode(newCode);
            payment.setCardMask(result.getCardMask());
            // The sequence continues with the same document; it is not rebuilt on this path.
            processNextPayment(doc, payments);
        } else {
            String code = result.getCode();
            // Code 990 shows nothing; any other failure shows the printer error. Either way the
            // sequence stops until the pay button is pressed again.
            if (!code.equals("990")) {
                PrinterState.showError(this, result);
            }
        }
    }

    private void onRrnRefundResult(Payment payment, Document doc, List payments, PrinterResult result) {
        if (result.isSuccess()) {
            // Same handling as onReceiptRefundResult, with the line's RRN replaced instead of its
            // receipt code.
            String newRrn = result.getRrn();
            returnedRrns.add(payment.getRrn());
            returnedRrns.add(newRrn);
            payment.setRrn(newRrn);
            processNextPayment(doc, payments);
        } else {
            String code = result.getCode();
            if (!code.equals("990")) {
                PrinterState.showError(this, result);
            }
        }
    }

    private void processLifePay(Document doc, List payments, Payment payment) {
        double amount = Math.abs(payment.getAmount().doubleValue());
        // method defaults to terminal; transaction is the data object stored with the sale payment
        // and is needed to start the refund.
        String requestId = "";
        String method = "terminal";
        JSONObject transaction = null;
        try {
            JSONObject json = new JSONObject(payment.getExtraJson());
            if (json.optString("terminal_type", "").equals("lifepay_ru")) {
                requestId = json.optString("request_id", "");
                method = json.optString("method", "terminal");
                transaction = json.optJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.v("AAAA", "rrn >> " + requestId);
        Log.v("AAAA", "method >> " + method);
        Log.v("AAAA", "jdata >> " + transaction);
        // Without the data object the request_id is marked as done and nothing is refunded.
        if (amount > 0.0 && !TextUtils.isEmpty(requestId) && transaction != null) {
            rrn = requestId;
            // The answer comes back in onActivityResult under REQUEST_LIFEPAY.
            startLifePayRefund(method, amount, transaction);
        } else {
            if (!TextUtils.isEmpty(requestId)) {
                returnedRrns.add(requestId);
            }
            processNextPayment(doc, payments);
        }
    }

    private void processDirectRefund(Document doc, List payments, Payment payment) {
        double amount = Math.abs(payment.getAmount().doubleValue());
        String paymentRrn = payment.getRrn();
        if (amount > 0.0 && !TextUtils.isEmpty(paymentRrn)) {
            rrn = paymentRrn;
            // The answer is handled under REQUEST_POSPAY in onActivityResult.
            startPosPayRefund(amount);
        } else {
            if (!TextUtils.isEmpty(paymentRrn)) {
                returnedRrns.add(paymentRrn);
            }
            processNextPayment(doc, payments);
        }
    }

    private void processCardReversal(Document doc, List payments, Payment payment) {
        PrinterState.Callback callback = result -> onRrnRefundResult(payment, doc, payments, result);
        double amount = Math.abs(payment.getAmount().doubleValue());
        String paymentRrn = payment.getRrn();
        Log.v("AAAA", "rrn >> " + paymentRrn);
        if (amount > 0.0 && !TextUtils.isEmpty(paymentRrn)) {
            rrn = paymentRrn;
            // Same shift as the sale: reversal; otherwise: refund.
            if (TextUtils.equals(document.getShiftId(), doc.getShiftId())) {
                Log.v("AAAA", "REVERSAL");
                // The answer comes back in onActivityResult, where sberSession.parseResponse reads
                // it.
                startPaxReversal(getApplicationContext(), amount, paymentRrn);
            } else {
                Log.v("AAAA", "REFUND");
                startPaxRefund(getApplicationContext(), amount, paymentRrn);
            }
        } else {
            if (!TextUtils.isEmpty(paymentRrn)) {
                returnedRrns.add(paymentRrn);
            }
            processNextPayment(doc, payments);
        }
    }

    // ── Sber UPOS ─────────────────────────────────────────────────────────────

    public void startSberRefund(double amount, String transactionKey) {
        Logger2.logDebug("TAG", "ActReturnSale onPaymentSberCheckTotal");
        // A non-cancellable indeterminate spinner; the callbacks below update or dismiss it.
        progressDialog = ProgressDialog.show(this, "Connecting...", "UPOS Client", true, false);
        // Every callback posts its work to the UI thread before touching dialogs.
        this.sberService.sendReturnSale(amount, transactionKey, new ServiceCallback() {

            private void showUposError(String errorCode, String errorMessage) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The title is a fixed operation-error prefix followed by the code.
                showErrorDialog("Ошибка операции: " + errorCode, errorMessage);
            }

            private void setProgressMessage(String message) {
                if (progressDialog != null) {
                    progressDialog.setMessage(message);
                }
            }

            private void handleUposResult(String message) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                handleUposMessage(message);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                ActReturnBySale.this.runOnUiThread(() -> showUposError(errorCode, errorMessage));
            }

            @Override
            public void onSuccess(String messageType, String message) {
                ActReturnBySale.this.runOnUiThread(() -> handleUposResult(message));
            }

            @Override
            public void onProgress(String messageType, String message) {
                // Progress messages from the terminal replace the spinner text.
                ActReturnBySale.this.runOnUiThread(() -> setProgressMessage(message));
            }
        });
    }

    private void handleUposMessage(String message) {
        Log.v("ActReturnBySale", "MessageFromUPOS >> " + message);
        try {
            JSONObject response = new JSONObject(message);
            Log.v("ActReturnBySale", "response >> " + response);
            Log.v("ActReturnBySale", "response.optString(error) >> " + response.optString("ERROR", "error not found"));
            // ERROR defaults to 0 and an unparsable value also reads as 0, so an answer without
            // ERROR counts as success.
            int error = NumberUtils.parseInt(response.optString("ERROR", "0"), 0);
            Log.v("ActReturnBySale", "error >> " + error);
            if (error == 0) {
                // A non-empty CHEQUE text is printed as one text block.
                String cheque = response.optString("CHEQUE", "");
                if (!cheque.isEmpty()) {
                    ArrayList lines = new ArrayList();
                    lines.add(cheque);
                    AppSettings.sendTextRequest(lines, null, Boolean.TRUE);
                }
                response.optString("OPERATION", "0");
                // Both the sale's key and the RRN from the answer are marked before resubmitting.
                returnedRrns.add(rrn);
                returnedRrns.add(response.optString("RRN", ""));
                recalculateAndSubmit();
            } else {
                // 99 maps to a no-connection text, 2000 to a cancelled-by-user text and any other
                // code to a generic unknown-error text; the sequence stops.
                String errorText = "Неизвесная ошибка";
                if (error != 99) {
                    if (error == 2000) {
                        errorText = "Операция отменена пользователем";
                    }
                } else {
                    errorText = "Нет связи с терминалом приема платежей";
                }
                showErrorDialog("Ошибка операции: " + error, errorText);
            }
        } catch (JSONException e) {
            // Terminal output that cannot be parsed shows the generic error, and the sequence stops.
            e.printStackTrace();
            showErrorDialog("Ошибка операции", "Неизвесная ошибка");
        }
    }

    // ── Yandex Pay ────────────────────────────────────────────────────────────

    public void startYandexRefund(double amount, String transactionKey, String bankAccountId) {
        Logger2.logDebug("TAG", "ActReturnSale onPaymentYandexCheckTotal");
        // bankAccountId is looked up as an integration name; without a cached one nothing is sent
        // and no message is shown.
        Integration integration = CacheManager.getIntegrationByName(bankAccountId);
        if (integration == null) {
            return;
        }
        progressDialog = ProgressDialog.show(this, "Connecting...", "YandexPay Terminal", true, false);
        // The result arrives in yandexCallback.
        YandexPay.startRefund(transactionKey, amount,
                integration.getId(), this.yandexCallback);
    }

    // ── Pax ───────────────────────────────────────────────────────────────────

    public void startPaxRefund(Context context, double amount, String rrn) {
        RefundRequest request = new RefundRequest();
        request.setRrn(rrn);
        // The amount goes in minor units: 12.34 becomes 1234 after formatting to 0 decimals and
        // parsing.
        request.setAmount(Long.parseLong(NumberUtils.format(amount * 100.0, 0)));
        request.setAction("android.pax.payment.refund");
        request.setPackageName("com.pax.psptieto");
        sberSession.send(this, request);
    }

    public void startPaxReversal(Context context, double amount, String rrn) {
        // A reversal carries only the RRN, no amount.
        ReversalRequest request = new ReversalRequest();
        request.setRrn(rrn);
        request.setAction("android.pax.payment.uniReversal");
        request.setPackageName("com.pax.psptieto");
        sberSession.send(this, request);
    }

    // ── LifePay ───────────────────────────────────────────────────────────────

    public void startLifePayRefund(String method, double amount, JSONObject transaction) {
        Log.v("LIFEPAY", "runLifeLayRUPayment method >> " + method);
        Analytics.logEvent("payment_lifepayru_check",
                "log_key", "Launch LifePay, sum",
                "log_value", String.valueOf(amount));
        // terminal uses the terminal action; any other method uses the QR action.
        String action = method.equals("terminal")
                ? LifePayIntents.INSTANCE.getTerminalAction()
                : LifePayIntents.INSTANCE.getQrAction();
        Intent intent = new Intent(action).setPackage(LifePayIntents.INSTANCE.getPackageName());
        HashMap metadata = new HashMap();
        metadata.put("method", method);
        intent.putExtra("metadata", metadata);
        intent.putExtra("amount", Long.parseLong(NumberUtils.format(amount * 100.0, 0)));
        intent.putExtra("primary_transaction", transaction.toString());
        // Login and password are sent only for the terminal method and only when both are set.
        if (method.equals("terminal")
                && !CredentialStore.getLogin().isEmpty()
                && !CredentialStore.getPassword().isEmpty()) {
            intent.putExtra("login", CredentialStore.getLogin());
            intent.putExtra("password", CredentialStore.getPassword());
        }
        if (method.equals("qr")) {
            intent.putExtra("purpose", "Payment from Demo Shop");
        }
        // The activity is started only if some app resolves the intent; otherwise a toast shows
        // unless the activity is finishing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_LIFEPAY);
        } else if (!isFinishing()) {
            LibHelper.showToast(this, 2131953101, Toast.LENGTH_LONG);
        }
    }

    // ── PosPay ────────────────────────────────────────────────────────────────

    public void startPosPayRefund(double amount) {
        Analytics.logEvent("payment_pospayua_check",
                "log_key", "Launch PosPay, refund sum",
                "log_value", String.valueOf(amount));

        Intent intent = new Intent("pos.pay");
        intent.setType("text/plain");
        intent.putExtra("type", 2); // type=2 → refund
        // The amount is sent as a string in minor units, e.g. 7.5 becomes 750.
        intent.putExtra("amount", NumberUtils.format(100.0 * amount, 0));
        intent.putExtra("discount", "");
        intent.putExtra("merchantId", "0");
        intent.putExtra("option", "false");

        // With no app to handle the intent, an analytics event records the sum and a toast is
        // shown.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_POSPAY);
        } else {
            Analytics.logEvent("papp_payment_pospayua_no_app",
                    "sum", NumberUtils.formatAmount(amount));
            if (!isFinishing()) {
                LibHelper.showToast(this, 2131953101, Toast.LENGTH_LONG);
            }
        }
    }

    // ── Fiscal dispatch ───────────────────────────────────────────────────────

    /** Sends the return document to the fiscal device selected by {@link DeviceMode}. */
    private void dispatchFiscalMode(Document doc, List payments) {
        // Success paths end in finishWithSave or the integration variants. printReceipt true and
        // fiscalized false mark paths that skipped the device, so the local receipt is printed.
        // Modes 3, 6, 11 and 13 just save locally when autoSend is off.
        switch (DeviceMode.getMode()) {
            case 0:
                // The print flag is the negation of AtolUtils.isPrinterNeverPrint; autoSend is
                // read inside sendDocFiscalA.
                sendDocFiscalA(doc, payments, !AtolUtils.isPrinterNeverPrint());
                break;
            case 1:
                sendDocCashbox(doc, payments);
                break;
            case 2:
                submitDocument(doc, payments);
                break;
            case 3:
                if (autoSend) {
                    sendDocFiscalB(doc, payments);
                    break;
                }
                finishWithSave(doc, payments, true, false);
                break;
            case 4:
                sendDocVendorA0(doc, payments);
                break;
            case 5:
                sendDocWebkassa(doc, payments);
                break;
            case 6:
                if (autoSend) {
                    sendDocCheckbox(doc, payments);
                    break;
                }
                finishWithSave(doc, payments, true, false);
                break;
            case 7:
                sendDocVendorV0(doc, payments);
                break;
            case 8:
                sendDocOfd24(doc, payments);
                break;
            case 9:
                // A sale without a fiscal sign cannot be returned through this device: a message
                // dialog opens and nothing is saved.
                if (TextUtils.isEmpty(document.getFiscalSign())) {
                    Resources res = LibApp.getAppResources();
                    Bundle bundle = new Bundle();
                    bundle.putString("arg_dialog_title", res.getString(2131953058));
                    bundle.putString("arg_dialog_msg", res.getString(2131951878));
                    openDialog(2131362193, bundle);
                    break;
                }
                sendDocPosAz(doc, payments);
                break;
            case 10:
                sendToKkmYaros(doc, payments);
                break;
            case 11:
                if (autoSend) {
                    if (TextUtils.isEmpty(document.getFiscalSign())) {
                        Resources res = LibApp.getAppResources();
                        Bundle bundle = new Bundle();
                        bundle.putString("arg_dialog_title", res.getString(2131953058));
                        bundle.putString("arg_dialog_msg", res.getString(2131951878));
                        openDialog(2131362193, bundle);
                        break;
                    }
                    Callbacks.SaleListener callback = createSaleHandler(doc, payments);
                    // The sale's fiscal sign goes to the fiscal device with the return; the
                    // handler from createSaleHandler owns the spinner.
                    LibApp.getFiscalDevice().printReceipt(callback, doc, document.getFiscalSign(), payments);
                    break;
                }
                finishWithSave(doc, payments, true, false);
                break;
            case 12:
                sendDocMkassa(doc, payments);
                break;
            case 13:
                if (autoSend) {
                    sendDocFiscalQr(doc, payments);
                    break;
                }
                finishWithSave(doc, payments, true, false);
                break;
            default:
                // No device mode: with the integration configured and the return needing it, the
                // purchase is sent first; with the integration configured and an order number on
                // the sale, the order route is used; otherwise the return is just saved. Each
                // branch prints the local receipt.
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    printWithUds(doc, payments, true, false);
                } else if (!LibHelper.isIntegrationConfigured()
                        || TextUtils.isEmpty(document.getOrderNumber())) {
                    finishWithSave(doc, payments, true, false);
                } else {
                    printWithUdsPrompt(doc, payments, true, false);
                }
                break;
        }
    }

    private void sendDocVendorA0(Document doc, List payments) {
        // Each device method here shares one pattern: a non-cancellable spinner; on error a
        // dialog, with the return left unsaved so the user can press pay again; on success
        // setSent(true), then the integration step or the plain save.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952693));
        progress.setCancelable(false);
        progress.show();
        CloudKktClient.sendDocument(doc, payments, new CloudKktClient.ResultCallback() {
            @Override
            public void onError(String code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953090) + " " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String storeId;
                // The store named on the receipt is the source for a sale and the target for a
                // return; other types get an empty id.
                switch (doc.getParams().getType()) {
                    case SALE:
                        storeId = doc.getSource().getId();
                        break;
                    case RETURN_SALE:
                        storeId = doc.getTarget().getId();
                        break;
                    default:
                        Logger2.logWarning("default: " + doc.getParams().getType());
                        storeId = "";
                        break;
                }
                Store store = CacheManager.getStoreById(storeId);
                String storeTitle = store != null ? store.getName() : null;
                // AppSettings.cancelPending runs first when the return has no customer id.
                if (TextUtils.isEmpty(doc.getCustomerId())) {
                    AppSettings.cancelPending();
                }
                // The receipt is printed with the registration data read from CloudKktClient.
                AppSettings.printFiscalReceipt(doc, response, storeTitle, CloudKktClient.getRegistrationNumber(),
                        CloudKktClient.getFactoryNumber(), CloudKktClient.getFiscalStorageNumber(),
                        CloudKktClient.getTaxpayerId(), CloudKktClient.getCashierName(), CloudKktClient.getShiftNumber(), Boolean.TRUE);
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    printWithUds(doc, payments, false, true);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    printWithUdsPrompt(doc, payments, false, true);
                } else {
                    finishWithSave(doc, payments, false, true);
                }
                // The receipt view opens after saving has been started.
                CloudKktClient.openReceipt(ActReturnBySale.this, CloudKktClient.getReceiptData(response));
            }
        });
    }

    private void sendDocFiscalA(Document doc, List payments, boolean print) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952712));
        progress.setCancelable(false);
        progress.show();
        // autoSend is passed on and decides inside AtolUtils how the device is used.
        AtolUtils.printReceipt(getApplicationContext(), doc, payments, autoSend, new AtolUtils.OperationCallback() {
            @Override
            public void onSuccess() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    printWithUds(doc, payments, false, true);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    printWithUdsPrompt(doc, payments, false, true);
                } else {
                    finishWithSave(doc, payments, false, true);
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953095) + ": " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendDocCheckbox(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952697));
        progress.setCancelable(false);
        progress.show();
        KktApiClient.sendDocument(doc, payments, new KktApiClient.KktApiCallback() {
            @Override
            public void onError(String code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953090) + " " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.v("CHECKBOX", "send doc is Success!!! ");
                // cashTotals stays empty; it is passed to printing unchanged.
                TreeMap cashTotals = new TreeMap();
                JSONObject resultData = response.optJSONObject("result_data");
                if (resultData != null) {
                    String url = resultData.optString("tax_url", "");
                    // The device's receipt text is split into lines and printed, and tax_url
                    // becomes the document URL.
                    String[] textLines = resultData.optString("text", "").split("\n");
                    ArrayList lines = new ArrayList();
                    for (String line : textLines) {
                        lines.add(line);
                    }
                    printReceiptLines(doc, lines, url);
                    doc.setUrl(url);
                }
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    Log.v("CHECKBOX", "Has UDS");
                    submitWithUds(doc, payments, false, true, cashTotals);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    submitWithUdsPoints(doc, payments, false, true, cashTotals);
                } else {
                    Log.v("CHECKBOX", "print on Termal print");
                    saveAndPrint(doc, payments, false, true, cashTotals);
                }
            }
        });
    }

    private void sendDocVendorV0(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952720));
        progress.setCancelable(false);
        progress.show();
        OfdApi.sendDocument(doc, payments, new OfdApi.Callback() {
            @Override
            public void onError(String code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953090) + " " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TreeMap cashTotals = new TreeMap();
                JSONObject resultData = response.optJSONObject("result_data");
                if (resultData != null) {
                    String link = resultData.optString("link", "");
                    JSONObject text = resultData.optJSONObject("text");
                    if (text != null) {
                        // Receipt text is provided per paper width.
                        String[] textLines = text.optString(AppSettings.getPrintWidth() == 58 ? "30" : "42", "")
                                .split("\n");
                        ArrayList lines = new ArrayList();
                        for (String line : textLines) {
                            lines.add(line);
                        }
                        printReceiptLines(doc, lines, link);
                    }
                    doc.setUrl(link);
                }
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    Log.v("CHECKBOX", "Has UDS");
                    submitWithUds(doc, payments, false, true, cashTotals);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    submitWithUdsPoints(doc, payments, false, true, cashTotals);
                } else {
                    Log.v("CHECKBOX", "print on Termal print");
                    saveAndPrint(doc, payments, false, true, cashTotals);
                }
            }
        });
    }

    private void sendDocOfd24(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952720));
        progress.setCancelable(false);
        progress.show();
        // The sale's fiscal sign is set on the return before sending and replaced by the
        // operator's value when the answer carries one.
        doc.setFiscalNumber(document.getFiscalSign());
        Ofd24Api.sendDocument(doc, payments, new Ofd24Api.Callback() {
            @Override
            public void onError(String code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953090) + " " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TreeMap cashTotals = new TreeMap();
                JSONObject resultData = response.optJSONObject("result_data");
                if (resultData != null && resultData.optJSONObject("data") != null) {
                    JSONObject data = resultData.optJSONObject("data");
                    String link = data.optString("link", "");
                    String text = data.optString("txt", "");
                    Log.v("OFD24", "test is >> " + text);
                    if (!TextUtils.isEmpty(text)) {
                        String[] textLines = text.split("\n");
                        ArrayList lines = new ArrayList();
                        for (String line : textLines) {
                            lines.add(line);
                        }
                        printReceiptLines(doc, lines, link);
                    }
                    doc.setUrl(link);
                    if (data.optJSONObject("operatorResponse") != null) {
                        // Field 1040 of the operator response becomes the return's fiscal number.
                        doc.setFiscalNumber(data.optJSONObject("operatorResponse").optString("1040", ""));
                    }
                }
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    Log.v("CHECKBOX", "Has UDS");
                    submitWithUds(doc, payments, false, true, cashTotals);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    submitWithUdsPoints(doc, payments, false, true, cashTotals);
                } else {
                    Log.v("CHECKBOX", "print on Termal print");
                    saveAndPrint(doc, payments, false, true, cashTotals);
                }
            }
        });
    }

    private void sendToKkmYaros(Document doc, List payments) {
        String fdNumber;
        // The first line's RRN is the fd_number the device needs; without one the device is
        // skipped and the return is saved with the local receipt.
        if (!payments.isEmpty() && payments.get(0) != null) {
            fdNumber = ((Payment) payments.get(0)).getRrn();
        } else {
            fdNumber = "";
        }
        if (TextUtils.isEmpty(fdNumber)) {
            if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                printWithUds(doc, payments, true, false);
            } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                printWithUdsPrompt(doc, payments, true, false);
            } else {
                finishWithSave(doc, payments, true, false);
            }
            return;
        }
        Boolean cashless = Boolean.FALSE;
        if (!payments.isEmpty() && payments.get(0) != null) {
            // cashless follows the first line only.
            cashless = !((Payment) payments.get(0)).isCash();
        }
        Intent intent = new Intent("YAROS_KKM_ACTION");
        intent.setPackage("kg.yaros.kkm");
        JSONObject request = new JSONObject();
        try {
            request.put("id", doc.getUuid());
            request.put("operation", "INCOME_RETURN");
            request.put("cashless", cashless);
            request.put("fd_number", fdNumber);
            JSONArray array = new JSONArray();
            for (DocumentItem item : doc.getItems()) {
                JSONObject product = new JSONObject();
                product.put("id", item.getProduct().getId());
                product.put("name", item.getProduct().getName());
                double quantity = NumberUtils.round(Math.abs(item.getQuantity()), 3);
                // The unit price is derived: the total rounded to cents divided by the quantity
                // rounded to three places, then rounded to cents, so a line of 30.00 for 3 gives
                // 10.00.
                product.put("price", NumberUtils.round(Math.abs(NumberUtils.round(Math.abs(item.getTotal()), 2) / quantity), 2));
                product.put("quantity", quantity);
                array.put(product);
            }
            request.put("products", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("data", request.toString());
        Log.d("AAA", "data >> " + request.toString());
        // Copies of the document and lines are kept, and saved in onSaveInstanceState, so
        // onActivityResult can finish them.
        yakassaDoc = new Document(doc);
        pendingPayments = new ArrayList(payments);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_YAKASSA);
        } else {
            // Without an app to handle it a toast is shown and the return stays unsaved.
            LibHelper.showToast(this, 2131953103, Toast.LENGTH_LONG);
        }
    }

    private void sendDocFiscalB(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952712));
        progress.setCancelable(false);
        progress.show();
        FiscalClient.sendDocument(doc, payments, new FiscalClient.Callback() {
            @Override
            public void onError(String code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953095) + ": " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    printWithUds(doc, payments, false, true);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    printWithUdsPrompt(doc, payments, false, true);
                } else {
                    finishWithSave(doc, payments, false, true);
                }
            }
        });
    }

    private void sendDocMkassa(Document doc, List payments) {
        // Only a null sign skips the device; then the return is saved with the local receipt.
        if (document.getFiscalSign() == null) {
            if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                printWithUds(doc, payments, true, false);
            } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                printWithUdsPrompt(doc, payments, true, false);
            } else {
                finishWithSave(doc, payments, true, false);
            }
            return;
        }
        mkassaDoc = new Document(doc);
        pendingPayments = new ArrayList(payments);
        mkassaDoc.setFiscalNumber(document.getFiscalSign());
        // When FiscalHelper gives no intent nothing further happens.
        Intent intent = FiscalHelper.createIntent(this, mkassaDoc, DocumentType.RETURN_SALE);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_MKASSA);
        }
    }

    private void sendDocPosAz(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952700));
        progress.setCancelable(false);
        progress.show();
        // The sale's fiscal sign is sent along with the return.
        PosAzClient.sendDocument(doc, payments, document.getFiscalSign(), new PosAzClient.Callback() {
            @Override
            public void onError(String code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953090) + " " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.v("POSAZ", "send doc is Success!!! ");
                TreeMap cashTotals = new TreeMap();
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    Log.v("POSAZ", "Has UDS");
                    submitWithUds(doc, payments, false, true, cashTotals);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    submitWithUdsPoints(doc, payments, false, true, cashTotals);
                } else {
                    Log.v("POSAZ", "print on Termal print");
                    saveAndPrint(doc, payments, false, true, cashTotals);
                }
            }
        });
    }

    private void sendDocCashbox(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952712));
        progress.setCancelable(false);
        progress.show();
        CashboxClient.sendDocument(doc, payments, new CashboxClient.Callback() {
            @Override
            public void onSuccess() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    printWithUds(doc, payments, false, true);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    printWithUdsPrompt(doc, payments, false, true);
                } else {
                    finishWithSave(doc, payments, false, true);
                }
            }

            @Override
            public void onError(int code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953095) + ": " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendDocFiscalQr(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952712));
        progress.setCancelable(false);
        progress.show();
        VchasnoApi.sendDocument(doc, payments, new VchasnoApi.Callback() {
            @Override
            public void onError(String code, String message) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(LibApp.getAppResources().getString(2131953090) + " " + code);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TreeMap cashTotals = new TreeMap();
                JSONObject info = response.optJSONObject("info");
                if (info != null) {
                    // A qr value in info becomes the document URL.
                    String qr = info.optString("qr", "");
                    if (!TextUtils.isEmpty(qr)) {
                        doc.setUrl(qr);
                    }
                }
                // The image may come as a data URI; only the part after the comma is printed.
                String image = response.optString("pf_image", "");
                AppSettings.sendImageRequest(!TextUtils.isEmpty(image) && image.contains(",") ? image.split(",")[1] : image,
                        Boolean.TRUE);
                doc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                    submitWithUds(doc, payments, false, true, cashTotals);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    submitWithUdsPoints(doc, payments, false, true, cashTotals);
                } else {
                    saveAndPrint(doc, payments, false, true, cashTotals);
                }
            }
        });
    }

    private void sendDocWebkassa(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(2131952754));
        progress.setCancelable(false);
        progress.show();
        // Sends the records set by recalculateAndSubmit together with the sale's fiscal data.
        ApiClient.sendCheck("ActReturnBySale", doc, doc.getPayments(), document.getFiscalData(),
                new VolleyApiClient.ApiCallback() {
            public void handleResponse(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int errorCode = -1;
                String registrationNumber = "";
                if (response != null) {
                    // A non-empty Errors array stops the return with the first error's code and
                    // text.
                    JSONArray errors = response.optJSONArray("Errors");
                    if (errors != null && errors.length() > 0) {
                        JSONObject error = errors.optJSONObject(0);
                        String errorText;
                        if (error != null) {
                            errorCode = error.optInt("Code", -1);
                            errorText = error.optString("Text", "");
                        } else {
                            errorText = "";
                        }
                        ApiResult result = new ApiResult(false, errorCode, errorText, "");
                        showFiscalError(result);
                        return;
                    }
                    // With Data present the check counts as sent.
                    JSONObject data = response.optJSONObject("Data");
                    if (data != null) {
                        String checkNumber = data.optString("CheckNumber", doc.getNumber());
                        data.optString("CheckOrderNumber", doc.getNumber());
                        data.optString("TicketUrl", "");
                        String dateTime = data.optString("DateTime", "");
                        data.optString("ShiftNumber", "");
                        data.optString("EmployeeName");
                        boolean offline = data.optBoolean("OfflineMode", false);
                        JSONObject cashbox = data.optJSONObject("Cashbox");
                        if (cashbox != null) {
                            cashbox.optString("UniqueNumber", "");
                            registrationNumber = cashbox.optString("RegistrationNumber", "");
                            cashbox.optString("IdentityNumber", "");
                            cashbox.optString("Address", "");
                            JSONObject ofd = cashbox.optJSONObject("Ofd");
                            if (ofd != null) {
                                ofd.optString("Name", "");
                                ofd.optString("Host", ApiClient.getOfdHost());
                            }
                        }
                        if (TextUtils.isEmpty(doc.getCustomerId())) {
                            AppSettings.cancelPending();
                        }
                        JSONArray ticketFormat;
                        try {
                            ticketFormat = data.getJSONArray("TicketPrintFormat");
                        } catch (JSONException e) {
                            ticketFormat = new JSONArray();
                            e.printStackTrace();
                        }
                        // Without a print format in the answer the ticket lines are fetched by the
                        // return's UUID; otherwise the given format is saved for printing.
                        if (ticketFormat.length() == 0) {
                            fetchTicketLines(doc.getUuid(), true);
                        } else {
                            AppSettings.saveLines(ticketFormat, Boolean.TRUE);
                        }
                        try {
                            // A compact fiscal data JSON is built from the answer and stored on
                            // the return.
                            JSONObject fiscalData = new JSONObject();
                            fiscalData.put("CheckNumber", checkNumber);
                            fiscalData.put("DateTime", dateTime);
                            fiscalData.put("RegistrationNumber", registrationNumber);
                            fiscalData.put("Total", doc.getTotal());
                            fiscalData.put("IsOffline", offline);
                            doc.setFiscalData(fiscalData.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        doc.setSent(true);
                        if (LibHelper.isIntegrationConfigured() && doc.isUdsRequired()) {
                            printWithUds(doc, payments, false, true);
                        } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                            printWithUdsPrompt(doc, payments, false, true);
                        } else {
                            finishWithSave(doc, payments, false, true);
                        }
                        return;
                    }
                }
                // Neither Errors nor Data: a generic fiscal error with code -1 is shown.
                showFiscalError(new ApiResult(false, -1, "", ""));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(2131953090);
                    // The message mapped by ErrorReporter is preferred, otherwise the error's
                    // string form.
                    if (error != null) {
                        String message = error.getMessage();
                        if (!TextUtils.isEmpty(message)) {
                            builder.setMessage(ErrorReporter.getMessage(message));
                        } else {
                            builder.setMessage(error.toString());
                        }
                    }
                    builder.setCancelable(false);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                handleResponse((JSONObject) response);
            }
        });
    }

    private void submitDocument(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952762));
        progress.setCancelable(false);
        progress.show();
        AnalyticsClient client = AnalyticsClient.getInstance();
        // cancelPending runs before the device call when there is no customer id.
        if (TextUtils.isEmpty(doc.getCustomerId())) {
            AppSettings.cancelPending();
        }
        client.printDocument(doc, new AnalyticsClient.KktOperationListener() {

            // The title is a format resource filled with both error codes; if the dialog cannot be
            // shown, ErrorReporter shows the message instead.
            private void showError(ProgressDialog dialog, int errorCode, int kktCode, String message) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                    builder.setTitle(ActReturnBySale.this.getResources().getString(2131952778,
                            String.valueOf(errorCode),
                            String.valueOf(kktCode)));
                    builder.setMessage(message);
                    builder.setPositiveButton(2131952351, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.showError(message);
                }
            }

            private void finishUdsSuccess(ProgressDialog dialog, Document sentDoc, List sentPayments) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sentDoc.setSent(true);
                if (LibHelper.isIntegrationConfigured() && sentDoc.isUdsRequired()) {
                    printWithUds(sentDoc, sentPayments, false, true);
                } else if (LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(document.getOrderNumber())) {
                    printWithUdsPrompt(sentDoc, sentPayments, false, true);
                } else {
                    finishWithSave(sentDoc, sentPayments, false, true);
                }
            }

            @Override
            public void onError(int errorCode, String message, int kktCode, String kktMessage) {
                // Listener callbacks are posted to the UI thread.
                ActReturnBySale.this.runOnUiThread(() ->
                        showError(progress, errorCode, kktCode, message));
            }

            @Override
            public void onComplete() {
                ActReturnBySale.this.runOnUiThread(() ->
                        finishUdsSuccess(progress, doc, payments));
            }
        });
    }

    private Callbacks.SaleListener createSaleHandler(Document doc, List payments) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner names the fiscal device's provider, or the KKM name when there is no device
        // object.
        progress.setMessage(getString(2131952702, LibApp.getFiscalDevice() != null
                ? LibApp.getFiscalDevice().getProviderName()
                : DeviceMode.getKkmName()));
        progress.setCancelable(false);
        progress.show();
        return new SaleCallback(this, progress, doc, payments);
    }

    /** Downloads the ticket lines of a Webkassa check and prints them. */
    private void fetchTicketLines(String docId, boolean refresh) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(2131952754));
        progress.setCancelable(false);
        progress.show();

        // The Lines array from Data is saved with the refresh flag; Errors show the first error,
        // and any other answer an empty error.
        ApiClient.getTicketById("ActReturnBySale", docId,
                new VolleyApiClient.ApiCallback() {
                    public void handleResponse(JSONObject response) {
                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (response != null) {
                            JSONArray errors = response.optJSONArray("Errors");
                            if (errors != null && errors.length() > 0) {
                                JSONObject error = errors.optJSONObject(0);
                                if (error != null) {
                                    ApiResult result = new ApiResult(
                                            false,
                                            error.optInt("Code", -1),
                                            error.optString("Text", ""),
                                            "");
                                    showFiscalError(result);
                                }
                                return;
                            }

                            JSONObject data = response.optJSONObject("Data");
                            if (data != null) {
                                try {
                                    AppSettings.saveLines(
                                            data.getJSONArray("Lines"), refresh);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return;
                            }
                        }

                        ErrorReporter.showError("");
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ErrorReporter.report(error);
                        Logger2.logError(error);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse((JSONObject) response);
                    }
                });
    }

    // ── UDS ───────────────────────────────────────────────────────────────────

    final void printWithUds(Document doc, List payments, boolean printReceipt, boolean fiscalized) {
        // Both wrappers pass no cashTotals.
        submitWithUds(doc, payments, printReceipt, fiscalized, null);
    }

    final void printWithUdsPrompt(Document doc, List payments, boolean printReceipt, boolean fiscalized) {
        submitWithUdsPoints(doc, payments, printReceipt, fiscalized, null);
    }

    private void submitWithUds(final Document doc, final List payments,
                                boolean printReceipt, final boolean fiscalized,
                                final TreeMap cashTotals) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(2131952612,
                LibHelper.getIntegrationName()));
        progress.setCancelable(false);
        progress.show();

        // Sends the return's purchase JSON; handleUdsResponse gets the result.
        PosRequests.sendPurchase("ActReturnBySale", doc.toPurchaseJson(),
                result -> handleUdsResponse(progress, doc, payments,
                        printReceipt, fiscalized, cashTotals, result));
    }

    private void handleUdsResponse(ProgressDialog progress, Document doc,
                                    List payments, boolean printReceipt,
                                    boolean fiscalized, TreeMap cashTotals,
                                    PosRequests.PurchaseResult purchaseResult) {
        try {
            if (progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a data object an error is shown and the return is not saved.
        JSONObject data = purchaseResult.getData();
        if (data == null) {
            ErrorReporter.showError(LibApp.getAppResources().getString(2131953090));
            return;
        }

        String baseMsg = LibApp.getAppResources().getString(2131953078);
        // An errorCode field means failure: a dialog lists the top-level code and message, then
        // the code, message, field and value of each entry in errors.
        if (data.has("errorCode")) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(baseMsg);

                StringBuilder details = new StringBuilder();
                details.append(data.optString("errorCode", "ErrorCode is empty")).append("\n");
                details.append(data.optString("message", "Message is empty"));

                JSONArray errors = data.optJSONArray("errors");
                if (errors != null) {
                    details.append("\n\n").append("Errors is >>").append("\n");
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject error = errors.optJSONObject(i);
                        if (error != null) {
                            details.append("errorCode[" + i + "] >> ")
                                    .append(error.optString("errorCode", "is empty"))
                                    .append("\n");
                            details.append("message[" + i + "] >> ")
                                    .append(error.optString("message", "is empty"))
                                    .append("\n");
                            details.append("field[" + i + "] >> ")
                                    .append(error.optString("field", "is empty"))
                                    .append("\n");
                            details.append("value[" + i + "] >> ")
                                    .append(error.optString("value", "is empty"))
                                    .append("\n\n");
                        }
                    }
                } else {
                    details.append("\n").append("Errors[] is empty");
                }

                builder.setMessage(details.toString());
                builder.setCancelable(false);
                builder.setPositiveButton(2131952351, null);
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        Analytics.logEvent("papp_uds_success");
        // On success the operation id is put on the return before saving.
        JSONObject operation = data.optJSONObject("operation");
        if (operation != null) {
            doc.setOperationId(operation.optString("id"));
        }
        saveAndPrint(doc, payments, printReceipt, fiscalized, cashTotals);
    }

    /** Loads the UDS order of the sale, then sends the partial refund. */
    private void submitWithUdsPoints(Document doc, List payments,
                                      boolean printReceipt, boolean fiscalized,
                                      TreeMap cashTotals) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(2131952612,
                LibHelper.getIntegrationName()));
        progress.setCancelable(false);
        progress.show();

        // The sale's order is fetched by its order number first.
        PosRequests.fetchOrder("ActReturnBySale", document.getOrderNumber(),
                new PosRequests.PurchaseCallback() {
                    @Override
                    public void onResult(PosRequests.PurchaseResult purchaseResult) {
                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        JSONObject data = purchaseResult.getData();
                        Log.v("UDS RESPONSE", "UDS response " + data);

                        if (data == null) {
                            ErrorReporter.showError(
                                    LibApp.getAppResources().getString(2131953090));
                            return;
                        }

                        String baseMsg = LibApp.getAppResources().getString(2131953078);
                        if (data.has("errorCode")) {
                            try {
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(ActReturnBySale.this);
                                builder.setTitle(baseMsg);

                                StringBuilder details = new StringBuilder();
                                details.append(data.optString("errorCode", "ErrorCode is empty")).append("\n");
                                details.append(data.optString("message", "Message is empty"));

                                JSONArray errors = data.optJSONArray("errors");
                                if (errors != null) {
                                    details.append("\n\n").append("Errors is >>").append("\n");
                                    for (int i = 0; i < errors.length(); i++) {
                                        JSONObject error = errors.optJSONObject(i);
                                        if (error != null) {
                                            details.append("errorCode[" + i + "] >> ")
                                                    .append(error.optString("errorCode", "is empty"))
                                                    .append("\n");
                                            details.append("message[" + i + "] >> ")
                                                    .append(error.optString("message", "is empty"))
                                                    .append("\n");
                                            details.append("field[" + i + "] >> ")
                                                    .append(error.optString("field", "is empty"))
                                                    .append("\n");
                                            details.append("value[" + i + "] >> ")
                                                    .append(error.optString("value", "is empty"))
                                                    .append("\n\n");
                                        }
                                    }
                                } else {
                                    details.append("\n").append("Errors[] is empty");
                                }

                                builder.setMessage(details.toString());
                                builder.setCancelable(false);
                                builder.setPositiveButton(2131952351, null);
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // points and total from the order overwrite the sale's values, which
                            // sendUdsPartial then reads.
                            double points = data.optDouble("points", 0.0);
                            double cash = data.optDouble("cash", 0.0);
                            double total = data.optDouble("total", 0.0);
                            ActReturnBySale.this.document.setPoints(points);
                            ActReturnBySale.this.document.setTotal(total);
                            ActReturnBySale.this.sendUdsPartial(
                                    doc, payments, printReceipt, fiscalized, cashTotals);
                        }
                    }
                });
    }

    /** Sends the UDS refund for the share of the return not covered by points. */
    private void sendUdsPartial(Document doc, List payments, boolean printReceipt,
                                boolean fiscalized, TreeMap cashTotals) {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(2131952612, LibHelper.getIntegrationName()));
        progress.setCancelable(false);
        progress.show();
        JSONObject request = new JSONObject();
        try {
            // partialAmount is the return total less its share of the sale's points: sale total
            // 1000 with 100 points and a return of 200 gives 200 - 200/1000*100 = 180. A sale
            // total of 0 makes the value non-finite, put throws, and the request goes without it.
            request.put("partialAmount",
                    NumberUtils.round(doc.getTotal() - doc.getTotal() / document.getTotal()
                            * document.getPoints(), 2));
        } catch (Exception e) {
            e.printStackTrace();
        }
        PosRequests.sendOrder("ActReturnBySale", document.getOrderNumber(), request,
                new PosRequests.PurchaseCallback() {
                    @Override
                    public void onResult(PosRequests.PurchaseResult purchaseResult) {
                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        JSONObject data = purchaseResult.getData();
                        Log.v("UDS RESPONSE", "UDS response " + data);
                        if (data == null) {
                            ErrorReporter.showError(LibApp.getAppResources().getString(2131953090));
                            return;
                        }
                        String baseMsg = LibApp.getAppResources().getString(2131953078);
                        if (data.has("errorCode")) {
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ActReturnBySale.this);
                                builder.setTitle(baseMsg);

                                StringBuilder details = new StringBuilder();
                                details.append(data.optString("errorCode", "ErrorCode is empty")).append("\n");
                                details.append(data.optString("message", "Message is empty"));

                                JSONArray errors = data.optJSONArray("errors");
                                if (errors != null) {
                                    details.append("\n\n").append("Errors is >>").append("\n");
                                    for (int i = 0; i < errors.length(); i++) {
                                        JSONObject error = errors.optJSONObject(i);
                                        if (error != null) {
                                            details.append("errorCode[" + i + "] >> ")
                                                    .append(error.optString("errorCode", "is empty"))
                                                    .append("\n");
                                            details.append("message[" + i + "] >> ")
                                                    .append(error.optString("message", "is empty"))
                                                    .append("\n");
                                            details.append("field[" + i + "] >> ")
                                                    .append(error.optString("field", "is empty"))
                                                    .append("\n");
                                            details.append("value[" + i + "] >> ")
                                                    .append(error.optString("value", "is empty"))
                                                    .append("\n\n");
                                        }
                                    }
                                } else {
                                    details.append("\n").append("Errors[] is empty");
                                }

                                builder.setMessage(details.toString());
                                builder.setCancelable(false);
                                builder.setPositiveButton(2131952351, null);
                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Analytics.logEvent("papp_uds_success");
                            // An id in the answer becomes the operation id.
                            String operationId = data.optString("id", "");
                            if (!TextUtils.isEmpty(operationId)) {
                                doc.setOperationId(operationId);
                            }
                            ActReturnBySale.this.saveAndPrint(doc, payments, printReceipt, fiscalized, cashTotals);
                        }
                    }
                });
    }

    // ── Saving ────────────────────────────────────────────────────────────────

    final void finishWithSave(Document doc, List payments, boolean printReceipt, boolean fiscalized) {
        // The event is logged after saveAndPrint returns; by then saveAndPrint may already have
        // called finish.
        saveAndPrint(doc, payments, printReceipt, fiscalized, null);
        Log.d("ActReturnBySale", "saveDocMelleLor: ");
        Analytics.logEvent("PAPP_LogReturn_createDoc", "docNum", doc.getNumber(), "docId", doc.getId());
    }

    /** Saves the document locally, updates stock, prints the receipt if asked and sends it to the server. */
    private void saveAndPrint(Document doc, List payments, boolean printReceipt, boolean fiscalized,
                              TreeMap cashTotals) {
        Analytics.logEvent("doc_saved", "sum", doc.getTotal(), "change", doc.getChange(),
                "currency", LibHelper.getCurrency(), "doc_type", doc.getParams().getType(),
                "doc_number", doc.getNumber());
        // The return is cached before anything else, so it exists even if the send fails.
        CacheManager.addOrUpdateDocument(doc);
        // Stock in the cache is changed right after saving.
        updateStock(doc);
        String ownerId = doc.getTarget().getId();
        String storeId = doc.getSource().getId();
        // Documents referring to not yet synced objects are not sent now.
        if (!TextUtils.isEmpty(ownerId) && ownerId.contains("prefix_temp_id")
                || !TextUtils.isEmpty(storeId) && storeId.contains("prefix_temp_id")) {
            setResult(RESULT_OK, resultIntent);
            finish();
            return;
        }
        // Only paths that skipped the fiscal device print the local receipt.
        if (printReceipt) {
            printReturnReceipt(doc, cashTotals);
        }
        // saved is always true here.
        sendDocAndFinish(doc, payments, true, fiscalized);
    }

    private void sendDocAndFinish(Document doc, List payments, boolean saved, boolean fiscalized) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(2131952700));
        progress.setCancelable(false);
        progress.show();
        // The start time feeds the elapsed time in the metrics.
        long startTime = Clock.currentMillis();
        JSONObject payload = doc.buildPayload(payments);
        VolleyApiClient.createDocument("ActReturnBySale", doc, doc.getParams().getType(), payload,
                new VolleyApiClient.ApiCallback() {
            public void handleResponse(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String error = "";
                // On success the server id replaces the local one and the return is marked synced.
                if (response != null && response.optBoolean("status", false)) {
                    logCreateDocument(doc, saved, fiscalized, Clock.currentMillis() - startTime);
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        doc.setId(data.optString("_id", ""));
                        doc.setSynced(true);
                        CacheManager.addOrUpdateDocumentAsync(doc);
                    }
                    // If a package with this fixed name is installed it is launched with the
                    // return's JSON.
                    Intent launchIntent = getPackageManager()
                            .getLaunchIntentForPackage("com.mellelor.amigozz");
                    if (launchIntent != null) {
                        launchIntent.putExtra("json", doc.toJsonString());
                        startActivity(launchIntent);
                    }
                } else {
                    if (response != null) {
                        error = response.optString("error", "");
                    }
                    // Errors 508 and 409 are not shown; any other failure is.
                    if (!TextUtils.equals(error, "508") && !TextUtils.equals(error, "409")) {
                        ErrorReporter.showError(ErrorReporter.getDetails(response));
                    }
                }
                // The activity ends with RESULT_OK whatever the server said, because the return is
                // already saved locally.
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);
                // A network error is logged and also ends with RESULT_OK.
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onResponse(JSONObject response) {
                handleResponse((JSONObject) response);
            }
        });
    }

    private void logCreateDocument(Document doc, boolean saved, boolean fiscalized,
                                    long elapsedMs) {
        // A device name is reported only when a device mode is set, i.e. mode is not -1.
        String serial = DeviceMode.getMode() != -1
                ? DeviceMode.getKkmName()
                : null;

        // isMarked is true when any item's product needs marking.
        boolean isMarked = false;
        for (DocumentItem item : doc.getItems()) {
            if (item.getProduct().isMarkingRequired()) {
                isMarked = true;
                break;
            }
        }

        VolleyApiClient.sendMetrics("ActReturnBySale",
                LibHelper.buildEvent("createDocument",
                        doc.buildMetrics(saved, fiscalized, elapsedMs, false, serial, isMarked)),
                new VolleyApiClient.ApiCallback() {
                    public void handleResponse(JSONObject result) {
                        Logger2.logInfo(String.valueOf(result));
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.logError(error);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse((JSONObject) response);
                    }
                });
    }

    /** Applies the document's quantities to the cached product stock. */
    private void updateStock(Document doc) {
        // Stock is changed in the cached product map, and the whole map is saved at the end.
        Map productMap = CacheManager.getProductsMap();
        String storeId;
        int sign;
        // A sale takes from its source store and a return adds to its target store; other types
        // add to an empty store id.
        switch (doc.getParams().getType()) {
            case SALE:
                storeId = doc.getSource().getId();
                sign = -1;
                break;
            case RETURN_SALE:
                storeId = doc.getTarget().getId();
                sign = 1;
                break;
            default:
                Logger2.logWarning("default: " + doc.getParams().getType());
                storeId = "";
                sign = 1;
                break;
        }
        for (DocumentItem item : doc.getItems()) {
            Product product = (Product) productMap.get(item.getProduct().getId());
            if (product != null) {
                // Example: returning 2 units adds 2 to the store's stock and 2 to the total stock.
                double delta = sign * item.getQuantity();
                product.setStock(storeId, product.getStock(storeId) + delta);
                product.setTotalStock(product.getTotalStock() + delta);
                // A set passes the same change to its components; visited starts with the set's
                // own id, so a set that contains itself is not walked again.
                if (product.getTypeInfo().getKind() == ItemKind.SET) {
                    Set visited = new HashSet();
                    visited.add(product.getId());
                    updateSetComponentsStock(delta, storeId, product, visited);
                }
            }
        }
        CacheManager.saveProducts(new ArrayList(productMap.values()), true);
    }

    /** Applies a stock change to the components of a set, recursing into nested sets once each. */
    private void updateSetComponentsStock(double delta, String storeId, Product product, Set visited) {
        // Each component gets exactly delta, not scaled by any quantity on the link.
        if (product.getTypeInfo().getKind() == ItemKind.SET) {
            for (ItemLink link : product.getLinks().values()) {
                // Components missing from the cache are skipped.
                Product component = CacheManager.getProductById(link.getProductId());
                if (component == null) {
                    continue;
                }
                component.setStock(storeId, component.getStock(storeId) + delta);
                component.setTotalStock(component.getTotalStock() + delta);
                if (component.getTypeInfo().getKind() == ItemKind.SET) {
                    String componentId = component.getId();
                    // A nested set is entered at most once per update; a component reached through
                    // two paths has its own stock changed on each path.
                    if (!visited.contains(componentId)) {
                        visited.add(componentId);
                        updateSetComponentsStock(delta, storeId, component, visited);
                    }
                }
            }
        }
    }

    // ── Printing ──────────────────────────────────────────────────────────────

    public void printReturnReceipt(Document doc, TreeMap cashTotals) {
        String storeId;
        // Same store choice as in sendDocVendorA0.
        switch (doc.getParams().getType()) {
            case SALE:
                storeId = doc.getSource().getId();
                break;
            case RETURN_SALE:
                storeId = doc.getTarget().getId();
                break;
            default:
                Logger2.logWarning("default: " + doc.getParams().getType());
                storeId = "";
                break;
        }
        Store store = CacheManager.getStoreById(storeId);
        String storeTitle = store != null ? store.getName() : null;
        if (TextUtils.isEmpty(doc.getCustomerId())) {
            AppSettings.cancelPending();
        }
        // cashTotals may be null, as from finishWithSave, or an empty map from the device paths.
        AppSettings.sendDocumentRequest(doc, storeTitle, cashTotals, Boolean.TRUE);
    }

    public void printReceiptLines(Document doc, ArrayList lines, String url) {
        // Device-produced text is printed as plain lines together with the URL.
        if (TextUtils.isEmpty(doc.getCustomerId())) {
            AppSettings.cancelPending();
        }
        AppSettings.sendTextRequest(lines, url, Boolean.TRUE);
    }

    // ── Dialogs ───────────────────────────────────────────────────────────────

    @Override
    public void openDialog(int dialogId, Bundle args) {
        // The dialog id is written into the arguments so the dialog can report it back to
        // onDialogResult.
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("arg_dialog_id", dialogId);

        DialogFragment fragment;
        String tag;

        // Five ids are handled; the marking dialog gets barcodeCallback, which openProductEdit
        // sets just before.
        switch (dialogId) {
            case 2131362193:
                fragment = MessageDialog.newInstance(args);
                tag = String.valueOf(dialogId);
                break;
            case 2131362241: {
                MarkingDialog markingDialog = new MarkingDialog();
                markingDialog.setListener(barcodeCallback);
                markingDialog.setArguments(args);
                tag = String.valueOf(dialogId);
                fragment = markingDialog;
                break;
            }
            case 2131362243:
                fragment = OpenShiftDialog.newInstance(args);
                tag = String.valueOf(dialogId);
                break;
            case 2131362245:
                fragment = ExtraButtonDialog.newInstance2(args);
                tag = String.valueOf(dialogId);
                break;
            case 2131362255:
                fragment = ScaleInputDialog.newInstance(args);
                tag = String.valueOf(dialogId);
                break;
            default:
                Logger2.logError("default: " + dialogId);
                fragment = null;
                tag = null;
                break;
        }

        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            // A dialog whose tag is already shown is not opened twice; an exception from show is
            // only printed.
            if (fm.findFragmentByTag(tag) == null) {
                try {
                    fragment.show(fm, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDialogResult(int dialogId, int buttonId, Bundle args) {
        // Each branch acts on only one button id. The dialog ids map to the marking, open-shift
        // and quantity dialogs created in openDialog.
        if (dialogId != 2131362241) {
            if (dialogId != 2131362243) {
                if (dialogId != 2131362255) {
                    Logger2.logError("default: " + dialogId);
                } else if (buttonId == R.id.action_confirm) {
                    // The typed quantity is applied by UUID and clamped by setProductQuantity.
                    int position = args.getInt("arg_product_position", -1);
                    setProductQuantity(
                            args.getString("arg_product_uuid", ""),
                            position,
                            args.getDouble("arg_dialog_ext", 0.0));
                }
            } else if (buttonId == R.id.button_open_shift) {
                // Uses the same four-id check as recalculateAndSubmit; if the shift is still
                // closed the dialog opens again.
                boolean isShiftOpen = !TextUtils.isEmpty(LibHelper.getShiftId())
                        && !TextUtils.isEmpty(LibHelper.getRegisterId())
                        && !TextUtils.isEmpty(LibHelper.getAccountId())
                        && !TextUtils.isEmpty(LibHelper.getStoreId());
                if (isShiftOpen) {
                    recalculateAndSubmit();
                } else {
                    openDialog(2131362243, new Bundle());
                }
            }
        } else if (buttonId == 2131362207) {
            // Confirming the marking dialog checks the code against the product it was opened for.
            applyScannedProduct(args);
        }
    }

    @Override
    public void onDialogCancel(int dialogId, int buttonId, Bundle args) {
    }

    /**
     * A cancellable dialog with the title as given.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(2131952351, null);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * A non-cancellable dialog whose title is a resource string followed by the given title.
     */
    private void showErrorMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LibApp.getAppResources().getString(2131953090) + " " + title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(2131952351, null);
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Shows the fiscal device error unless the result is successful. */
    private void showFiscalError(ApiResult result) {
        Resources res = getResources();
        // Successful results show nothing.
        if (!result.getStatus()) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(res.getString(2131953196,
                        String.valueOf(result.getResultCode())));
                builder.setMessage(res.getString(2131953195,
                        result.getResultDesc() + "\n" + result.getParamDesc()));
                builder.setPositiveButton(2131952351, null);
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ── Activity Result ───────────────────────────────────────────────────────

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case handles its own request; the parse through sberSession after the switch runs
        // for every code.
        switch (requestCode) {
            case REQUEST_YAKASSA:
                if (resultCode == RESULT_OK && data != null) {
                    Log.d("AAA", "data >> " + data);
                    Log.d("AAA", "data.response >> " + data.getStringExtra("result_data"));
                    try {
                        // An unparsable result is ignored and the return stays unsaved.
                        JSONObject json = new JSONObject(data.getStringExtra("result_data"));
                        if (json.optString("status", "ERROR").equals("OK")) {
                            yakassaDoc.setSent(true);
                            yakassaDoc.setFiscalData(json.toString());
                            yakassaDoc.setResult(new ApiResult(new ApiResult(true, 0, "", "")));
                            // For a cashless result the sale's customer id and the QR URL go on
                            // the return.
                            if (json.optBoolean("cashless", false)) {
                                yakassaDoc.setCustomerId(document.getCustomerId());
                                yakassaDoc.setUrl(json.optString("qr", ""));
                            }
                            // Then the same integration or save branches as the device modes,
                            // using the lines kept in pendingPayments.
                            if (LibHelper.isIntegrationConfigured() && yakassaDoc.isUdsRequired()) {
                                printWithUds(yakassaDoc, pendingPayments, false, true);
                            } else if (!LibHelper.isIntegrationConfigured()
                                    || TextUtils.isEmpty(document.getOrderNumber())) {
                                finishWithSave(yakassaDoc, pendingPayments, false, true);
                            } else {
                                printWithUdsPrompt(yakassaDoc, pendingPayments, false, true);
                            }
                        } else {
                            LibHelper.showMessage(this,
                                    json.optString("errorDescription", getString(2131951877)),
                                    "YaKassa");
                        }
                    } catch (JSONException ignored) {
                    }
                }
                break;

            case REQUEST_POSPAY:
                if (data == null) {
                    break;
                }
                Log.d("AAA", "data >> " + data);
                Log.d("AAA", "data.response >> " + data.getStringExtra("response"));
                try {
                    JSONObject json = new JSONObject(data.getStringExtra("response"));
                    // errorCode is read as a boolean defaulting to true, so only an explicit false
                    // counts as success.
                    if (!json.optBoolean("errorCode", true)) {
                        Analytics.logEvent("papp_payment_pospayua_success");
                        // rrn, the key of the request, and the rrn from the answer are both marked
                        // before resubmitting.
                        returnedRrns.add(rrn);
                        JSONObject payload = json.optJSONObject("data");
                        if (payload != null) {
                            String extractedRrn = payload.optString("rrn");
                            returnedRrns.add(extractedRrn);
                        }
                        recalculateAndSubmit();
                    } else {
                        LibHelper.showToast(this,
                                json.optString("errorDescription", getString(2131951877)),
                                Toast.LENGTH_LONG);
                        Analytics.logEvent("papp_payment_pospayua_cancel");
                    }
                } catch (JSONException ignored) {
                }
                break;

            case REQUEST_MKASSA:
                handlePosActivityResult(data, resultCode);
                break;

            case REQUEST_LIFEPAY:
                Log.d("LIFEPAY", "resultCode >> " + resultCode);
                if (resultCode != RESULT_OK || data == null) {
                    break;
                }
                // Code 0 is success; a missing code reads as -1.
                int lifePayCode = data.getExtras().getInt("code", -1);
                Log.d("LIFEPAY", "code >> " + lifePayCode);

                if (lifePayCode == 0) {
                    returnedRrns.add(rrn);
                    try {
                        JSONObject finalPayload = new JSONObject();
                        // The metadata map sent with the request comes back and tells which method
                        // was used.
                        HashMap meta = (HashMap) data.getExtras().getSerializable("metadata");
                        String method = (String) meta.get("method");

                        try {
                            JSONObject dataPayload = new JSONObject();
                            if (method.equals("terminal")) {
                                // terminal answers carry data with an optional print_view text,
                                // which is printed; other methods carry transaction.
                                dataPayload = new JSONObject(data.getExtras().getString("data", ""));
                                String printView = dataPayload.optString("print_view", "");
                                if (!printView.isEmpty()) {
                                    ArrayList receiptLines = new ArrayList();
                                    receiptLines.add(printView);
                                    AppSettings.sendTextRequest(receiptLines, null, Boolean.TRUE);
                                }
                            } else {
                                dataPayload = new JSONObject(data.getExtras().getString("transaction", ""));
                            }
                            finalPayload.put("data", dataPayload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        finalPayload.put("method", meta.get("method"));
                        finalPayload.put("request_id", data.getExtras().getString("request_id"));
                        finalPayload.put("terminal_type", "lifepay_ru");
                        Log.v("LIFEPAY", "meta >> " + finalPayload);
                        Analytics.logEvent("PAPP_LifepayPayment", "operation", "refund");
                        // The request_id from the answer is marked as well, then the next payment
                        // is handled.
                        returnedRrns.add(data.getExtras().getString("request_id"));
                        recalculateAndSubmit();
                    } catch (Exception e) {
                        // Any failure while reading the answer, such as missing metadata, shows an
                        // error dialog and the sequence stops.
                        e.printStackTrace();
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("arg_dialog_title", getString(2131953078));
                        errorBundle.putString("arg_dialog_msg",
                                "LIFE POS Checkout, response error.\nCan't found data.");
                        openDialog(2131362193, errorBundle);
                    }
                } else {
                    // A non-zero code shows the code and the message.
                    String message = data.getExtras().getString("message", "");
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("arg_dialog_title", getString(2131953078));
                    errorBundle.putString("arg_dialog_msg",
                            "LIFE POS Checkout, code: " + lifePayCode + ",\n" + message);
                    openDialog(2131362193, errorBundle);
                }
                break;

            default:
                break;
        }

        // Pax results are checked for every request code.
        Log.d("AAA", "START CHECK");
        PaymentResponse paxResponse = sberSession.parseResponse(requestCode, resultCode, data);
        Log.d("AAA", "baseResponse = " + paxResponse);
        // A TransactionResponse with an RRN is success: the request key and the new RRN are marked
        // and the sequence continues. Without an RRN the payment counts as cancelled; other
        // responses show their message.
        if (paxResponse != null) {
            boolean isTransaction = paxResponse instanceof TransactionResponse;
            Log.d("AAA", "isTransResponse = " + isTransaction);
            if (isTransaction) {
                TransactionResponse transactionResponse = (TransactionResponse) paxResponse;
                if (!TextUtils.isEmpty(transactionResponse.getRrn())) {
                    returnedRrns.add(rrn);
                    Log.d("AAA", "Trans SUCCESS");
                    String extractedRrn = transactionResponse.getRrn();
                    returnedRrns.add(extractedRrn);
                    recalculateAndSubmit();
                } else {
                    LibHelper.showMessage(this, "Платёж отменён.");
                    Log.d("AAA", "Trans CANCEL");
                }
            } else {
                LibHelper.showToast(this, paxResponse.getMessage(), Toast.LENGTH_LONG);
                Log.d("AAA", "Trans is NOT");
                Log.d("!isTransResponse", paxResponse.getMessage());
            }
        }
    }

    /** Handles the mKassa result: stores its fiscal data on the pending document and saves it. */
    private void handlePosActivityResult(Intent data, int resultCode) {
        // RESULT_OK with data and extras is required; otherwise an unknown-error message is shown.
        if (data != null && resultCode == RESULT_OK && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            // isSuccess false shows the joined error list.
            if (!extras.getBoolean("isSuccess")) {
                showErrorMessage("", FiscalHelper.joinErrors(extras.getStringArrayList("errors")));
                return;
            }

            try {
                HashMap resultData = (HashMap) extras.getSerializable("data");
                if (mkassaDoc != null && resultData != null) {
                    // url and id from the data map become the return's URL and fiscal number.
                    mkassaDoc.setUrl((String) resultData.get("url"));
                    JSONObject responseJson = new JSONObject(resultData);
                    String fiscalNumber = String.valueOf(resultData.get("id"));
                    mkassaDoc.setFiscalNumber(fiscalNumber);
                    mkassaDoc.setSent(true);

                    // The extra JSON of every pending line is replaced with the device's answer.
                    for (Payment payment : (ArrayList<Payment>) pendingPayments) {
                        payment.setExtraJson(responseJson.toString());
                    }
                    mkassaDoc.setFiscalData(responseJson.toString());

                    // The document JSON is saved through AppSettings with the store id.
                    AppSettings.saveDocumentJson(new DocumentJsonBuilder().build(mkassaDoc),
                            mkassaDoc.getStoreId(), Boolean.TRUE);

                    // Only the integration purchase branch applies here; there is no order-number
                    // branch.
                    if (LibHelper.isIntegrationConfigured() && mkassaDoc.isUdsRequired()) {
                        printWithUds(mkassaDoc, pendingPayments, false, true);
                    } else {
                        finishWithSave(mkassaDoc, pendingPayments, false, true);
                    }
                } else {
                    showErrorMessage("", getString(2131953095));
                }
            } catch (Exception e) {
                // Any exception shows its message.
                showErrorMessage("", e.getLocalizedMessage());
            }
            return;
        }
        showErrorMessage("", getString(FiscalHelper.ErrorType.UNKNOWN.getCode().intValue()));
    }
}

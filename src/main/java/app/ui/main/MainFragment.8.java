package app.ui.main;

import types.DocumentType;
import app.model.Store;
import app.model.Client;
import app.model.Document;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import app.resources.CartView;
import app.resources.PaymentPanel;
import app.resources.ListPanel;

import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.sberbank.SberAIDLService;

import analytics.Analytics;
import J0.PaymentApi;
import K0.YandexPayApi;
import k0.Logger2;
import u0.ActiveRequest;
import w0.AppSettings;
import w0.Clock;
import w0.DeviceInfo;
import w0.ErrorReporter;
import w0.NumberUtils;
import w0.SessionState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale screen fragment. It also listens for shared-preference changes. It holds the state of the
 * sale being built: the selected buyer, the store it is sold from, the sale mode and the
 * card-terminal binding.
 */
public class MainFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private View clientPanel;
    private View bonusPanel;
    private View actionsPanel;
    private View progressView;
    private View connectedIndicator;

    private InputEventHandler clickHandler;
    private ListPanel actionMenu;
    private PaymentPanel paymentController;
    private CartView cart;

    private EditText inputField;
    private AutoCompleteTextView clientInput;
    private ItemAdapter clientAdapter;
    private ArrayList clients;
    private Client selectedClient;
    private DocumentType saleMode;

    private SberAIDLService sberService;
    /**
     * sberService is set only between the connect and disconnect callbacks of this binding.
     * Outside that window it is null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sberService = ((SberAIDLService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sberService = null;
        }
    };

    private Store currentClient;
    private String accountId;
    private BroadcastReceiver receiver;
    private Document cachedDocument;

    private Document document2;
    private String invoiceKey;


    /**
     * One object serves as listener for clicks, focus, editor actions, key events, handler
     * messages and the payment-panel, list and cart callbacks. It reaches the fragment only
     * through fragmentRef, and every entry point returns early once the fragment is gone.
     */
    static class InputEventHandler implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, PaymentPanel.PaymentListener, ListPanel.ListListener, CartView.ItemActionListener, View.OnKeyListener,
            Handler.Callback {
        private long lastActivityTime = 0;
        private long lastActionTime = 0;
        protected ActiveRequest activeRequest;
        /**
         * Weak so that pending callbacks and worker threads do not keep a destroyed fragment
         * alive.
         */
        private WeakReference fragmentRef;
        /**
         * These are boxed flags, set in the constructor so that the unboxing in tryStart and
         * retryAfterDelay never meets null.
         */
        Boolean busy;
        Boolean paymentDone;
        private ProgressDialog progressDialog;

        InputEventHandler() {
            this.paymentDone = Boolean.FALSE;
            this.busy = Boolean.FALSE;
        }


        /**
         * Input is re-enabled only when more than 30 clock units have passed since
         * lastActivityTime. While it is still 0, any clock reading above 30 passes.
         */
        private void refreshAndStart() {
            if (Clock.nowSeconds() - lastActivityTime > 30) {
                MainFragment main = (MainFragment) fragmentRef.get();
                if (main != null) {
                    main.setInputEnabled(true);
                }
            }
            // Runs on a new thread because retryAfterDelay sleeps for 5 seconds.
            new Thread(() -> retryAfterDelay()).start();
        }

        public void setActiveRequest(ActiveRequest activeRequest) {
            this.activeRequest = activeRequest;
        }

        public void tryStart() {
            if (busy) return;
            refreshAndStart();
        }

        /**
         * paymentDone acts as a gate. The first caller sets it, sleeps 5000 ms, then posts the
         * reset. Calls made while it is set return at once. An interrupt only cuts the wait short,
         * and the reset is still posted.
         */
        private void retryAfterDelay() {
            if (paymentDone) return;

            paymentDone = Boolean.TRUE;
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Posted to the main looper, so the reset runs on the UI thread rather than on this
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new ResetFlagRunnable(this));
        }


        public void onButtonAction(View v, int id) {
            SharedPreferences preferences = LibApp.getPreferences();
            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }

            switch (id) {

                case R.id.clientInput: {
                    // Posted to the view, so the dropdown opens after the current click has been
                    // handled.
                    v.post(() -> showClientDropdown(main));
                    break;
                }
                case R.id.checkoutButton: {
                    // On non-tablets, with the action menu open, the first press only closes the
                    // menu and checkout needs a second press.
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
                    // Swaps to the bonus panel and moves focus to the buyer field, so typing and
                    // scans go to the visible field.
                    main.clientPanel.setVisibility(View.GONE);
                    main.bonusPanel.setVisibility(View.VISIBLE);
                    main.inputField.clearFocus();
                    main.clientInput.requestFocus();

                    break;
                }
                case R.id.showclient: {
                    // Swaps back and returns focus to the search field.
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
                    main.inputField.setText((CharSequence) null);
                    break;
                }
                case R.id.limitButton: {
                    main.handleClientLimit();
                    break;
                }
                case R.id.scanButton: {
                    if (LibHelper.hasCamera()) {
                        // Request code 102. When permission is not yet granted, the scan is not
                        // started on this tap.
                        if (!DeviceInfo.requestPermissions(main.getActivity(), new String[]{Manifest.permission.CAMERA}, 102)) {
                            return;
                        }
                        // arg_barcode_field tells the scan result which field to fill: the buyer
                        // field if it has focus, otherwise the search field.
                        if (preferences != null) {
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
                            // This button always directs the scan result to the buyer field.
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
         * The buyer list opens only while no payment has been added and none is in progress.
         */
        private static void showDropdownIfReady(MainFragment main) {
            if (main.clientInput != null
                    && main.paymentController.getPaymentsCount() == 0
                    && !main.paymentController.isPaymentInProgress())
            {
                main.clientInput.showDropDown();
            }
        }

        /**
         * Clearing focus first makes requestFocus a real focus change, so the focus listeners fire
         * again even when the field already had focus.
         */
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

        public void checkMode() {
            // Only role 1 checks payment status.
            if (SessionState.getRole() == 1) {
                checkPaymentStatus();
            }
        }

        /**
         * Handles a terminal reply. The progress dialog is dismissed first, so it closes on every
         * outcome, including unparsable JSON.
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
                // A missing ERROR field defaults to "0" and counts as success.
                int error = NumberUtils.parseInt(response.optString("ERROR", "0"), 0);
                Log.v("FrgMain", "error >> " + error);
                if (error == 0) {
                    // A non-empty receipt text is saved as a one-entry list.
                    String cheque = response.optString("CHEQUE", "");
                    if (!cheque.isEmpty()) {
                        ArrayList cheques = new ArrayList<>();
                        cheques.add(cheque);
                        AppSettings.sendTextRequest(cheques, null, true);
                    }

                    String method = response.optString("OPERATION", "0");

                    try {
                        JSONObject meta = new JSONObject();
                        try {
                            meta.put("data", response);
                            // The RRN is stored under both transactionKey and rrn.
                            meta.put("transactionKey", response.optString("RRN", ""));
                            meta.put("rrn", response.optString("RRN", ""));
                            meta.put("method", method);
                            meta.put("request_id", response.optString("REQUEST_ID", ""));
                            meta.put("terminal_type", "sberbank_ru");
                        } catch (JSONException jE) {
                            jE.printStackTrace();
                        }
                        Log.v("SBER", "meta >> " + meta);

                        // OPERATION "1" completes the payment and "3" or "8" reset it. Any other
                        // code leaves the payment panel untouched.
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

                        // No dialog is shown when the fragment is no longer attached to a context.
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

                    // Only codes 99 (no link to the terminal) and 2000 (cancelled by the user) get
                    // their own text. The title always carries the numeric code.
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
         * invoice id when the reply arrives. Any "approved" payment ends polling, and every other
         * reply restarts the timer.
         */
        private void checkPaymentStatus2() {
            MainFragment main = (MainFragment) this.fragmentRef.get();
            if (main == null) {
                return;
            }
            Context context = main.getContext();

            Document document = main.getCurrentDocument();
            String invoiceId = document.getInvoiceId();
            String deviceId = document.getUuid();

            if (TextUtils.isEmpty(invoiceId) || TextUtils.isEmpty(deviceId)) return;

            PaymentApi.getStatus(invoiceId, deviceId, new PaymentApi.StatusCallback() {
                @Override
                public void onResult(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    if (data == null) {
                        return;
                    }
                    String status = data.optString("status", "");
                    if ("canceled".equals(status)) {
                        if (!TextUtils.isEmpty(document.getInvoiceId())) {
                            // A null bitmap clears the shown QR image.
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
                                return;
                            }
                        }
                    }
                    main.restartTimer();
                }

                @Override
                public void onError(String message, String code) {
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

            // The selected buyer is kept only when its id equals the configured app client id.
            // Otherwise the first matching list entry replaces it: with an empty configured id,
            // the first default client; with a set id, the client with that id. If nothing
            // matches, selectedClient stays as it was.
            String appClientId = LibHelper.getAppClientId("");
            if (!(main.selectedClient != null && !TextUtils.isEmpty(main.selectedClient.getId()) && main.selectedClient.getId().equals(appClientId))) {
                attrs.put("setClientID", "" + appClientId);

                for (Client client : (ArrayList<Client>) main.clients) {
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
            // Checks run in a fixed order: buyer present, buyer id, store present, store id. The
            // first failure shows its toast and stops payment. The two buyer checks also move
            // focus to the buyer field.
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
            if (main.currentClient == null) {
                try {
                    LibHelper.showToast(main.getActivity(), 2131951881, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            if (TextUtils.isEmpty(main.currentClient.getId())) {
                try {
                    LibHelper.showToast(main.getActivity(), 2131951880, Toast.LENGTH_LONG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            ArrayList<String> comments = new ArrayList<>();
            // The pin becomes the only note, and only when it is non-empty. An empty pin leaves an
            // empty note list.
            if (!TextUtils.isEmpty(pin)) {
                comments.add(pin);
            }

            Client client = new Client(main.selectedClient);
            client.setNotes(comments);

            Document document = main.buildSaleDocument(main.currentClient, client, cash, change, payments, clientName);


            if (document != null) {
                // Uses an exact double comparison. Any difference between the panel total and the
                // document total is stored as rounding, e.g. a document total of 99.97 paid as
                // 100.00 stores 0.03.
                if (main.getCurrentDocument().getTotal() != total) {
                    document.setRoundingAmount(NumberUtils.roundAmount(total - main.getCurrentDocument().getTotal()));
                }

                String autoIssueCheck = DeviceMode.getKktSerial();
                Analytics.logEvent("papp_document_start_payment", "KKT", autoIssueCheck, "uuid", document.getUuid(), "number", document.getNumber());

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
            // A non-cancelable, indeterminate dialog. handleResponse is what dismisses it.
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

            // Same dialog pattern as the card refund. It is stored in progressDialog, so a later
            // reply can close it.
            progressDialog = ProgressDialog.show(main.getContext(), "Connecting...",
                    "YandexPay Terminal", true, false);

            YandexPayApi.startPayment(amount, tipAmount, yandexCallback);
        }


        @Override
        public void onYandexCancel() {
            YandexPayApi.cancel(yandexCallback);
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
            intent.setData(Uri.fromParts("amount", NumberUtils.formatDecimal(sum, 2), null));

            // Check if there is an activity to handle the payment intent
            if (intent.resolveActivity(LibApp.getContext().getPackageManager()) != null) {
                // Request code 13 identifies this result when it comes back.
                mainFragment.startActivityForResult(intent, 13);
            } else {
                // No payment app installed: log it and tell the user
                Analytics.logEvent("papp_payment_qrcode_no_app", "sum", NumberUtils.formatAmount(sum));
                LibHelper.showToast(mainFragment.getContext(), 2131953102, Toast.LENGTH_LONG);
            }
        }

        /**
         * Starts a QR payment. The previous image is cleared and loading is shown before the
         * request.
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
            // The document is captured before the request, so the invoice id lands on that same
            // object even if the current document changes meanwhile.
            Document document = main.getCurrentDocument();

            PaymentApi.createPayment(main.getCurrentDocument(), new PaymentApi.StatusCallback() {
                @Override
                public void onResult(JSONObject response) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        String invoiceId = data.optString("invoice_id", "");
                        // A reply without data or with an empty invoice_id falls through to the
                        // error dialog below.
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
                                        // Volley delivers the image through onResponse, which
                                        // forwards it to onBitmap.
                                        onBitmap((Bitmap) response);
                                    }
                                });
                            }
                            // The timer is restarted once an invoice id exists, whether or not an
                            // image URL came back.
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
    }
}

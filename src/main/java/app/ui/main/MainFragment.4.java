package app.ui.main;

import analytics.Analytics;
import app.atol.AtolUtils;
import w0.AppState;
import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import core.StringUtils;
import types.DocumentType;
import fiscal.client.FiscalClient;
import kkt.KktApiClient;
import k0.Logger2;
import app.model.Client;
import app.model.Document;
import app.model.OrderItem;
import app.model.Shift;
import app.model.Store;
import payments.PaymentSyncClient;
import plugin.Plugin;
import prices.PriceClient;
import printer.PrinterState;
import reports.ReportClient;
import taxes.TaxClient;
import tracking.AnalyticsClient;
import app.resources.CartView;
import app.resources.ListPanel;
import app.resources.PaymentPanel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.mellelor.pos.ActMain;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the sale screen and opens a shift. Depending on the device mode it first runs one sync
 * step, then registers the device and opens the shift on the server. It also listens for shared
 * preference changes.
 */
public class MainFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public Plugin plugin;
    private String savedText;
    private DocumentType docType;
    private Document document;
    private ArrayList clients;
    private ClientListAdapter clientAdapter;
    private Client client;
    private View actionsPanel;
    private View connectedIndicator;
    private View cartPanel;
    private View progressView;
    private PaymentPanel paymentPanel;
    private ListPanel listPanel;
    private CartView cart;
    private SaleEventListener eventListener;
    private BroadcastReceiver receiver;
    private Store currentClient;
    private String invoiceKey;
    private String lastText;

    /**
     * Does nothing once the fragment is detached. The context read here is the one passed on to
     * the printer state callback.
     */
    private void handleDocumentError(OrderItem item) {
        Context context = getContext();
        if (context != null) {
            PrinterState.checkState(getContext(), state -> handleDocumentResult(item, context, state));
        }
    }

    /**
     * Hides the action panel, indicator and cart and shows progress for the whole request. Every
     * later path restores at least the cart and hides the progress.
     */
    private void registerDevice(OrderItem item) {
        String registerId = item.getId();
        View view = this.progressView;
        if (view != null) {
            // 0 is View.VISIBLE and 8 is View.GONE.
            view.setVisibility(0);
        }
        View view2 = this.actionsPanel;
        if (view2 != null) {
            view2.setVisibility(8);
        }
        View view3 = this.connectedIndicator;
        if (view3 != null) {
            view3.setVisibility(8);
        }
        View view4 = this.cartPanel;
        if (view4 != null) {
            view4.setVisibility(8);
        }

        // Starts from the locally known coordinates. JSONObject.put rejects NaN or infinite
        // doubles. If latitude throws, longitude is also skipped and "location" stays empty.
        JSONObject location = new JSONObject();
        try {
            location.put("lat", LibHelper.getLatitude());
            location.put("lng", LibHelper.getLongitude());
        } catch (JSONException e_2) {
            e_2.printStackTrace();
        }

        // "ip" and "location" here are first guesses. The lookup callback may overwrite both.
        JSONObject device = new JSONObject();
        try {
            device.put("os", "Android");
            device.put("os_ver", Build.VERSION.RELEASE);
            device.put("type", "mobile");
            device.put("ip", LibHelper.getLocalIpAddress());
            device.put("location", location);
        } catch (JSONException e_3) {
            e_3.printStackTrace();
        }

        // "open" is taken when the body is built, not when the server answers.
        JSONObject body = new JSONObject();
        try {
            body.put("_register", registerId);
            body.put("open", Clock.now());
            body.put("device", device);
        } catch (JSONException e_4) {
            e_4.printStackTrace();
        }

        // Refine the device's IP and location first; the shift is opened whether or not that lookup succeeds
        VolleyApiClient.getIpLocation("FrgMain", new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                onSuccess((JSONObject) response);
            }

            // The lookup reply gives the IP under "query" and the coordinates under "lat"/"lon". A
            // missing key falls back to the local value. A last known device fix wins for each
            // coordinate on its own. A coordinate of exactly 0.0 counts as "no value", so a fix of
            // (0.0, 30.5) keeps the looked-up latitude and uses 30.5 for longitude.
            public void onSuccess(JSONObject json) {
                if (json != null) {
                    String ip = json.optString("query", LibHelper.getLocalIpAddress());
                    double lat = json.optDouble("lat", LibHelper.getLatitude());
                    double lng = json.optDouble("lon", LibHelper.getLongitude());
                    Location lastLocation = LibHelper.getLastLocation();
                    if (lastLocation != null) {
                        if (lastLocation.getLatitude() != 0.0) {
                            lat = lastLocation.getLatitude();
                        }
                        if (lastLocation.getLongitude() != 0.0) {
                            lng = lastLocation.getLongitude();
                        }
                    }
                    // These objects are the same ones already placed in body, so writing to them
                    // changes the request body directly.
                    try {
                        location.put("lat", lat);
                        location.put("lng", lng);
                        device.put("ip", ip);
                        device.put("location", location);
                    } catch (JSONException e_2) {
                        e_2.printStackTrace();
                    }
                }
                // Runs even when the lookup reply is null. In that case the shift opens with the
                // values set when the body was built.
                try {
                    body.put("device", device);
                } catch (JSONException e_2) {
                    e_2.printStackTrace();
                }
                VolleyApiClient.openShift("FrgMain", body, new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        onSuccess((JSONObject) response);
                    }

                    // Progress is hidden and the cart is shown before the status check, so the
                    // screen is never left on the spinner. A missing or false "status" shows the
                    // server's "error" text, or an empty message when the response is null.
                    public void onSuccess(JSONObject response) {
                        if (progressView != null) {
                            progressView.setVisibility(8);
                        }
                        if (cartPanel != null) {
                            cartPanel.setVisibility(View.VISIBLE);
                        }
                        if (response == null || !response.optBoolean("status", false)) {
                            ErrorReporter.showError(response != null ? response.optString("error", "") : "");
                            return;
                        }
                        JSONObject data = response.optJSONObject("data");
                        // When the data cannot be parsed into a shift, nothing else happens. No
                        // cache write, no panel switch and no dialog.
                        Shift shift = Shift.fromJson(data);
                        if (shift != null) {
                            // The "spot" value tells apart the two paths that open a shift. This
                            // one follows a successful lookup; the other follows a failed lookup.
                            Analytics.logEvent("papp_shift_open", "number", shift.getNumber(), "spot", "fragment#1");
                            LibHelper.saveShift(shift);
                            ArrayList list = new ArrayList();
                            list.add(shift);
                            // The cache receives a list that holds only the newly opened shift.
                            CacheManager.saveShifts(list);
                            loadTaxSettings();
                            loadCurrentClient();
                            AnalyticsClient.getInstance().trackShift(LibHelper.getName(), null);

                            // With fiscal setup, the action panel and connection indicator replace
                            // the cart. Without it, the cart stays and the other two stay hidden.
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
                            if (activity instanceof ActMain) {
                                ((ActMain) activity).updateActionBarTitle();
                            }
                            applyDocumentId(currentClient.getId());
                            showItems(CacheManager.getAccounts());

                            Bundle args = new Bundle();
                            args.putString("arg_dialog_title",
                                    LibApp.getAppResources().getString(R.string.dialog_msg_shift_opened, shift.getNumber()));
                            args.putString("arg_store", currentClient.getName());
                            args.putString("arg_register", CacheManager.getRegisterName(invoiceKey));
                            // Opening cash defaults to 0.0 when the shift carries no starting
                            // amount.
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
                // Reached when the IP/location lookup fails. The failure is only logged. The shift
                // is still opened with the body as first built, which holds the local IP and the
                // LibHelper coordinates. This callback repeats the one used after a successful
                // lookup, so any change to shift handling must be made in both.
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
                            AnalyticsClient.getInstance().trackShift(LibHelper.getName(), null);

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
                            if (activity instanceof ActMain) {
                                ((ActMain) activity).updateActionBarTitle();
                            }
                            applyDocumentId(currentClient.getId());
                            showItems(CacheManager.getAccounts());

                            Bundle args = new Bundle();
                            args.putString("arg_dialog_title",
                                    LibApp.getAppResources().getString(R.string.dialog_msg_shift_opened, shift.getNumber()));
                            args.putString("arg_store", currentClient.getName());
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
     * or 10) register at once. Mode 12 calls onRegisterSelected before registering. Modes 11 and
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
                LibApp.getBus().post(createLoadingCallback(item));
                return;
            case 12:
                onRegisterSelected(item);
                registerDevice(item);
                return;
            case 13:
                loadClientWithProgress(item);
                return;
        }
    }

    /**
     * Syncs stores behind a spinner the user cannot cancel. An error shows a dialog and stops, so
     * no shift is opened. Once detached, getContext() is null and building the alert throws. The
     * catch keeps the callback from crashing, and the error is only printed.
     */
    private void runStoreSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_clients));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ReportClient.fetchStores(new ReportClient.ReportCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.s(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.i(string);
                    builder.p(R.string.action_ok, null);
                    builder.v();
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
                // Registration runs even if dismissing the spinner threw.
                registerDevice(item);
            }
        });
    }

    /**
     * Opens the shift on the cash register first, under the current user name. It follows the same
     * spinner, error and registration rules as runStoreSync. Its error code is an int.
     */
    private void loadCashSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(0);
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
                } catch (Exception e_2) {
                    e_2.printStackTrace();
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
                    builder.s(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.i(string);
                    builder.p(R.string.action_ok, null);
                    builder.v();
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
            }
        });
    }

    /**
     * Sets the action bar color only for SALE and RETURN_SALE. Other document types keep whatever
     * color is already set. The host activity must be an AppCompatActivity, or the cast throws.
     */
    private void applyActionBarColor() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                switch (docType) {
                    case SALE:
                        supportActionBar.r(new ColorDrawable(ContextCompat.getColor(activity, R.color.ab_sale_color)));
                        break;
                    case RETURN_SALE:
                        supportActionBar.r(new ColorDrawable(ContextCompat.getColor(activity, R.color.ab_return_color)));
                        break;
                }
            }
        }
    }

    /**
     * Same flow as runStoreSync, with the product sync step.
     */
    private void runProductSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_accounts));
        progressDialog.setCancelable(false);
        progressDialog.show();
        KktApiClient.syncProducts(new KktApiClient.KktApiCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.s(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.i(string);
                    builder.p(R.string.action_ok, null);
                    builder.v();
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Builds the title from the document type label and the stored store name. The store name
     * falls back to default_store_name when the preference is absent. With the SALE label and
     * store "Main", a tablet shows the cart_empty text, then ": ", the label and " (Main)". A
     * phone shows the label, then " (Main)". An empty part is left out along with its separator.
     * Nothing is set when preferences are unavailable.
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
                switch (docType) {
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
                    supportActionBar.y(resources.getString(R.string.cart_empty) + string2 + string);
                } else {
                    if (!TextUtils.isEmpty(string2)) {
                        string2 = string2 + " ";
                    }
                    if (!TextUtils.isEmpty(string)) {
                        string = "(" + string + ")";
                    }
                    supportActionBar.y(string2 + string);
                }
            }
        }
    }

    /**
     * Same flow as runStoreSync, with the user sync step. It shows the msg_sync_cash message.
     */
    private void runUserSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_cash));
        progressDialog.setCancelable(false);
        progressDialog.show();
        FiscalClient.syncUsers(new FiscalClient.ReceiptCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.s(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.i(string);
                    builder.p(R.string.action_ok, null);
                    builder.v();
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
            }

            @Override
            public void onSuccess() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Checks the "clients" limit against the current client count, so clients must not be null.
     * Each failure kind gets its own title and message in the error dialog. Only SUCCESS goes on
     * to the add-client confirmation, and any other result does nothing.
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
     * Same flow as runStoreSync, with the tax sync step.
     */
    private void runTaxSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_tax));
        progressDialog.setCancelable(false);
        progressDialog.show();
        TaxClient.syncTaxes(new TaxClient.TaxCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.s(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.i(string);
                    builder.p(R.string.action_ok, null);
                    builder.v();
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Fits the payment panel to the screen. On tablets, other than when isShtrihDevice() holds,
     * the width is halved with integer division, so 1281 becomes 640. The height always comes from
     * the panel itself, and the display height is never used.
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
            point.y = paymentPanel.getAvailableHeight();
            paymentPanel.applySize(point);
        }
    }

    /**
     * Same flow as runStoreSync, with the price sync step.
     */
    private void runPriceSync(OrderItem item) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_price));
        progressDialog.setCancelable(false);
        progressDialog.show();
        PriceClient.syncPrices(new PriceClient.PriceCallback() {
            @Override
            public void onError(String code, String msg) {
                String string;
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.s(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.i(string);
                    builder.p(R.string.action_ok, null);
                    builder.v();
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
                registerDevice(item);
            }
        });
    }

    /**
     * Same flow as runStoreSync, with the payment sync step. It shows the msg_sync_cash message
     * and receives an int error code.
     */
    private void runPaymentSync(OrderItem item) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(0);
        progressDialog.setMessage(LibApp.getAppResources().getString(R.string.msg_sync_cash));
        progressDialog.setCancelable(false);
        progressDialog.show();
        PaymentSyncClient.syncPayments(new PaymentSyncClient.PaymentSyncCallback() {
            @Override
            public void onSuccess() {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e_2) {
                    e_2.printStackTrace();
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
                    builder.s(R.string.dialog_error);
                    if (TextUtils.isEmpty(msg)) {
                        string = LibApp.getAppResources().getString(R.string.msg_error_occurred);
                    } else {
                        string = msg;
                    }
                    builder.i(string);
                    builder.p(R.string.action_ok, null);
                    builder.v();
                } catch (Exception e_2) {
                    e_2.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the first group name, in the TreeSet's ascending order, that is not among the
     * allowed names, passed through StringUtils.format. Returns "" when every name is allowed or
     * there are none. collectGroupNames must return a TreeSet, or the cast throws.
     */
    private String findUnusedName() {
        Set allNames = DeviceMode.getAllowedNames();
        for (String name : (TreeSet<String>) collectGroupNames()) {
            if (!allNames.contains(name)) {
                return StringUtils.format(name);
            }
        }
        return "";
    }
}

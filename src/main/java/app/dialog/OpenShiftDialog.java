/*
 * Opens a cash-register shift from a dialog. A register is chosen from the arguments, saved state
 * or a picker. A printer-state check runs when PrinterState.isEnabled(). Then the step chosen by
 * DeviceMode.getMode() talks to the configured device or service before sendOpenShiftRequest posts
 * the shift to the server. On a true "status" the returned Shift is stored, analytics events are
 * logged and R.id.button_open_shift is reported to the host with display values in the arguments.
 * When shift, register and store ids are already all set, onCreate and onConfirm skip the whole
 * flow and report that action at once.
 */
package app.dialog;

import mkassa.FiscalHelper;

import app.model.OrderItem;
import app.model.Shift;

import printer.PrinterResult;
import printer.PrinterState;

import fiscal.client.FiscalClient;
import fiscal.newcas.ShiftCallback;

import app.atol.AtolUtils;

import cashbox.CashboxClient;
import vchasno.VchasnoApi;
import k0.Logger2;
import aman.ReportClient;
import ofd.Ofd24Api;
import posaz.PosAzClient;
import analytics.Analytics;
import checkbox.KktApiClient;

import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import w0.NumberUtils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.R;
import com.mellelor.pos.lib.VolleyApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The confirm button is a view inside the layout, not an AlertDialog positive button. Pressing it
 * therefore does not close the dialog, so the progress bar stays visible while requests run.
 */
public class OpenShiftDialog extends DialogFragmentBase implements View.OnClickListener {
    /**
     * Restored from "arg_register" in onCreate, replaced by the picker and written back in
     * onSaveInstanceState. A non-null register whose id is empty counts as unusable in onConfirm
     * and onResume.
     */
    private OrderItem register;
    /**
     * Both views stay null until onCreateDialog binds them, which is why every visibility change
     * below checks for null first.
     */
    private Button confirmButton;
    private ProgressBar progressBar;

    /**
     * Building the callback shows the progress bar and hides the confirm button while the fiscal
     * device works. On success it goes on to the server request.
     */
    private ShiftCallback makeRequestCallback(final OrderItem orderItem) {
        showLoading();
        return new ShiftCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(Object msg) {
                hideProgress();
                // Only the error path brings the confirm button back so the open can be retried;
                // on success sendOpenShiftRequest keeps it hidden while the server call runs.
                if (confirmButton != null)
                    confirmButton.setVisibility(View.VISIBLE);
                // Callers must pass either a String message or an Integer string-resource id,
                // which is resolved through the application context.
                if (msg instanceof String) {
                    showError((String) msg);
                } else {
                    showError(LibApp.getInstance().getString((int)msg));
                }
            }
        };
    }

    /**
     * Hides only the bar; bringing the confirm button back is left to each caller.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the shift id, register id and store id in LibHelper are all non-empty. In
     * that case the open action is reported without any device or server call.
     */
    private boolean hasStoreSettings() {
        return !TextUtils.isEmpty(LibHelper.getShiftId()) &&
                !TextUtils.isEmpty(LibHelper.getRegisterId()) &&
                !TextUtils.isEmpty(LibHelper.getStoreId());
    }

    /**
     * Renders each cash account as a list_item_pos row: the caption is the item's name and the
     * description is the store name looked up by the item's store id. Recycled row views are
     * reused, and a null item shows the error string in both fields.
     */
    private class RegisterAdapter extends ArrayAdapter<OrderItem> {
        private LayoutInflater inflater;

        RegisterAdapter(Context context, List<OrderItem> items) {
            super(context, R.layout.list_item_pos, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override @NonNull
        public View getView(int position, View v, @NonNull ViewGroup parent) {
            View rowView = v;
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.list_item_pos, parent, false);
            }
            OrderItem item = getItem(position);
            TextView caption = rowView.findViewById(R.id.caption);
            TextView description = rowView.findViewById(R.id.description);
            if (item != null) {
                caption.setText(item.getName());
                description.setText(CacheManager.getStoreNameById(item.getStoreId()));
            } else {
                caption.setText(R.string.error);
                description.setText(R.string.error);
            }
            return rowView;
        }
    }

    public static OpenShiftDialog newInstance(Bundle args) {
        OpenShiftDialog dialog = new OpenShiftDialog();
        if (args != null) {
            dialog.setArguments(args);
        }
        return dialog;
    }

    /**
     * Single-choice list of LibHelper.getUserCashAccounts() with nothing preselected (-1). A tap
     * only stores the item in register and closes the picker; opening still waits for the confirm
     * button. Cancel leaves register unchanged, so onResume shows the picker again while register
     * has no id.
     */
    private void showRegisterPicker() {
        final List<OrderItem> list = LibHelper.getUserCashAccounts();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_dlg_pick_store);
        builder.setSingleChoiceItems(new RegisterAdapter(getContext(), list), -1, (dialog, which) -> {
            OpenShiftDialog.this.register = list.get(which);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * Checks run in this order: the complete-settings shortcut, then the register checks, then
     * open(). A register with an empty id ends the dialog with R.id.button_cancel after a warning.
     * The warning is warn_sync_required when the cache has a sync timestamp and
     * warn_setup_required otherwise.
     */
    private void onConfirm() {
        if (hasStoreSettings()) {
            sendDialogAction(R.id.button_open_shift, getArguments());
            dismiss();
            return;
        }

        // Without a register the picker is shown again instead of opening.
        if (register == null) {
            showRegisterPicker();
        } else {
            if (TextUtils.isEmpty(register.getId())) {
                if (CacheManager.hasSyncTimestamp()) {
                    ErrorReporter.showError(LibApp.getContext().getString(R.string.warn_sync_required));
                } else {
                    ErrorReporter.showError(LibApp.getContext().getString(R.string.warn_setup_required));
                }
                sendDialogAction(R.id.button_cancel, getArguments());
                dismiss();
            } else {
                open(register);
            }
        }
    }

    /**
     * The server request is started first, and FiscalHelper.start follows immediately rather than
     * from the request's callback. requireActivity() throws if the fragment is no longer attached.
     */
    private void openShiftMkassa(final OrderItem orderItem) {
        android.util.Log.d("DlgOpenShift", "openShiftMkassaUz: ");
        sendOpenShiftRequest(orderItem);
        FiscalHelper.start(requireActivity());
    }

    /**
     * Builds the body {_register, open: Clock.now(), device: {os, os_ver, type, ip, location:
     * {lat, lng}}} from local values. It asks getIpLocation before posting openShift: a successful
     * lookup refines ip and location, and a failed one posts the local values. A failed JSON put
     * is only printed, so that key is left out and the request still goes ahead.
     */
    private void sendOpenShiftRequest(final OrderItem orderItem) {
        final String registerId = orderItem.getId();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (confirmButton != null) {
            confirmButton.setVisibility(View.GONE);
        }

        // The three objects are final because the callbacks below change them and post them after
        // the lookup answers.
        final JSONObject locationJson = new JSONObject();
        try {
            locationJson.put("lat", LibHelper.getLatitude());
            locationJson.put("lng", LibHelper.getLongitude());
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }

        final JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("os", "Android");
            deviceJson.put("os_ver", Build.VERSION.RELEASE);
            deviceJson.put("type", "mobile");
            deviceJson.put("ip", LibHelper.getLocalIpAddress());
            deviceJson.put("location", locationJson);
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }

        final JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("_register", registerId);
            requestBody.put("open", Clock.now());
            requestBody.put("device", deviceJson);
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }

        // A failed lookup does not stop the open; it only skips the refinement of IP and
        // coordinates.
        VolleyApiClient.getIpLocation("DlgOpenShift", new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject data) {
                // Goes to this callback's own handleResponse below, which refines the body and
                // then posts openShift.
                handleResponse((JSONObject) data);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);
                // Fallback path: the body still holds the local IP and coordinates. Its handlers
                // match the success path's handlers except that the analytics spot is "dialog#2".
                VolleyApiClient.openShift("DlgOpenShift", requestBody, new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject data) {
                        handleResponse((JSONObject) data);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only restores the controls. Unlike a non-true status, it
                        // does not pass a message to ErrorReporter.showError.
                        ErrorReporter.report(error);
                        Logger2.logError(error);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (confirmButton != null) {
                            confirmButton.setVisibility(View.VISIBLE);
                        }
                    }

                    public void handleResponse(JSONObject response) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (confirmButton != null) {
                            confirmButton.setVisibility(View.VISIBLE);
                        }

                        // Success needs "status" to read as true; a missing key, a false value or
                        // a null response all fall to the error branch.
                        if (response != null && response.optBoolean("status", false)) {
                            Bundle args = OpenShiftDialog.this.getArguments();
                            if (args == null) {
                                args = new Bundle();
                            }
                            // When "data" does not yield a Shift, the action is still sent, but
                            // the arguments lack the title, store, user and starting-money
                            // entries.
                            Shift shift = Shift.fromJson(response.optJSONObject("data"));
                            if (shift != null) {
                                Analytics.logEvent("papp_shift_open",
                                        "number", shift.getNumber(),
                                        "spot", "dialog#2"  );
                                LibHelper.saveShift(shift);
                                // update cache
                                List<Shift> shifts = new ArrayList<>();
                                shifts.add(shift);
                                CacheManager.saveShifts(shifts);
                                Analytics.logEvent("shift_opened",
                                        "shift_name",
                                        LibApp.getContext().getString(R.string.new_shift, shift.getNumber()));
                                tracking.AnalyticsClient.getInstance().setUserId(LibHelper.getName(), null);
                                // Starting cash defaults to 0 when the shift has no cash balance.
                                // For example, a null balance stores NumberUtils.formatPrice(0.0)
                                // as "arg_money_start".
                                double amount = 0;
                                if (shift.getCashBalance() != null) {
                                    amount = shift.getCashBalance().doubleValue();
                                }
                                args.putString("arg_dialog_title",
                                        LibApp.getContext().getString(R.string.new_shift, shift.getNumber()));
                                args.putString("arg_store", shift.getStoreName());
                                args.putString("arg_user", LibHelper.getName());
                                args.putString("arg_money_start", NumberUtils.formatPrice(amount));
                            }
                            // The host receives its own arguments plus the values put above, so
                            // keys supplied by the caller pass through unchanged.
                            sendDialogAction(R.id.button_open_shift, args);
                            dismiss();
                        } else {
                            // The message is the response's "error" string, or "" when that key is
                            // absent or the response is null. Nothing is shown once the fragment
                            // has lost its context.
                            Context ctx = getContext();
                            if (ctx != null) {
                                String m = response != null ?
                                        response.optString("error", "") : "";
                                ErrorReporter.showError(m);
                            }
                        }
                    }
                });
            }

            // Takes "query" as the IP and "lat"/"lon" as coordinates, each falling back to the
            // local value. A last known device location wins per axis when that coordinate is
            // non-zero. For example, a fix of (0, 30.5) with a lookup of (50.4, 30.6) sends lat
            // 50.4 and lng 30.5. A null response keeps the local values, and device is put back
            // into the body either way.
            public void handleResponse(JSONObject response) {
                if (response != null) {
                    String ip = response.optString("query", LibHelper.getLocalIpAddress());
                    double lat = response.optDouble("lat", LibHelper.getLatitude());
                    double lng = response.optDouble("lon", LibHelper.getLongitude());
                    Location location = LibHelper.getLastLocation();
                    if (location != null) {
                        lat = location.getLatitude() != 0 ?
                                location.getLatitude() : lat;
                        lng = location.getLongitude() != 0 ?
                                location.getLongitude() : lng;
                    }
                    try {
                        locationJson.put("lat", lat);
                        locationJson.put("lng", lng);
                        deviceJson.put("ip", ip);
                        deviceJson.put("location", locationJson);
                    } catch (JSONException ignore) {
                        ignore.printStackTrace();
                    }
                }
                try {
                    requestBody.put("device", deviceJson);
                } catch (JSONException ignore) {
                    ignore.printStackTrace();
                }

                // Posts the refined body. These handlers mirror the fallback path's handlers but
                // log the spot "dialog#1", so a change to one set must be made in the other as
                // well.
                VolleyApiClient.openShift("DlgOpenShift", requestBody, new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject data) {
                        handleResponse((JSONObject) data);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorReporter.report(error);
                        Logger2.logError(error);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (confirmButton != null) {
                            confirmButton.setVisibility(View.VISIBLE);
                        }
                    }

                    public void handleResponse(JSONObject response) {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (confirmButton != null) {
                            confirmButton.setVisibility(View.VISIBLE);
                        }

                        if (response != null && response.optBoolean("status", false)) {
                            Bundle args = OpenShiftDialog.this.getArguments();
                            if (args == null) {
                                args = new Bundle();
                            }
                            Shift shift = Shift.fromJson(response.optJSONObject("data"));
                            if (shift != null) {
                                Analytics.logEvent("papp_shift_open",
                                        "number", shift.getNumber(),
                                        "spot", "dialog#1"  );
                                LibHelper.saveShift(shift);
                                // update cache
                                List<Shift> shifts = new ArrayList<>();
                                shifts.add(shift);
                                CacheManager.saveShifts(shifts);
                                Analytics.logEvent("shift_opened",
                                        "shift_name",
                                        LibApp.getContext().getString(R.string.new_shift, shift.getNumber()));
                                tracking.AnalyticsClient.getInstance().setUserId(LibHelper.getName(), null);
                                double amount = 0;
                                if (shift.getCashBalance() != null) {
                                    amount = shift.getCashBalance().doubleValue();
                                }
                                args.putString("arg_dialog_title",
                                        LibApp.getContext().getString(R.string.new_shift, shift.getNumber()));
                                args.putString("arg_store", shift.getStoreName());
                                args.putString("arg_user", LibHelper.getName());
                                args.putString("arg_money_start", NumberUtils.formatPrice(amount));
                            }
                            sendDialogAction(R.id.button_open_shift, args);
                            dismiss();
                        } else {
                            Context ctx = getContext();
                            if (ctx != null) {
                                String m = response != null ?
                                        response.optString("error", "") : "";
                                ErrorReporter.showError(m);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Nothing happens when the fragment has no context. Otherwise the printer check calls back
     * into handleResult, which decides whether dispatchByMode runs.
     */
    private void checkAndStart(final OrderItem orderItem) {
        final Context context = getContext();
        if (context != null) {
            PrinterState.checkState(getContext(), result -> handleResult(orderItem, context, result));
        }
    }

    /**
     * Only a successful check proceeds to the mode step. Code "990" shows the result's message as
     * a short toast, and every other code goes to PrinterState.showError. In both cases nothing is
     * opened, and the confirm button keeps its current state.
     */
    private void handleResult(OrderItem orderItem, Context context, PrinterResult result) {
        if (result.isSuccess()) {
            dispatchByMode(orderItem);
        }
        else {
            switch (result.getCode()) {
                case "990":
                    LibHelper.showToast(context, result.getMessage(), Toast.LENGTH_SHORT);
                    break;
                default:
                    PrinterState.showError(context, result);
                    break;
            }
        }
    }

    /**
     * Modes 0, 1, 3, 4, 6, 8, 9 and 13 each run a service call behind a spinner and post the shift
     * only when that call succeeds. Mode 7 and every unlisted mode post it straight away. Modes 11
     * and 12 use the fiscal device callback and FiscalHelper respectively.
     */
    private void dispatchByMode(OrderItem orderItem) {
        switch (DeviceMode.getMode()) {
            case 0:
                connectToCloud(orderItem);
                break;
            case 1:
                syncDevice(orderItem);
                break;
            case 3:
                verifyLicense(orderItem);
                break;
            case 4:
                syncWithServer(orderItem);
                break;
            case 6:
                uploadShift(orderItem);
                break;
            case 7:
                sendOpenShiftRequest(orderItem);
                break;
            case 8:
                pollStatus(orderItem);
                break;
            case 9:
                refreshData(orderItem);
                break;
            case 11:
                // the shift request is sent from the callback once the device is ready
                LibApp.getFiscalDevice().openShift(makeRequestCallback(orderItem));
                break;
            case 12:
                openShiftMkassa(orderItem);
                break;
            case 13:
                chooseFlow(orderItem);
                break;
            default:
                sendOpenShiftRequest(orderItem);
                break;
        }
    }

    /**
     * Requests a report from ReportClient behind a non-cancelable spinner; only onSuccess
     * continues to sendOpenShiftRequest. Dismissal sits in try/catch, so an exception from the
     * dialog is printed instead of thrown. In onError such an exception also skips showError,
     * because the call sits in the same try.
     */
    private void syncWithServer(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_connecting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ReportClient.requestReport(new ReportClient.ReportCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(String code, String message) {
                try {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showError(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the shift on the device through AtolUtils with the cashier name from LibHelper. The
     * server request follows only after the device reports success; otherwise errorDetails is
     * shown and errorCode is not used.
     */
    private void connectToCloud(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_device_connect));
        progressDialog.setCancelable(false);
        progressDialog.show();

        String cashierName = LibHelper.getName();
        AtolUtils.openShiftAsync(getContext(), cashierName, new AtolUtils.OperationCallback() {
            @Override
            public void onSuccess() {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(int errorCode, String errorDetails) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); showError(errorDetails); } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Same spinner-then-post sequence around KktApiClient.openShift. The returned JSON is ignored,
     * and only the fact of success matters.
     */
    private void uploadShift(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_printer_upload));
        progressDialog.setCancelable(false);
        progressDialog.show();

        KktApiClient.openShift(new KktApiClient.KktApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(String code, String message) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); showError(message); } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Here the step that must succeed first is FiscalClient.printReportOne; on failure its message
     * is shown and no server request is made.
     */
    private void verifyLicense(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_device_connect));
        progressDialog.setCancelable(false);
        progressDialog.show();

        FiscalClient.printReportOne(new FiscalClient.ReceiptCallback() {
            @Override
            public void onSuccess() {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(String code, String message) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); showError(message); } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Wraps Ofd24Api.openShift with the msg_device_check spinner text; success posts the shift and
     * failure shows the message.
     */
    private void pollStatus(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_device_check));
        progressDialog.setCancelable(false);
        progressDialog.show();

        Ofd24Api.openShift(new Ofd24Api.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(String code, String message) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); showError(message); } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Wraps PosAzClient.openShift with the msg_printer_sync spinner text; success posts the shift
     * and failure shows the message.
     */
    private void refreshData(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_printer_sync));
        progressDialog.setCancelable(false);
        progressDialog.show();

        PosAzClient.openShift(new PosAzClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(String code, String message) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); showError(message); } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Wraps CashboxClient.openShift. On failure only errorDetails is shown; the int errorCode is
     * not used.
     */
    private void syncDevice(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_device_connect));
        progressDialog.setCancelable(false);
        progressDialog.show();

        CashboxClient.openShift(new CashboxClient.Callback() {
            @Override
            public void onSuccess() {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(int errorCode, String errorDetails) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); showError(errorDetails); } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * Wraps VchasnoApi.openShift. Unlike the other wrappers, showError runs outside the try, so
     * the message appears even if dismissing the spinner throws.
     */
    private void chooseFlow(final OrderItem orderItem) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getContext().getString(R.string.msg_device_connect));
        progressDialog.setCancelable(false);
        progressDialog.show();

        VchasnoApi.openShift(new VchasnoApi.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                sendOpenShiftRequest(orderItem);
            }

            @Override
            public void onError(String code, String message) {
                try { if (progressDialog.isShowing()) progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                showError(message);
            }
        });
    }

    /**
     * The printer check comes first only when PrinterState.isEnabled(); otherwise the mode step
     * starts directly.
     */
    private void startOpen(OrderItem orderItem) {
        if (PrinterState.isEnabled()) {
            checkAndStart(orderItem);
        } else {
            dispatchByMode(orderItem);
        }
    }

    /**
     * A null or empty message is replaced by msg_http_error, so callers can pass on whatever text
     * a service returned.
     */
    private void showError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_dlg_error);
        builder.setMessage(TextUtils.isEmpty(msg) ?
                LibApp.getContext().getString(R.string.msg_http_error) :
                msg);
        builder.setPositiveButton(R.string.btn_ok, null);
        builder.show();
    }

    /**
     * While it is hidden, the confirm button cannot start a second open alongside a running one.
     */
    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (confirmButton != null) {
            confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point that starts the same flow as confirm for the given item, without the shortcut
     * and register checks that onConfirm applies.
     */
    public void open(OrderItem orderItem) {
        startOpen(orderItem);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to id 0 and is ignored; only the confirm button is handled.
        int btn = (v != null ? v.getId() : 0);
        if (btn == R.id.button_confirm) {
            onConfirm();
        }
    }

    /**
     * Saved state takes precedence over the arguments as the source of "arg_register", so a
     * register picked before recreation is kept. When settings are already complete, the open
     * action is reported and the dialog dismissed right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            register = (OrderItem) savedInstanceState.getSerializable("arg_register");
        }
        if (hasStoreSettings()) {
            sendDialogAction(R.id.button_open_shift, getArguments());
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The confirm button starts visible and the bar starts hidden; the loading helpers swap
        // the two later.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_shift_open, null, false);
        confirmButton = view.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);
        confirmButton.setVisibility(View.VISIBLE);
        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.title_dlg_shift_open);
        builder.setView(view);
        // Cancel has no listener, so AlertDialog just closes and no action is sent to the host.
        builder.setNegativeButton(R.string.btn_cancel, null);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The picker opens on every resume while no register with an id is set, including the first
     * showing when the arguments carried none.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (register == null || TextUtils.isEmpty(register.getId())) {
            showRegisterPicker();
        }
    }

    /**
     * Stores register under the key onCreate reads, so the choice survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("arg_register", register);
        super.onSaveInstanceState(outState);
    }
}

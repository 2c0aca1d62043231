/*
 * Shows the cached details of one shift in a dialog and drives closing that shift. The close
 * button opens a confirmation that loads the register's cash amount, and confirming routes the
 * close through a Sber check-total, a printer check or the DeviceMode integer. Most routes first
 * run their own fiscal operation behind a non-cancelable spinner and then call closeShift or
 * sendCloseShiftRequest, which resolves IP location and posts the close to the server. A
 * successful server close clears the local shift data, can re-fetch the closed shift, reports
 * R.id.shift_dialog_result with the original arguments and dismisses the dialog. The shiftId field
 * comes from saved state or arguments in onCreate, and sberService is filled by a binding made in
 * onStart and released in onStop.
 */
package app.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.mellelor.pos.sberbank.SberAIDLService;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.OrderItem;
import app.model.Shift;
import app.atol.AtolUtils;
import app.ui.main.ShiftFragment;
import fiscal.client.FiscalClient;
import ofd.OfdApi;
import ofd.Ofd24Api;
import posaz.PosAzClient;
import cashbox.CashboxClient;
import vchasno.VchasnoApi;
import checkbox.KktApiClient;
import aman.ReportClient;
import mkassa.FiscalHelper;
import tracking.AnalyticsClient;
import sber.CashRegisterInfo;
import sber.ServiceCallback;
import printer.PrinterResult;
import printer.PrinterState;
import k0.Logger2;
import analytics.Analytics;
import w0.AppSettings;
import w0.CacheManager;
import w0.Clock;
import w0.ErrorReporter;
import w0.NumberUtils;

/**
 * Listens to the two buttons wired in onCreateDialog. Every close path shares three fields:
 * shiftId, the bound sberService, and progressDialog for the Sber path only.
 */
public class CurrentShiftDialog extends DialogFragmentBase implements View.OnClickListener {

    private static final String LOG_TAG = "DlgCurrentShift";
    /**
     * Read in onCreate from the "arg_shift_id" key, defaulting to "" when the key is absent, and
     * stays null when neither saved state nor arguments exist. onSaveInstanceState writes it back
     * only when it is non-empty.
     */
    String shiftId;

    /**
     * Assigned only by serviceConnection. connectAndCheckTotal calls it without a null check, so
     * the Sber route relies on the binding started in onStart having connected.
     */
    private SberAIDLService sberService;
    /**
     * Used only by the callbacks of connectAndCheckTotal, which update its message or dismiss it.
     * Every other route keeps its spinner in a local variable.
     */
    private ProgressDialog progressDialog;

    /**
     * Bound in onStart and unbound in onStop. Unbinding does not call onServiceDisconnected, so
     * sberService keeps its last value after onStop.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds for the in-process SberAIDLService that onStart binds, whose binder
            // is its LocalBinder.
            SberAIDLService.LocalBinder mLocalBinder = (SberAIDLService.LocalBinder) binder;
            sberService = mLocalBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sberService = null;
        }
    };


    /**
     * Always asks for a refresh of the closed shift. Every route except the image-check one ends
     * here; that route calls sendCloseShiftRequest directly so it can turn the refresh off.
     */
    private void closeShift(String shiftId) {
        sendCloseShiftRequest(shiftId, true);
    }

    /**
     * Builds the body {close: timestamp, device: {os, os_ver, type, ip, location: {lat, lng}}}
     * from LibHelper values. It then asks for IP location, patches ip and location, and only after
     * that posts the close. Without a context it returns before any spinner or request, because
     * ProgressDialog needs one.
     */
    private void sendCloseShiftRequest(final String shiftId, final boolean refresh) {
        if (getContext() == null) {
            return;
        }

        // This spinner cannot be cancelled. Only the close request's response or error callbacks
        // dismiss it, so it stays up for the location lookup and the close request together.
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(LibApp.getAppResources().getString(R.string.msg_wait_server));
        dialog.setCancelable(false);
        dialog.show();

        JSONObject location = new JSONObject();

        // JSONObject.put with a double throws JSONException for NaN or infinite values. The
        // exception is only printed, so the key is left out and building goes on.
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

        // location and device are nested into this object by reference. The later puts in the
        // location callback therefore change the request in place.
        final JSONObject request = new JSONObject();

        try {
            request.put("close", Clock.getTimestamp());
            request.put("device", device);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The tag string equals LOG_TAG, so these location requests are not among those cancelled
        // under LOG_TAG + "Money".
        VolleyApiClient.getIpLocation("DlgCurrentShift", new VolleyApiClient.ApiCallback() {
            // When response is null the request keeps the LibHelper coordinates and local IP set
            // earlier. Otherwise the coordinates are taken per axis by precedence: a non-zero last
            // device location, then the lookup's "lat"/"lon", then LibHelper's values. Example:
            // lookup lat 55.7, lon 37.5 with last location (0.0, 37.6) gives lat 55.7 and lng
            // 37.6.
            public void onLocationReceived(JSONObject response) {
                if (response != null) {
                    String ip = LibHelper.getLocalIpAddress();
                    // A null local IP becomes "", so the fallback handed to optString is never
                    // null.
                    if (ip == null) {
                        ip = "";
                    }

                    // The lookup's "query" field replaces the local IP only when that key exists.
                    ip = response.optString("query", ip);

                    double latitude = response.optDouble("lat", LibHelper.getLatitude());
                    double longitude = response.optDouble("lon", LibHelper.getLongitude());

                    Location lastLocation = LibHelper.getLastLocation();
                    if (lastLocation != null) {
                        // A coordinate of exactly 0.0 counts as absent, so that axis keeps the
                        // lookup or LibHelper value.
                        if (lastLocation.getLatitude() != 0.0d) {
                            latitude = lastLocation.getLatitude();
                        }

                        if (lastLocation.getLongitude() != 0.0d) {
                            longitude = lastLocation.getLongitude();
                        }
                    }

                    try {
                        location.put("lat", latitude);
                        location.put("lng", longitude);

                        device.put("ip", ip);
                        device.put("location", location);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when response was null. It re-puts the same device object that request
                // already holds.
                try {
                    request.put("device", device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Passes the method's shiftId argument, which can differ from the field used by
                // the location-failure branch below.
                VolleyApiClient.closeShift(LOG_TAG, shiftId, request, new VolleyApiClient.ApiCallback() {
                    // Dismisses the spinner first, inside a try, so a dialog whose window is
                    // already gone cannot stop the result handling that follows.
                    public void onCloseResponse(JSONObject response) {
                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        // Success needs "status" to be true. When the call fails, the server's
                        // "error" text is shown, or "" when there is no response. The dialog stays
                        // open, so the user can press close again.
                        if (response != null && response.optBoolean("status", false)) {
                            // Both analytics events read LibHelper.getShiftNumber() before
                            // clearShift runs on the next lines.
                            Analytics.logEvent("shift_closed", "shift_name", LibApp.getAppResources().getString(R.string.msg_shift_number_format, LibHelper.getShiftNumber()));
                            Analytics.logEvent("papp_shift_close", "number", LibHelper.getShiftNumber());

                            LibHelper.clearShift();
                            // Replaces the cached shift list with an empty one. After this,
                            // CacheManager has no cached shifts.
                            CacheManager.saveShifts(new ArrayList<>());

                            // refresh is false only when the image-check route has already sent a
                            // report image. Otherwise the closed shift is fetched and stored by
                            // refreshShiftData.
                            if (refresh) {
                                refreshShiftData(shiftId);
                            }

                            AnalyticsClient.getInstance().trackShiftClosed(LibHelper.getName(), null);

                            // Sends the same result id and arguments as the cancel button, so the
                            // host gets the same signal whether or not the shift was closed.
                            sendDialogAction(R.id.shift_dialog_result, getArguments());
                            dismiss();
                        } else {
                            ErrorReporter.showError(response != null ? response.optString("error", "") : "");
                        }
                    }

                    // Reports and logs the error and drops the spinner. No message is shown and
                    // the dialog stays open.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ErrorReporter.report(volleyError);
                        Logger2.logError(volleyError);

                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        // The generic response entry point forwards here, so onCloseResponse is
                        // the single place that handles a successful HTTP reply.
                        onCloseResponse((JSONObject) response);
                    }
                });
            }

            // A failed lookup does not block closing. The request goes out with the coordinates
            // and local IP that were set before the lookup.
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.logError(error);

                // Without location data the request goes out with the dialog's stored shift id
                VolleyApiClient.closeShift(LOG_TAG, CurrentShiftDialog.this.shiftId, request, new VolleyApiClient.ApiCallback() {
                    // Handles the response exactly as the lookup-success branch does: status true
                    // clears local data and dismisses the dialog, anything else shows the server
                    // error.
                    public void onCloseResponse(JSONObject response) {
                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        if (response != null && response.optBoolean("status", false)) {
                            Analytics.logEvent("shift_closed", "shift_name", LibApp.getAppResources().getString(R.string.msg_shift_number_format, LibHelper.getShiftNumber()));
                            Analytics.logEvent("papp_shift_close", "number", LibHelper.getShiftNumber());

                            LibHelper.clearShift();
                            CacheManager.saveShifts(new ArrayList<>());

                            if (refresh) {
                                refreshShiftData(shiftId);
                            }

                            AnalyticsClient.getInstance().trackShiftClosed(LibHelper.getName(), null);

                            sendDialogAction(R.id.shift_dialog_result, getArguments());
                            dismiss();
                        } else {
                            ErrorReporter.showError(response != null ? response.optString("error", "") : "");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ErrorReporter.report(volleyError);
                        Logger2.logError(volleyError);

                        try {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        onCloseResponse((JSONObject) response);
                    }
                });
            }

            @Override
            public void onResponse(JSONObject response) {
                // Forwards the lookup reply; a null body is handled inside onLocationReceived.
                onLocationReceived((JSONObject) response);
            }
        });
    }

    /**
     * Mode 4 route. It prints a Z report through ReportClient and closes the shift on the server
     * only after the report callback succeeds. An error shows an alert titled with the error code,
     * and the shift stays open.
     */
    private void closeWithReport(final String str) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_close_shift_paybox));
        progress.setCancelable(false);
        progress.show();

        // The spinner shown above is dismissed in both callbacks, so every outcome of the report
        // releases the UI.
        ReportClient.printZReport(new ReportClient.ReportCallback() {
            @Override
            public void onError(String code, String desc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error) + " " + code);
                    // An empty description falls back to the generic msg_error_request text.
                    builder.setMessage(TextUtils.isEmpty(desc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : desc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The report is read from body.result.report. When any level is missing nothing is
                // saved, yet the shift is still closed. Example: {"body":{"result":{}}} saves
                // nothing and still calls closeShift.
                JSONObject body = data.optJSONObject("body");
                JSONObject result = null;

                if (body != null) {
                    result = body.optJSONObject("result");
                }

                JSONObject report = null;

                if (result != null) {
                    report = result.optJSONObject("report");
                }

                if (report != null) {
                    // Stores the report along with the register name, fiscal number and cashier
                    // name read from ReportClient at the moment of success.
                    AppSettings.saveReport(report, true, ReportClient.getRegisterName(), ReportClient.getFiscalNumber(), ReportClient.getCashierName());
                }

                closeShift(str);
            }
        });
    }

    /**
     * Mode 0 route. It prints the operator report through AtolUtils for the current cashier name
     * and closes the shift only on success. The error alert shows the description, but not
     * errorCode.
     */
    private void closeWithSyncCheck(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_gather_report_data));
        progress.setCancelable(false);
        progress.show();

        // getContext() is passed to AtolUtils here without a null check, unlike
        // sendCloseShiftRequest.
        AtolUtils.printReportForOperator(getContext(), LibHelper.getName(), new AtolUtils.OperationCallback() {
            @Override
            public void onSuccess() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                closeShift(shiftId);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(R.string.msg_error);
                    // An empty errorDesc falls back to msg_error_request.
                    builder.setMessage(TextUtils.isEmpty(errorDesc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : errorDesc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Mode 6 route. KktApiClient.closeShift must succeed at transport level and also return
     * "status" true before the server close runs.
     */
    private void closeWithSbpCheck(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_close_sbppayments_shift));
        progress.setCancelable(false);
        progress.show();

        KktApiClient.closeShift(new KktApiClient.KktApiCallback() {
            @Override
            public void onError(String code, String desc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error) + " " + code);
                    builder.setMessage(TextUtils.isEmpty(desc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : desc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null body or a false or missing "status" is a failure. The message comes from
                // "result_desc", or the generic text when that is empty. Example:
                // {"status":false,"result_desc":""} shows msg_error_request.
                if (data == null || !data.optBoolean("status", false)) {
                    String resultDesc = "";

                    if (data != null) {
                        resultDesc = data.optString("result_desc", "");
                    }

                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error));
                        builder.setMessage(TextUtils.isEmpty(resultDesc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : resultDesc);
                        builder.setPositiveButton(R.string.dialog_close, null);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The shift stays open after a failed check, as on the report and MicroUA paths.
                    return;
                }

                closeShift(shiftId);
            }
        });
    }

    /**
     * Mode 7 route, through OfdApi. The shift is closed only when the reply carries "status" true.
     */
    private void closeWithTerminalOne(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_close_shift_ofdexchange));
        progress.setCancelable(false);
        progress.show();

        OfdApi.closeShift(new OfdApi.Callback() {
            @Override
            public void onError(String code, String desc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error) + " " + code);
                    builder.setMessage(TextUtils.isEmpty(desc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : desc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The failure text is read from result_data.message. A missing result_data or
                // message gives "", which shows the generic request error.
                if (data == null || !data.optBoolean("status", false)) {
                    String message = "";

                    if (data != null) {
                        JSONObject resultData = data.optJSONObject("result_data");

                        if (resultData != null) {
                            message = resultData.optString("message", "");
                        }
                    }

                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error));
                        builder.setMessage(TextUtils.isEmpty(message) ? LibApp.getAppResources().getString(R.string.msg_error_request) : message);
                        builder.setPositiveButton(R.string.dialog_close, null);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The shift stays open after a failed check, as on the report and MicroUA paths.
                    return;
                }

                closeShift(shiftId);
            }
        });
    }

    /**
     * Mode 8 route, through Ofd24Api. The rules match mode 7: a true "status" closes the shift,
     * and any other reply shows result_data.message or the generic text.
     */
    private void closeWithTerminalTwo(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_close_shift_ofdexchange));
        progress.setCancelable(false);
        progress.show();

        Ofd24Api.closeShift(new Ofd24Api.Callback() {
            @Override
            public void onError(String code, String desc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error) + " " + code);
                    builder.setMessage(TextUtils.isEmpty(desc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : desc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (data == null || !data.optBoolean("status", false)) {
                    String message = "";

                    if (data != null) {
                        JSONObject resultData = data.optJSONObject("result_data");

                        if (resultData != null) {
                            message = resultData.optString("message", "");
                        }
                    }

                    try {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                        builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error));
                        builder.setMessage(TextUtils.isEmpty(message) ? LibApp.getAppResources().getString(R.string.msg_error_request) : message);
                        builder.setPositiveButton(R.string.dialog_close, null);
                        builder.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The shift stays open after a failed check, as on the report and MicroUA paths.
                    return;
                }

                closeShift(shiftId);
            }
        });
    }

    /**
     * Mode 3 route. It prints a zero report through FiscalClient and closes the server shift only
     * in onSuccess, which carries no data to check.
     */
    private void closeWithMicroUa(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_gather_report_data));
        progress.setCancelable(false);
        progress.show();

        FiscalClient.printReportZero(new FiscalClient.ReceiptCallback() {
            @Override
            public void onError(String code, String desc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error) + " " + code);
                    builder.setMessage(TextUtils.isEmpty(desc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : desc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Placed outside the try, so the analytics event with code and description is
                // logged even if building the alert throws.
                Analytics.logEvent("papp_shift_close", "MicroUA error", "code>>" + code + "; Desc>>" + desc);
            }

            @Override
            public void onSuccess() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                closeShift(shiftId);
            }
        });
    }

    /**
     * Mode 9 route, through PosAzClient. Any onSuccess closes the shift, whatever data holds.
     */
    private void closeWithGateway(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_close_shift_smartan));
        progress.setCancelable(false);
        progress.show();

        PosAzClient.closeShift(new PosAzClient.Callback() {
            @Override
            public void onError(String code, String desc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error) + " " + code);
                    builder.setMessage(TextUtils.isEmpty(desc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : desc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                closeShift(shiftId);
            }
        });
    }

    /**
     * Mode 1 route, through CashboxClient. Success closes the shift. Errors show only the
     * description, with the generic text when it is empty.
     */
    private void closeWithNetworkPayment(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_gather_report_data));
        progress.setCancelable(false);
        progress.show();

        CashboxClient.closeShift(new CashboxClient.Callback() {
            @Override
            public void onSuccess() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                closeShift(shiftId);
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(R.string.msg_error);
                    builder.setMessage(TextUtils.isEmpty(errorDesc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : errorDesc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Mode 13 route, through VchasnoApi. onSuccess reads data without a null check and always goes
     * on to the server close, with refresh set by whether an image was sent.
     */
    private void closeWithImageCheck(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_gather_report_data));
        progress.setCancelable(false);
        progress.show();

        VchasnoApi.closeShift(new VchasnoApi.Callback() {
            @Override
            public void onError(String code, String desc) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error) + " " + code);
                    builder.setMessage(TextUtils.isEmpty(desc) ? LibApp.getAppResources().getString(R.string.msg_error_request) : desc);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // When "pf_image" contains a comma, the second comma-separated segment is sent
                // through AppSettings.sendImageRequest and the post-close refresh is skipped.
                // Example: "x,y,z" sends "y" and passes refresh false. With no comma nothing is
                // sent and refresh stays true.
                String pfImage = data.optString("pf_image", "");
                boolean refresh = true;

                if (!TextUtils.isEmpty(pfImage) && pfImage.contains(",")) {
                    AppSettings.sendImageRequest(pfImage.split(",")[1], true);
                    refresh = false;
                }

                sendCloseShiftRequest(shiftId, refresh);
            }
        });
    }

    /**
     * Mode 5 route. It asks ApiClient.closeWebkassaShift first and decides from the reply's
     * "Errors" array whether the server shift may be closed.
     */
    private void closeWithServerErrors(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_retreive_data));
        progress.setCancelable(false);
        progress.show();

        ApiClient.closeWebkassaShift(LOG_TAG, true, new VolleyApiClient.ApiCallback() {

            public void onCurrentShift(JSONObject response) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The context is read once; if the fragment is detached, the alerts below are
                // skipped without any message.
                Context ctx = getContext();

                if (response != null) {
                    JSONArray errors = response.optJSONArray("Errors");

                    // Only a non-empty "Errors" array blocks the close, and only its first entry
                    // is shown. Example: {"Errors":[{"Code":11,"Text":"t"}]} gives the title
                    // "<msg_error_code>: 11" with message "t". A first entry that is not an object
                    // gives code -1 and empty text.
                    if (errors != null && errors.length() > 0) {
                        JSONObject error = errors.optJSONObject(0);
                        String errorText = "";
                        int errorCode = -1;

                        if (error != null) {
                            errorCode = error.optInt("Code", -1);
                            errorText = error.optString("Text", "");
                        }

                        try {
                            if (progress.isShowing()) {
                                progress.dismiss();
                            }

                            if (ctx != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setTitle(LibApp.getAppResources().getString(R.string.msg_error_code) + ": " + errorCode);
                                builder.setMessage(errorText);
                                // This alert, unlike showErrorDialog's, cannot be dismissed by
                                // tapping outside; only the close button ends it.
                                builder.setCancelable(false);
                                builder.setPositiveButton(R.string.dialog_close, null);

                                builder.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return;
                    }

                    // A reply with a missing or empty "Errors" array goes straight to the server
                    // close.
                    closeShift(shiftId);
                } else {
                    // A null reply shows msg_error_code as both title and message and leaves the
                    // shift open.
                    if (ctx != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(R.string.msg_error_code);
                        builder.setMessage(R.string.msg_error_code);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.dialog_close, null);

                        builder.show();
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    Context ctx = getContext();

                    if (ctx != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(R.string.msg_error_code);

                        // A non-empty error message is passed through ErrorReporter.getMessage;
                        // otherwise error.toString() is shown. A null error leaves the alert
                        // without a message.
                        if (error != null) {
                            String message = error.getMessage();

                            if (!TextUtils.isEmpty(message)) {
                                builder.setMessage(ErrorReporter.getMessage(message));
                            } else {
                                builder.setMessage(error.toString());
                            }
                        }

                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.dialog_close, null);
                        builder.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                onCurrentShift((JSONObject) response);
            }
        });
    }

    /**
     * Mode 12 route. The server close is sent first and the activity from FiscalHelper is started
     * with request code 3 right away, without waiting for that close. requireContext() throws
     * IllegalStateException when the fragment is detached.
     */
    private void closeWithActivity(String str) {
        closeShift(str);
        Intent buildIntent = FiscalHelper.createIntent(requireContext());
        if (buildIntent != null) {
            startActivityForResult(buildIntent, 3);
        }
    }

    private void startCloseShift(final String str) {
        routeCloseShift(str);
    }

    /**
     * Picks the route in a fixed order: Sber check-total when enabled, otherwise a printer check
     * when the printer is enabled, otherwise the device mode. The Sber route ignores this
     * argument; handleUposResponse later closes the field shiftId.
     */
    private void routeCloseShift(final String shiftId) {
        if (CashRegisterInfo.isSberEnabled()) {
            connectAndCheckTotal();
        } else if (PrinterState.isEnabled()) {
            checkDeviceThenClose(shiftId);
        } else {
            dispatchCloseByMode(shiftId);
        }
    }

    /**
     * Does nothing when the fragment has no context. The captured context is later used for the
     * toast or the printer error.
     */
    private void checkDeviceThenClose(final String shiftId) {
        final Context ctx = getContext();
        if (ctx != null) {
            PrinterState.checkState(getContext(), result -> onDeviceChecked(shiftId, ctx, result));
        }
    }

    /**
     * Mode 11 helper. Creating the callback already shows its spinner, before
     * LibApp.getFiscalDevice().closeShift is even called, and the callback's two methods are the
     * only ones that dismiss it.
     */
    private ShiftFragment.ShiftActionCallback createUposCallback(final String shiftId) {
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getAppResources().getString(R.string.msg_gather_report_data));
        progress.setCancelable(false);
        progress.show();

        ShiftFragment.ShiftActionCallback callback = new ShiftFragment.ShiftActionCallback() {
            @Override
            public void onError(String msg) {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.msg_error);
                    // An empty msg falls back to msg_error_request, and the shift stays open.
                    builder.setMessage(TextUtils.isEmpty(msg) ? LibApp.getAppResources().getString(R.string.msg_error_request) : msg);
                    builder.setPositiveButton(R.string.dialog_close, null);
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeShift(shiftId);
            }
        };
        return callback;
    }

    /**
     * Handles the UPOS reply text. ERROR is read as a string and parsed with fallback 0, so a
     * missing key counts as success. On success any non-empty CHEQUE text is sent as a one-item
     * list and the field shiftId is closed. Any other code shows a dialog with the code in its
     * title, with fixed texts for 99 and 2000 and a generic text for the rest. Unparsable JSON
     * shows the generic error.
     */
    private void handleUposResponse(String str) {
        Log.v(LOG_TAG, "MessageFromUPOS >> ".concat(str));
        Context ctx = getContext();
        int error;
        try {
            JSONObject response = new JSONObject(str);
            Log.v(LOG_TAG, "response >> ".concat(String.valueOf(response)));
            Log.v(LOG_TAG, "response.optString(error) >> " + response.optString("ERROR", "error not found"));
            // Example: {"ERROR":"2000"} gives error 2000, which picks the 2000 text.
            // {"CHEQUE":"c"} with no ERROR gives 0, so "c" is sent and the shift is closed.
            error = NumberUtils.parseInt(response.optString("ERROR", "0"), 0);
            Log.v(LOG_TAG, "error >> " + error);
            if (error == 0) {
                String cheque = response.optString("CHEQUE", "");
                if (!cheque.isEmpty()) {
                    ArrayList<String> chequeList = new ArrayList<>();
                    chequeList.add(cheque);
                    AppSettings.sendTextRequest(chequeList, null, true);
                }
                closeShift(shiftId);
                return;
            }
            String errorDesc = "Неизвесная ошибка";
            switch (error) {
                case 99:
                    errorDesc = "Нет связи с терминалом приема платежей";
                    break;
                case 2000:
                    errorDesc = "Операция отменена пользователем";
                    break;
            }
            showErrorDialog("Ошибка сверки итогов: " + error, errorDesc);
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorDialog(LibApp.getAppResources().getString(R.string.msg_error), LibApp.getAppResources().getString(R.string.msg_error_request));
        }
    }

    /**
     * A successful printer check continues with the mode-based route. Code "990" is shown as a
     * short toast, and any other failure goes through PrinterState.showError; both leave the shift
     * open.
     */
    private void onDeviceChecked(String str, Context context, PrinterResult deviceCheckResult) {
        if (deviceCheckResult.isSuccess()) {
            dispatchCloseByMode(str);
            return;
        }
        if (deviceCheckResult.getCode().equals("990")) {
            LibHelper.showToast(context, deviceCheckResult.getMessage(), Toast.LENGTH_SHORT);
        } else {
            PrinterState.showError(context, deviceCheckResult);
        }
    }

    /**
     * Cancels any register-money lookup still pending under LOG_TAG + "Money", the tag
     * showConfirmDialog uses, and does not close the shift.
     */
    private static void onCancelClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        VolleyApiClient.cancelRequests(LOG_TAG + "Money");
    }

    /**
     * Dismisses the confirmation and cancels the pending money lookup before starting the close,
     * so the spinner row no longer matters once closing begins.
     */
    private void onConfirmClicked(String str, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        VolleyApiClient.cancelRequests(LOG_TAG + "Money");
        startCloseShift(str);
    }

    /**
     * A null bundle sets no arguments; onCreate then finds none and shiftId stays null.
     */
    public static CurrentShiftDialog newInstance(Bundle bundle) {
        CurrentShiftDialog currentShiftDialog = new CurrentShiftDialog();
        if (bundle != null) {
            currentShiftDialog.setArguments(bundle);
        }
        return currentShiftDialog;
    }

    /**
     * Builds the confirmation with the cash figure loading in the background. The text is hidden
     * behind a spinner until the register lookup answers. The lookup is tagged LOG_TAG + "Money"
     * so both buttons can cancel it. setCancelable(false) leaves the two buttons as the only way
     * out.
     */
    private void showConfirmDialog(final String shiftId) {
        final View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_close_shift, (ViewGroup) null, false);

        final Resources res = LibApp.getAppResources();
        final ProgressBar progress = contentView.findViewById(R.id.prg_dialog_close_shift_money);
        final TextView txtMoney = contentView.findViewById(R.id.txt_dialog_close_shift_money);

        // Until an answer arrives, the format argument is the label_rub_sign string rather than an
        // amount, and the error paths leave it that way.
        txtMoney.setText(res.getString(R.string.msg_shift_close_with_money, res.getString(R.string.label_rub_sign)));
        progress.setVisibility(View.VISIBLE);
        txtMoney.setVisibility(View.GONE);

        VolleyApiClient.getRegisterById(LOG_TAG + "Money", LibHelper.getRegisterId(), new VolleyApiClient.ApiCallback() {
            // Any answer swaps the spinner for the text. Only a true "status" with a parsable
            // "data" object replaces the placeholder with order.getMoney() formatted by
            // NumberUtils.formatPrice.
            public void onMoney(JSONObject response) {
                progress.setVisibility(View.GONE);
                txtMoney.setVisibility(View.VISIBLE);

                if (response != null && response.optBoolean("status", false)) {
                    OrderItem order = OrderItem.fromJson(response.optJSONObject("data"));

                    if (order != null) {
                        txtMoney.setText(res.getString(R.string.msg_shift_close_with_money, NumberUtils.formatPrice(order.getMoney())));
                    }
                } else {
                    // A failed status shows the server "error" text, or "" when there is no
                    // response, and the placeholder text remains.
                    ErrorReporter.showError(response != null ? response.optString("error", "") : "");
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Reports and logs the error, then shows the placeholder text so the dialog does
                // not keep spinning.
                ErrorReporter.report(error);
                Logger2.logError(error);

                progress.setVisibility(View.GONE);
                txtMoney.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResponse(JSONObject response) {
                onMoney((JSONObject) response);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.msg_close_shift_caption);
        builder.setView(contentView);
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, (dialog2, which) -> onCancelClicked(dialog2, which));
        builder.setPositiveButton(android.R.string.yes, (dialog3, which) -> onConfirmClicked(shiftId, dialog3, which));
        builder.show();
    }

    /**
     * Re-fetches the shift after a close. Only a true "status" with a parsable "data" object is
     * saved; failures are only logged.
     */
    final void refreshShiftData(final String shiftId) {
        VolleyApiClient.getShiftById(LOG_TAG, shiftId,
                new VolleyApiClient.ApiCallback() {
                    public void onShift(JSONObject json) {
                        if (json != null && json.optBoolean("status", false)) {
                            Shift shift = Shift.fromJson(json.optJSONObject("data"));

                            if (shift != null) {
                                // A null total is stored as 0. Example: a shift whose getTotal()
                                // is null is saved with 0.0.
                                AppSettings.saveShift(shift, shift.getTotal() != null ? shift.getTotal() : 0d);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.logError(error);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        onShift((JSONObject) response);
                    }
                });
    }

    /**
     * Builds on getActivity() and is cancelable, unlike the alerts in the mode 5 route. It is used
     * by the Sber route and handleUposResponse.
     */
    private void showErrorDialog(String caption, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(message);
        builder.setTitle(caption);
        builder.setPositiveButton(R.string.dialog_close, null);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Sber route. It shows an indeterminate, non-cancelable progress dialog and asks the bound
     * service for a check-total. Every callback posts its work to the activity's UI thread before
     * touching dialogs. Success dismisses the progress dialog and passes the reply to
     * handleUposResponse, progress replaces the dialog message with the reply text, and an error
     * dismisses it and shows the code and text.
     */
    public void connectAndCheckTotal() {
        Log.v("TAG", "RfgMain" + " onPaymentSberCheckTotal");

        // The ProgressDialog.show arguments are context, title, message, indeterminate true and
        // cancelable false. It is kept in the field so the callback's helper methods can reach it.
        progressDialog = ProgressDialog.show(getContext(), "Connecting...", "UPOS Client", true, false);

        sberService.sendCheckTotal(new ServiceCallback() {
            @Override
            public void onSuccess(String msg, String response) {
                getActivity().runOnUiThread(() -> handleResponse(response));
            }

            @Override
            public void onError(String code, String error) {
                getActivity().runOnUiThread(() -> showOperationError(error, code));
            }

            @Override
            public void onProgress(String msg, String response) {
                getActivity().runOnUiThread(() -> updateProgress(response));
            }

            private void handleResponse(String response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                handleUposResponse(response);
            }

            private void updateProgress(String response) {
                if (progressDialog != null) {
                    progressDialog.setMessage(response);
                }
            }

            private void showOperationError(String error, String code) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showErrorDialog("Ошибка операции: " + code, error);
            }
        });
    }

    /**
     * Maps DeviceMode values to routes: 0, 1, 3, 4, 5, 6, 7, 8, 9, 11, 12 and 13 each run a device
     * step. Any other value, such as 2 or 10, posts the server close straight away.
     */
    private void dispatchCloseByMode(String shiftId) {
        switch (DeviceMode.getMode()) {
            case 3:
                closeWithMicroUa(shiftId);
                break;
            case 0:
                closeWithSyncCheck(shiftId);
                break;
            case 1:
                closeWithNetworkPayment(shiftId);
                break;
            case 12:
                closeWithActivity(shiftId);
                break;
            case 11:
                // The spinner appears as createUposCallback runs, which is before the device's
                // closeShift starts.
                LibApp.getFiscalDevice().closeShift(createUposCallback(shiftId));
                break;
            case 6:
                closeWithSbpCheck(shiftId);
                break;
            case 7:
                closeWithTerminalOne(shiftId);
                break;
            case 8:
                closeWithTerminalTwo(shiftId);
                break;
            case 9:
                closeWithGateway(shiftId);
                break;
            case 4:
                closeWithReport(shiftId);
                break;
            case 13:
                closeWithImageCheck(shiftId);
                break;
            case 5:
                closeWithServerErrors(shiftId);
                break;
            default:
                closeShift(shiftId);
        }
    }

    /**
     * A null view maps to id 0 and matches neither case. Cancel reports the same result id as a
     * successful close but leaves the shift open. Close only opens the confirmation.
     */
    @Override
    public void onClick(View view) {
        switch (view != null ? view.getId() : 0) {
            case R.id.btnCancel:
                sendDialogAction(R.id.shift_dialog_result, getArguments());
                dismiss();
                break;
            case R.id.btnCloseShift:
                showConfirmDialog(shiftId);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "onCreate >> ");

        // Saved state takes priority over the arguments, so a recreated dialog keeps the id
        // written by onSaveInstanceState.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;

        if(args != null) {
            shiftId = args.getString("arg_shift_id", "");
        }
    }

    /**
     * Fills the rows from the cached shift. When the cache has no shift for shiftId, the three
     * info rows are hidden and only the buttons remain. The builder adds no buttons of its own, so
     * closing goes through the layout's buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreateDialog >> ");

        Shift shift = CacheManager.getShift(shiftId);
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_current_shift, (ViewGroup) null, false);

        contentView.findViewById(R.id.btnCancel).setOnClickListener(this);
        contentView.findViewById(R.id.btnCloseShift).setOnClickListener(this);

        final TextView txtOutlet = contentView.findViewById(R.id.txt_dialog_current_shift_outlet);
        final TextView txtCashRegister = contentView.findViewById(R.id.txt_dialog_current_shift_cashregister);
        final TextView txtShiftStarted = contentView.findViewById(R.id.txt_dialog_current_shift_started);

        if (shift != null) {
            Resources res = LibApp.getAppResources();

            // Store and register names are looked up in CacheManager by the ids the shift carries.
            txtOutlet.setText(res.getString(R.string.label_outlet) + ": " + CacheManager.getStoreNameById(shift.getStoreId()));
            txtCashRegister.setText(res.getString(R.string.label_cashregister) + ": " + CacheManager.getRegisterName(shift.getRegisterId()));

            // Uses a LONG date and SHORT time in the device's default locale.
            Format format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            txtShiftStarted.setText(LibApp.getAppResources().getString(R.string.label_shift_started) + ": " + format.format(shift.getOpenedAt()));
        } else {
            txtOutlet.setVisibility(View.GONE);
            txtCashRegister.setVisibility(View.GONE);
            txtShiftStarted.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.label_shift);
        builder.setView(contentView);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(LOG_TAG, "onDestroy >> ");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty or null id is not saved, so onCreate then falls back to the arguments or to "".
        if (!TextUtils.isEmpty(shiftId)) {
            outState.putString("arg_shift_id", shiftId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(LOG_TAG, "onStart >> ");

        // Starts the service first when its static flag reports it is not running, so it is not
        // tied to this binding alone. The bind with BIND_AUTO_CREATE then delivers sberService
        // asynchronously through serviceConnection.
        if (!SberAIDLService.serviceRunning) {
            Intent serviceIntent = new Intent(getActivity(), SberAIDLService.class);
            getActivity().startService(serviceIntent);
        }

        Intent bindIntent = new Intent(getActivity(), SberAIDLService.class);
        getActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(LOG_TAG, "onStop >> ");

        // Pairs with the bind in onStart. Every onStart binds again, so each start is matched by
        // one unbind here.
        getActivity().unbindService(serviceConnection);
    }
}

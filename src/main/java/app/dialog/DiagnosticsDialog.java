/*
 * Shows a dialog that checks the server connection, printer, fiscal printer, payment terminal and
 * scale, each in its own entry with a spinner that turns into a pass or fail icon. onStart runs
 * all five refresh methods in turn, and onStop cancels tagged server requests and unregisters the
 * USB receiver. Results are kept in paired complete/failed flags that are saved and restored with
 * the instance state, so a finished server or fiscal printer check is shown again without
 * rerunning it. A passed printer check goes on to Bluetooth permission requests, and a connected
 * scale leads to a USB permission request.
 */
package app.dialog;

import connection.ConnectionType;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import w0.AppSettings;
import w0.CacheManager;
import w0.ScaleSettings;
import app.model.Printer;

import org.json.JSONObject;

public class DiagnosticsDialog extends DialogFragmentBase implements View.OnClickListener {
    /**
     * Request code shared by the BLUETOOTH_CONNECT and BLUETOOTH_SCAN requests; the BLUETOOTH and
     * BLUETOOTH_ADMIN requests use the literal codes 1 and 2 instead.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS_CODE = 3;

    /**
     * Each check has five views: the container for the whole entry, a spinner shown while the
     * check runs, an icon that receives the pass or fail drawable, a text line with the checking
     * message, and an info row shown only when the check fails.
     */
    private View serverContainer;
    private ProgressBar serverProgress;
    private ImageView serverIcon;
    private TextView serverText;
    private View serverRow;

    private View printerContainer;
    private ProgressBar printerProgress;
    private ImageView printerIcon;
    private TextView printerText;
    private View printerRow;

    private View fptrContainer;
    private ProgressBar fptrProgress;
    private ImageView fptrIcon;
    private TextView fptrText;
    private View fptrRow;

    private View terminalPaymeContainer;
    private ProgressBar terminalPaymeProgress;
    private ImageView terminalPaymeIcon;
    private TextView terminalPaymeText;
    private View terminalPaymeRow;

    private View scaleContainer;
    private ProgressBar scaleProgress;
    private ImageView scaleIcon;
    private TextView scaleText;
    private View scaleRow;

    private UsbManager usbManager;

    /**
     * A complete flag means the check has a result, and its failed partner is read only once
     * complete is true. The terminal2can pair is restored and saved like the others.
     */
    private boolean serverComplete;
    private boolean printerComplete;
    private boolean fptrComplete;
    private boolean terminalPaymeComplete;
    private boolean terminal2canComplete;
    private boolean scaleComplete;
    private boolean serverFailed;
    private boolean printerFailed;
    private boolean fptrFailed;
    private boolean terminalPaymeFailed;
    private boolean terminal2canFailed;
    private boolean scaleFailed;

    /**
     * Both drawables are built once in onCreate with the activity theme and reused by every check.
     */
    private Drawable failedDrawable;
    private Drawable passedDrawable;
    private String printerLabel;
    private String fptrLabel;
    /**
     * Set in onStart and onStop; onPrinterResult checks it so a late printer answer does not
     * update the views of a stopped dialog.
     */
    private boolean stopped;

    /**
     * Any USB attach or detach broadcast reruns the whole scale check, so plugging or unplugging
     * the scale updates its entry while the dialog is started.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshScaleStatus();
        }
    };

    public static DiagnosticsDialog newInstance(Bundle args) {
        DiagnosticsDialog fragment = new DiagnosticsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // A null view gives id 0, which matches neither button, so nothing happens.
        int id = view != null ? view.getId() : 0;
        if (id == R.id.btnCancel || id == R.id.btnContinue) {
            // The dialog is dismissed first, then the id of the pressed button is passed on with
            // an empty bundle; both buttons take the same path.
            dismiss();
            sendDialogAction(id, new Bundle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity act = getActivity();
        if (act == null) {
            throw new NullPointerException("act == null");
        }

        // Kept for the scale check and the USB permission request, both of which need it after
        // onCreate.
        usbManager = (UsbManager) act.getSystemService(Context.USB_SERVICE);

        int resId = R.drawable.ic_remove;
        failedDrawable = VectorDrawableCompat.create(getResources(), resId, act.getTheme());

        resId = R.drawable.ic_check;
        passedDrawable = VectorDrawableCompat.create(getResources(), resId, act.getTheme());

        // Both labels are formatted from the same connected_to_param template, with the printer or
        // fiscal printer section title as the argument; onViewCreated puts them into the info
        // rows.
        String param = getString(R.string.title_section_printer);
        printerLabel = getString(R.string.connected_to_param, param);

        param = getString(R.string.title_section_fiscal_printer);
        fptrLabel = getString(R.string.connected_to_param, param);

        // These keys must stay identical to the ones written in onSaveInstanceState, or a
        // recreated dialog loses its results and every flag falls back to false.
        if (savedInstanceState != null) {
            serverComplete = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SERVER_COMPLETE", false);
            printerComplete = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_PRINTER_COMPLETE", false);
            fptrComplete = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_FPTR_COMPLETE", false);
            terminalPaymeComplete = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_PAYME_COMPLETE", false);
            terminal2canComplete = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_2CAN_COMPLETE", false);
            scaleComplete = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SCALE_COMPLETE", false);
            serverFailed = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SERVER_FAILED", false);
            printerFailed = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_PRINTER_FAILED", false);
            fptrFailed = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_FPTR_FAILED", false);
            terminalPaymeFailed = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_PAYME_FAILED", false);
            terminal2canFailed = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_2CAN_FAILED", false);
            scaleFailed = savedInstanceState.getBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SCALE_FAILED", false);
        } else {
            serverComplete = false;
            printerComplete = false;
            fptrComplete = false;
            terminalPaymeComplete = false;
            terminal2canComplete = false;
            scaleComplete = false;
            serverFailed = false;
            printerFailed = false;
            fptrFailed = false;
            terminalPaymeFailed = false;
            terminal2canFailed = false;
            scaleFailed = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_diagnostics, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves every complete/failed pair; on restore the server and fiscal printer entries reuse
        // them, while the scale and printer checks run again anyway.
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SERVER_COMPLETE", serverComplete);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_PRINTER_COMPLETE", printerComplete);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_FPTR_COMPLETE", fptrComplete);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_PAYME_COMPLETE", terminalPaymeComplete);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_2CAN_COMPLETE", terminal2canComplete);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SCALE_COMPLETE", scaleComplete);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SERVER_FAILED", serverFailed);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_PRINTER_FAILED", printerFailed);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_FPTR_FAILED", fptrFailed);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_PAYME_FAILED", terminalPaymeFailed);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_TERMINAL_2CAN_FAILED", terminal2canFailed);
        outState.putBoolean("com.mellelor.pos.dlg.DlgDiagnostics.KEY_DIAGNOSTIC_SCALE_FAILED", scaleFailed);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Cleared before the refreshes so printer results arriving during this start are applied.
        stopped = false;

        FragmentActivity act = getActivity();
        if (act == null) {
            throw new NullPointerException("act == null");
        }

        // On phones the window is widened to the full screen width with height fitted to the
        // content; tablets keep the default dialog size.
        if (!LibHelper.isTablet()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        }

        // These calls need the views looked up in onViewCreated, which the fragment lifecycle runs
        // before onStart. Because they run on every start, coming back to the dialog rechecks the
        // printer and scale.
        refreshServerStatus();
        refreshPrinterStatus();
        refreshFptrStatus();
        refreshTerminalPaymeStatus();
        refreshScaleStatus();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From API 26 the overload that takes a receiver flag is used; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 26) {
            act.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            act.registerReceiver(usbReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        stopped = true;
        // Uses the same tag string as checkConnection in refreshServerStatus; the two must stay
        // equal for this cancellation to reach that request.
        VolleyApiClient.cancelRequests("DlgDiagnostics");

        Context ctx = getActivity();
        if (ctx == null) {
            throw new NullPointerException("act == null");
        }
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two must stay balanced.
        ctx.unregisterReceiver(usbReceiver);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView textView = view.findViewById(R.id.tvDlgTitle);
        textView.setText(R.string.title_diagnostics);

        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnContinue).setOnClickListener(this);

        serverContainer = view.findViewById(R.id.llServer);
        printerContainer = view.findViewById(R.id.llPrinter);
        fptrContainer = view.findViewById(R.id.llFiscalPrinter);
        terminalPaymeContainer = view.findViewById(R.id.llTerminalPayme);
        scaleContainer = view.findViewById(R.id.llScale);

        serverProgress = view.findViewById(R.id.pbServerProgress);
        printerProgress = view.findViewById(R.id.pbPrinterProgress);
        fptrProgress = view.findViewById(R.id.pbFiscalPrinterProgress);
        terminalPaymeProgress = view.findViewById(R.id.pbTerminalPaymeProgress);
        scaleProgress = view.findViewById(R.id.pbScaleProgress);

        serverIcon = view.findViewById(R.id.ivServer);
        printerIcon = view.findViewById(R.id.ivPrinter);
        fptrIcon = view.findViewById(R.id.ivFiscalPrinter);
        terminalPaymeIcon = view.findViewById(R.id.ivTerminalPayme);
        scaleIcon = view.findViewById(R.id.ivScale);

        serverText = view.findViewById(R.id.tvServer);
        printerText = view.findViewById(R.id.tvPrinter);
        fptrText = view.findViewById(R.id.tvFiscalPrinter);
        terminalPaymeText = view.findViewById(R.id.tvTerminalPayme);
        scaleText = view.findViewById(R.id.tvScale);

        serverRow = view.findViewById(R.id.llServerInfo);
        printerRow = view.findViewById(R.id.llPrinterInfo);
        fptrRow = view.findViewById(R.id.llFiscalPrinterInfo);
        terminalPaymeRow = view.findViewById(R.id.llTerminalPaymeInfo);
        scaleRow = view.findViewById(R.id.llScaleInfo);

        // The status text views inside the info rows get the labels built in onCreate; the scale
        // label is formatted here from its own template.
        textView = printerRow.findViewById(R.id.tvPrinterStatus);
        textView.setText(printerLabel);

        textView = fptrRow.findViewById(R.id.tvFiscalPrinterStatus);
        textView.setText(fptrLabel);

        textView = scaleRow.findViewById(R.id.tvScaleStatus);
        String param = getString(R.string.title_section_scale);
        String text = getString(R.string.scale_connected_to_param, param);
        textView.setText(text);
    }

    private void refreshScaleStatus() {
        // Unlike the server and fiscal printer checks, restored scale results are discarded and
        // the check always runs again.
        scaleComplete = false;
        scaleFailed = false;

        // A disabled scale counts as a completed, failed check, so the first branch below shows
        // the fail icon and the info row.
        if (!ScaleSettings.isScaleEnabled()) {
            scaleComplete = true;
            scaleFailed = true;
        }

        scaleContainer.setVisibility(View.VISIBLE);
        scaleText.setText(R.string.diagnostics_scale_checking);
        scaleText.setVisibility(View.VISIBLE);
        scaleRow.setVisibility(View.GONE);

        if (scaleComplete) {
            scaleIcon.setVisibility(View.VISIBLE);
            scaleProgress.setVisibility(View.GONE);

            if (scaleFailed) {
                scaleIcon.setImageDrawable(failedDrawable);

                scaleText.setVisibility(View.GONE);
                scaleRow.setVisibility(View.VISIBLE);
            } else {
                scaleIcon.setImageDrawable(passedDrawable);

                scaleText.setVisibility(View.VISIBLE);
                scaleRow.setVisibility(View.GONE);
            }
        } else {
            // The scale check is synchronous, so it is marked complete at once and no spinner is
            // left showing.
            scaleComplete = true;
            scaleIcon.setVisibility(View.VISIBLE);
            scaleProgress.setVisibility(View.GONE);

            String model = ScaleSettings.getScaleModel();

            // The SUNMI_S2 model passes without any USB lookup.
            if (model.equals("SUNMI_S2")) {
                scaleFailed = false;
                scaleText.setVisibility(View.VISIBLE);
                scaleRow.setVisibility(View.GONE);
                scaleIcon.setImageDrawable(passedDrawable);
            } else {
                // Example: with the scale enabled, model "X" and isScaleConnected returning true,
                // the entry shows the pass icon and then the matching device is looked up to ask
                // for USB permission; a false result shows the fail icon and the info row instead.
                boolean allowed = ScaleSettings.isScaleConnected(usbManager);

                if (allowed) {
                    scaleFailed = false;
                    scaleText.setVisibility(View.VISIBLE);
                    scaleRow.setVisibility(View.GONE);
                    scaleIcon.setImageDrawable(passedDrawable);

                    UsbDevice usbDevice = ScaleSettings.findScaleDevice(usbManager);
                    requestUsbPermission(usbDevice);
                } else {
                    scaleFailed = true;
                    scaleText.setVisibility(View.GONE);
                    scaleRow.setVisibility(View.VISIBLE);
                    scaleIcon.setImageDrawable(failedDrawable);
                }
            }
        }
    }

    private void refreshServerStatus() {
        serverContainer.setVisibility(View.VISIBLE);
        serverText.setText(R.string.diagnostics_server_checking);
        serverText.setVisibility(View.VISIBLE);
        serverRow.setVisibility(View.GONE);

        // A check restored as complete shows its saved result without a new request.
        if (serverComplete) {
            serverIcon.setVisibility(View.VISIBLE);
            serverProgress.setVisibility(View.GONE);

            if (serverFailed) {
                serverIcon.setImageDrawable(failedDrawable);

                serverText.setVisibility(View.GONE);
                serverRow.setVisibility(View.VISIBLE);
            } else {
                serverIcon.setImageDrawable(passedDrawable);

                serverText.setVisibility(View.VISIBLE);
                serverRow.setVisibility(View.GONE);
            }
        } else {
            serverIcon.setVisibility(View.GONE);
            serverProgress.setVisibility(View.VISIBLE);

            // Volley delivers these callbacks through its response delivery, which by default
            // posts to the main thread, so the views are set directly. onResponse forwards to
            // handleResponse, which sets the pass state.
            VolleyApiClient.checkConnection("DlgDiagnostics", new VolleyApiClient.ApiCallback() {
                public void handleResponse(JSONObject response) {
                    serverComplete = true;
                    serverFailed = false;

                    serverIcon.setVisibility(View.VISIBLE);
                    serverProgress.setVisibility(View.GONE);
                    serverIcon.setImageDrawable(passedDrawable);

                    serverText.setVisibility(View.VISIBLE);
                    serverRow.setVisibility(View.GONE);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    serverComplete = true;
                    serverFailed = true;

                    serverIcon.setVisibility(View.VISIBLE);
                    serverProgress.setVisibility(View.GONE);
                    serverIcon.setImageDrawable(failedDrawable);

                    serverText.setVisibility(View.GONE);
                    serverRow.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(JSONObject obj) {
                    handleResponse((JSONObject) obj);
                }
            });
        }
    }

    /**
     * The printer check always runs again, regardless of restored flags, and printerComplete and
     * printerFailed are not changed here.
     */
    private void refreshPrinterStatus() {
        printerContainer.setVisibility(View.VISIBLE);
        printerText.setText(R.string.diagnostics_printer_checking);
        printerText.setVisibility(View.VISIBLE);
        printerRow.setVisibility(View.GONE);

        printerIcon.setVisibility(View.GONE);
        printerProgress.setVisibility(View.VISIBLE);

        // checkServer answers on its own thread; the views are set back on the main thread.
        AppSettings.checkServer(success -> {
            printerIcon.post(() -> onPrinterResult(success));
        });
    }

    private void onPrinterResult(boolean success) {
        // Drops a result that arrives after onStop so views of a stopped dialog are left alone.
        if (stopped) {
            return;
        }
        if (success) {
            printerIcon.setImageDrawable(passedDrawable);

            printerText.setVisibility(View.VISIBLE);
            printerRow.setVisibility(View.GONE);
        } else {
            printerText.setVisibility(View.GONE);
            printerRow.setVisibility(View.VISIBLE);
            printerIcon.setImageDrawable(failedDrawable);
        }
        printerIcon.setVisibility(View.VISIBLE);
        printerProgress.setVisibility(View.GONE);

        // Only a passed printer check leads to the Bluetooth permission and enable steps.
        if (success) {
            requestBluetoothPermission();
        }
    }

    /**
     * A DeviceMode mode of -1 (no register selected) marks the fiscal printer as failed without checking, whatever was
     * restored.
     */
    private void refreshFptrStatus() {

        if (DeviceMode.getMode() == -1) {
            fptrComplete = true;
            fptrFailed = true;
        }

        // From here the same pattern as the server check applies: a restored or forced result is
        // shown directly, otherwise the spinner runs until checkFptr answers.
        fptrContainer.setVisibility(View.VISIBLE);
        fptrText.setText(R.string.diagnostics_fptr_checking);
        fptrText.setVisibility(View.VISIBLE);
        fptrRow.setVisibility(View.GONE);

        if (fptrComplete) {
            fptrIcon.setVisibility(View.VISIBLE);
            fptrProgress.setVisibility(View.GONE);

            if (fptrFailed) {
                fptrIcon.setImageDrawable(failedDrawable);

                fptrText.setVisibility(View.GONE);
                fptrRow.setVisibility(View.VISIBLE);
            } else {
                fptrIcon.setImageDrawable(passedDrawable);

                fptrText.setVisibility(View.VISIBLE);
                fptrRow.setVisibility(View.GONE);
            }
        } else {
            fptrIcon.setVisibility(View.GONE);
            fptrProgress.setVisibility(View.VISIBLE);

            Context ctx = getContext();

            if (ctx != null) {
                // The callback updates views directly with no stopped check.
                DeviceMode.checkFptr(ctx, success -> {
                    onFptrResult(success);
                });
            } else {

                // Without a context the check cannot run, so it is recorded and shown as failed.
                fptrComplete = true;
                fptrFailed = true;

                fptrText.setVisibility(View.GONE);
                fptrRow.setVisibility(View.VISIBLE);
                fptrIcon.setImageDrawable(failedDrawable);

                fptrIcon.setVisibility(View.VISIBLE);
                fptrProgress.setVisibility(View.GONE);
            }
        }
    }

    private void onFptrResult(boolean success) {
        // Complete is set on both outcomes, so a saved instance state keeps this result and the
        // next onStart reuses it.
        fptrComplete = true;

        if (success) {
            fptrFailed = false;

            fptrIcon.setImageDrawable(passedDrawable);

            fptrText.setVisibility(View.VISIBLE);
            fptrRow.setVisibility(View.GONE);
        } else {
            fptrFailed = true;

            fptrText.setVisibility(View.GONE);
            fptrRow.setVisibility(View.VISIBLE);
            fptrIcon.setImageDrawable(failedDrawable);
        }

        fptrIcon.setVisibility(View.VISIBLE);
        fptrProgress.setVisibility(View.GONE);
    }

    private void refreshTerminalPaymeStatus() {
        // The terminal entry depends only on a boolean preference under the key from
        // LibHelper.getPaymeKey; missing preferences count as disabled.
        SharedPreferences prefs = LibApp.getPreferences();
        boolean enabled = false;

        if (prefs != null) {
            enabled = prefs.getBoolean(LibHelper.getPaymeKey(), false);
        }

        // When enabled, the entry shows the spinner and checking message; when disabled, the whole
        // container is hidden.
        if (enabled) {
            terminalPaymeProgress.setVisibility(View.VISIBLE);
            terminalPaymeIcon.setVisibility(View.GONE);
            terminalPaymeText.setText(R.string.diagnostics_terminal_checking);
            terminalPaymeText.setVisibility(View.VISIBLE);
            terminalPaymeRow.setVisibility(View.GONE);
        } else {
            terminalPaymeContainer.setVisibility(View.GONE);
        }
    }

    private void requestUsbPermission(UsbDevice usbDevice) {
        Context ctx = getContext();

        if (ctx != null) {
            // A permission request is made only for a found device that lacks permission, so a
            // repeated attach broadcast does not ask again once access is granted.
            if ((usbDevice != null) && !usbManager.hasPermission(usbDevice)) {
                Intent intent = new Intent();

                // The broadcast PendingIntent uses request code 0 and the flags chosen by
                // LibHelper.getPendingIntentFlags.
                PendingIntent permissionIntent = PendingIntent.getBroadcast(
                        ctx, 0, intent, LibHelper.getPendingIntentFlags());
                usbManager.requestPermission(usbDevice, permissionIntent);
                usbManager.getDeviceList();
            }
        }
    }

    // Requests the missing Bluetooth permissions one at a time, then asks to turn Bluetooth on.
    private void requestBluetoothPermission() {
        Printer printer = CacheManager.getPrinter();
        // Nothing is requested unless a cached printer exists, is enabled, uses a Bluetooth
        // connection and lists at least one Bluetooth device.
        if (printer != null && printer.isEnabled()) {
            FragmentActivity ctx = getActivity();

            if (ctx == null) {
                return;
            }
            if (printer.getConnection().getType() == ConnectionType.BLUETOOTH
                    && !printer.getBluetoothDevices().isEmpty()) {
                // Each call asks for at most one permission, so the next one is only asked on a
                // later call. Example on API 31: with BLUETOOTH and BLUETOOTH_ADMIN granted but
                // BLUETOOTH_CONNECT missing, code 3 asks for CONNECT, and SCAN is asked on a later
                // call once CONNECT is granted.
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ctx, new String[] { Manifest.permission.BLUETOOTH }, 1);
                } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_ADMIN)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ctx, new String[] { Manifest.permission.BLUETOOTH_ADMIN }, 2);
                } else {
                    int bluetoothSdk = Build.VERSION.SDK_INT;
                    // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from API 31 (S), so older
                    // releases skip straight to the adapter step.
                    if (bluetoothSdk >= Build.VERSION_CODES.S
                            && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ctx, new String[] { Manifest.permission.BLUETOOTH_CONNECT },
                                REQUEST_BLUETOOTH_PERMISSIONS_CODE);
                    } else if (bluetoothSdk >= Build.VERSION_CODES.S
                            && ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ctx, new String[] { Manifest.permission.BLUETOOTH_SCAN },
                                REQUEST_BLUETOOTH_PERMISSIONS_CODE);
                    } else {
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                        // The request to turn Bluetooth on is sent only when a Bluetooth adapter
                        // exists and is switched off; the result returns with request code 23.
                        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 23);
                        }
                    }
                }
            }
        }
    }
}

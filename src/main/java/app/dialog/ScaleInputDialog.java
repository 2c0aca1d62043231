/*
 * Numeric keypad dialog that builds a decimal value as text, can fill it from a weighing scale,
 * and on confirm returns it as a double under "arg_dialog_ext". Every keypad and action button
 * goes through onClick. Scale reads go through readScaleMass, which branches on the configured
 * model: a direct USB read, a command whose reply comes back through the service handler, a
 * delayed parse of buffered text, or a callback from ScaleConnector. Text from the bound USB
 * service reaches handleMessage, which splits it into lines and keeps the accepted one in
 * rawScaleData. The USB receiver and the service binding exist only between onStart and onStop,
 * and only while isScaleReady holds.
 */
package app.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.R;
import app.resources.WeakCallbackHandler;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibScaleUsbService;
import com.google.android.material.textfield.TextInputLayout;

import app.scale.ScaleConnector;
import app.scale.remote.ScaleCallback;

import analytics.Analytics;

import w0.NumberUtils;
import w0.ScaleSettings;

import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click listener for every button and as the Handler.Callback behind scaleHandler,
 * so service data and scale callbacks end in handleMessage.
 */
public class ScaleInputDialog extends DialogFragmentBase implements View.OnClickListener, Handler.Callback {
    private TextView titleView;
    private View scaleIndicator;
    private View resetButton;
    private TextView weightView;
    private TextInputLayout inputLayout;
    /**
     * Largest number of digits allowed after the dot; at 0 the dot key does nothing. Defaults to
     * 3.
     */
    private int decimalDigits;
    /**
     * Value being edited, kept as text. "0" marks the empty state: the next digit replaces it
     * instead of being appended.
     */
    private String currentValue;
    /**
     * Read from "arg_dialog_is_weight". When false, isScaleReady is false, which turns off the
     * receiver, the service binding and the scale indicator.
     */
    private boolean weightMode;
    private WeakCallbackHandler scaleHandler;
    private LibScaleUsbService scaleService;
    private UsbManager usbManager;
    private ScaleConnector scaleManager = ScaleConnector.getInstance(LibApp.getContext());
    /**
     * The action is not acted on. Every broadcast, even one with a null intent, only refreshes the
     * scale indicator.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context intentCtx, Intent intent) {
            if (intent != null) {
                String act = intent.getAction();
                switch (act) {
                    case "com.felhr.usbservice.NO_USB":
                        break;
                    case "com.felhr.usbservice.USB_DISCONNECTED":
                        break;
                    case "com.felhr.usbservice.USB_NOT_SUPPORTED":
                        break;
                    case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED":
                        break;
                    case "com.felhr.usbservice.USB_PERMISSION_GRANTED":
                        break;
                }
            }
            updateScaleIndicator();
        }
    };
    /**
     * On connect, the service is handed scaleHandler so its data arrives as message 3.
     * scaleService is null before the connection and after a disconnect, and the CAS and VAGAR
     * branches check for that before sending a command.
     */
    private final ServiceConnection scaleConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            scaleService = ((LibScaleUsbService.LocalBinder) binder).getService();
            scaleService.setHandler(scaleHandler);
        }

        public void onServiceDisconnected(ComponentName name) {
            scaleService = null;
        }
    };
    /**
     * Last accepted line of scale text. The CAS branch and the delayed VAGAR parse read it;
     * handleMessage writes it, so it is volatile.
     */
    private volatile String rawScaleData = "";
    /**
     * Holds text received after the last newline, so a line split across two chunks is joined
     * before it is checked.
     */
    private StringBuilder lineBuffer = new StringBuilder();
    /**
     * Set when the CAS command is sent. casReplyArrived is set by handleMessage when a line
     * arrives while this is pending, so the re-entered readScaleMass parses instead of sending
     * again.
     */
    private boolean casReadPending;
    private boolean casReplyArrived;

    private void resetValue() {
        currentValue = "0";
        weightView.setText(currentValue);
    }

    /**
     * Each branch ends by setting currentValue and weightView, logging the mass, and returning. It
     * does this directly, after 200 ms, or through message 4. A model string that matches no case
     * does nothing.
     */
    private void readScaleMass() {
        final String scaleModel = ScaleSettings.getScaleModel();
        switch (scaleModel) {
            case "MASSA_K": {

                UsbDevice usbDevice = ScaleSettings.findScaleDevice(usbManager);
                if (null == usbDevice) return;
                ScaleSettings.UsbScaleProfile scaleInfo = ScaleSettings.getScaleProfile(usbDevice);
                if (null == scaleInfo) return;

                // the first reading is discarded
                UsbDeviceConnection scaleConnection1 = usbManager.openDevice(usbDevice);
                if (null != scaleConnection1) {
                    ScaleSettings.initConnection(scaleConnection1, scaleInfo, true);
                    // The reading is divided by 1000 and clamped at zero, so 1250 gives 1.25 and
                    // -40 gives 0.
                    double massRaw = Math.max(ScaleSettings.readWeight(scaleConnection1, scaleInfo, 1000) / 1000.0, 0);
                    scaleConnection1.close();

                }
                // If openDevice returns null, nothing is read and currentValue keeps the value it
                // had before the call.
                UsbDeviceConnection scaleConnection = usbManager.openDevice(usbDevice);
                if (null != scaleConnection) {
                    ScaleSettings.initConnection(scaleConnection, scaleInfo, true);
                    double massRaw = Math.max(ScaleSettings.readWeight(scaleConnection, scaleInfo, 1000) / 1000.0, 0);
                    scaleConnection.close();
                    currentValue = NumberUtils.formatDecimal(massRaw, 3);
                    weightView.setText(currentValue);
                    Analytics.logEvent("papp_scale_mass", "mass", currentValue);
                }
                break;
            }
            case "CAS":{
                // The command is sent first. The reply arrives later through message 3, which
                // calls this again to parse the stored line.
                if (!casReplyArrived) {
                    if (scaleService == null) break;
                    casReadPending = true;
                    scaleService.sendCommand(LibScaleUsbService.READ_COMMAND);
                    break;
                }
                casReadPending = false;
                casReplyArrived = false;
                // Every run of digits is joined, so the decimal point comes only from the division
                // by 1000. Example: "ST,GS,  1.250kg" yields "1" and "250", joined to "1250",
                // giving 1.25 and then the three-decimal text. Text with no digits gives an empty
                // string, which fails to parse and becomes 0.
                Pattern p = Pattern.compile("[-]?[0-9]+");
                Matcher m = p.matcher(rawScaleData);

                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    sb = sb.append(m.group());
                }
                String tmp = sb.toString();


                double massRaw = 0.0;
                try {
                    massRaw = Double.valueOf(tmp) / 1000.0;
                } catch (NumberFormatException e) {
                    massRaw = 0.0;
                }
                currentValue = NumberUtils.formatDecimal(massRaw, 3);
                weightView.setText(currentValue);
                Analytics.logEvent("papp_scale_mass", "mass", currentValue);
                break;
            }
            case "VAGAR": {
                if (scaleService == null) break;
                scaleService.sendCommand(LibScaleUsbService.READ_COMMAND);
                // The reply is not awaited. After 200 ms on the main looper, whatever rawScaleData
                // holds at that moment is parsed.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The last match wins. Example: "01.250kg" gives "01.250", which parses to
                        // 1.25 and is shown as "1.25". With no match, currentValue keeps its
                        // earlier value; after onClick's resetValue that is "0", shown as "0.0".
                        Pattern pattern = Pattern.compile("-?\\d{2}\\.\\d{3}");
                        Matcher matcher = pattern.matcher(rawScaleData);

                        Log.d("scale", "run dataFromScale: " + rawScaleData);

                        while (matcher.find()) {
                            currentValue = matcher.group();
                        }

                        double massRaw;
                        massRaw = Double.parseDouble(currentValue);

                        Log.d("scale", "getMassFromScale: " + currentValue);


                        currentValue = String.valueOf(massRaw);
                        weightView.setText(currentValue);
                        Analytics.logEvent("papp_scale_mass", "mass", currentValue);
                    }
                }, 200);
                break;

            }
            case "SUNMI_S2":{

                try {
                    // The net value is divided by 1000 and formatted to three decimals.
                    // currentValue is set inside the callback, but the text view is updated only
                    // through message 4 in handleMessage. The connector is disconnected after this
                    // single reading.
                    scaleManager.getData(new ScaleCallback.ScaleDataListener() {

                        @Override
                        public void onScaleData(int net, int tare, int status) throws RemoteException {

                            Log.v("SUNMI", "value on scale(net) >> " + net);
                            Log.v("SUNMI", "value on scale(tare) >> " + tare);
                            Log.v("SUNMI", "value on scale(status) >> " + status);

                            double num = 0.0;
                            try {
                                num=net;
                            } catch (NumberFormatException e) {

                            }
                            currentValue = NumberUtils.formatDecimal(num/1000, 3);


                            scaleHandler.obtainMessage(4, currentValue).sendToTarget();

                            Analytics.logEvent("papp_scale_mass", "mass", currentValue);

                            // disconnect
                            scaleManager.disconnect();
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Validation is on only when the dialog's title equals the discount-input title string. A zero
     * value is then refused on confirm.
     */
    private boolean needsValidation() {
        String title = getTitle();
        String str = LibApp.getInstance().getString(R.string.title_input_discount);
        return Objects.equals(title, str);
    }

    public static ScaleInputDialog newInstance(Bundle args) {
        ScaleInputDialog instance = new ScaleInputDialog();
        if (args != null) {
            instance.setArguments(args);
        }
        return instance;
    }

    /**
     * True only for exactly 0.0. A missing key also reads as 0.0, the default of Bundle.getDouble.
     */
    private static boolean hasNoExtValue(Bundle args) {
        double value = args.getDouble("arg_dialog_ext");
        return 0.0 == value;
    }

    /**
     * Any text change clears the error, so the message from showError lasts only until the next
     * key that changes the value.
     */
    private void addValidationWatcher() {
        if (needsValidation()) {
            weightView.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
                }

                public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
                    inputLayout.setError(null);
                }

                public void afterTextChanged(Editable p1) {
                }
            });
        }
    }

    private void showError() {
        String errorMsg = getString(R.string.error_discount_out_of_bound);
        inputLayout.setError(errorMsg);
    }

    /**
     * The service is started only when its static isRunning flag is false. It is bound every time,
     * and BIND_AUTO_CREATE creates it if needed. Extras are copied with getString, so any
     * non-string value is passed as a null extra. In this class the method is always called with
     * null extras.
     */
    private void startAndBindService(Activity act, Class c, ServiceConnection cnn, Bundle extras) {
        if (!LibScaleUsbService.isRunning) {
            Intent i = new Intent(act, c);
            if (extras != null && !extras.isEmpty()) {
                Iterator keys = extras.keySet().iterator();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String extra = extras.getString(key);
                    i.putExtra(key, extra);
                }
            }

            act.startService(i);
        }

        Intent bindingIntent = new Intent(act, c);
        act.bindService(bindingIntent, cnn, Context.BIND_AUTO_CREATE);
    }

    public void onClick(View v) {
        Bundle args;
        int id = v.getId();
        switch (id) {
            case R.id.action_delete:
                // Removes the last character and falls back to "0". For example, "12" becomes "1",
                // and "7" becomes "0".
                if (currentValue.length() > 1) {
                    currentValue = currentValue.substring(0, currentValue.length() - 1);
                } else {
                    currentValue = "0";
                }
                weightView.setText(currentValue);
                break;
            case (R.id.action_confirm): {
                args = this.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                // Text that cannot be parsed becomes 0.0, which the discount check then treats as
                // an empty value.
                double dialogExt = NumberUtils.parseDouble(currentValue, 0.0);
                args.putDouble("arg_dialog_ext", dialogExt);
                // The first press with a zero discount shows the error and keeps the dialog open.
                // A second press while the error is still shown passes, because the condition
                // requires that no error is set.
                if (needsValidation() && hasNoExtValue(args) && inputLayout.getError() == null) {
                    showError();
                    break;
                }

                // The dialog is dismissed first, then the action is sent with args that now carry
                // the value.
                this.dismiss();
                sendDialogAction(id, args);
                break;
            }
            case R.id.action_cancel:
                this.dismiss();
                sendDialogAction(id, this.getArguments());
                break;
            case R.id.action_read_weight_on_scale1:

                // The value is reset first, so a branch that reads nothing, or fails to match,
                // leaves "0" rather than the typed value.
                resetValue();
                readScaleMass();
                Analytics.logEvent("papp_click_scale_get_mass");
                break;
            case R.id.action_read_weight_on_scale2:
                try {
                    // Sends a tare command, then asks for the tare value. requestSunmiWeight shows
                    // that value in the title through message 5, not in the weight field.
                    scaleManager.tare();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                resetValue();

                requestSunmiWeight();
                break;
            default:
                switch (id) {
                    case R.id.action_clear_all:
                        resetValue();
                        break;
                    case R.id.action_dot:
                        // At most one dot, and only when decimals are allowed. "12" becomes "12.",
                        // while a second dot is ignored.
                        if ((this.decimalDigits > 0) && !this.currentValue.contains(".")) {
                            currentValue = currentValue + ".";
                            weightView.setText(currentValue);
                        }
                        break;
                    case R.id.action_0:
                    case R.id.action_1:
                    case R.id.action_2:
                    case R.id.action_3:
                    case R.id.action_4:
                    case R.id.action_5:
                    case R.id.action_6:
                    case R.id.action_7:
                    case R.id.action_8:
                    case R.id.action_9:
                        // A first digit replaces the "0" placeholder, so "0" followed by 5 gives
                        // "5". "0." is not equal to "0", so digits are appended to it.
                        if (currentValue.equals("0")) {
                            currentValue = String.valueOf(v.getTag());
                        } else {
                            int dotIdx = currentValue.indexOf(".");
                            // With three decimals, "1.23" has two digits after the dot (".23"
                            // minus the dot), so 4 is appended to give "1.234". Any further digit
                            // is dropped.
                            if ((dotIdx < 0) || (currentValue.substring(dotIdx).length() - 1) < decimalDigits)
                                currentValue = currentValue + v.getTag();
                        }
                        weightView.setText(currentValue);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = getContext();
        if (ctx == null) throw new NullPointerException("ctx == null");

        usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);

        decimalDigits = 3;
        currentValue = "0";
        weightMode = false;

        // Saved state wins over the arguments, so a typed value survives recreation. The keys
        // match those written in onSaveInstanceState.
        Bundle args = savedInstanceState;
        if (args == null) args = this.getArguments();
        if (args != null) {
            decimalDigits = args.getInt("arg_dialog_digit", 3);
            currentValue = args.getString("arg_dialog_ext", "0");
            weightMode = args.getBoolean("arg_dialog_is_weight", false);
        }

        this.scaleHandler = new WeakCallbackHandler(this);


        Log.v("SUNMI", "sunmiScaleManager >> " + scaleManager);

        Log.v("SUNMI", "sunmiScaleManager.connectService >> ");
        // Connects on every creation, whatever weightMode is. The listener only logs, so
        // connection state is not tracked here.
        scaleManager.connectService(new ScaleConnector.ScaleConnectionListener() {

            @Override
            public void onConnected() {
                Log.v("SUNMI", "connect to scale");
            }

            @Override
            public void onDisconnected() {
                Log.v("SUNMI", "disconnect from scale");
            }
        });

        Log.v("SUNMI", "sunmiScaleManager.connectService << ");
        Log.v("SUNMI", "sunmiScaleManager >> " + scaleManager);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_input_scale, container, false);
    }

    /**
     * Writes under the same keys that onCreate reads, so digits, value and mode are restored
     * together.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("arg_dialog_digit", this.decimalDigits);
        outState.putString("arg_dialog_ext", this.currentValue);
        outState.putBoolean("arg_dialog_is_weight", this.weightMode);
        super.onSaveInstanceState(outState);
    }


    public void onStart() {
        super.onStart();
        FragmentActivity act = this.getActivity();
        if (act == null) throw new NullPointerException("act == null");
        // The receiver and the binding are set up only in weight mode with the scale enabled.
        // onStop checks the same condition before undoing them.
        if (isScaleReady()) {
            IntentFilter sf = new IntentFilter();
            sf.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
            sf.addAction("com.felhr.usbservice.NO_USB");
            sf.addAction("com.felhr.usbservice.USB_DISCONNECTED");
            sf.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
            sf.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
            // From O onward the receiver is registered with RECEIVER_NOT_EXPORTED, which limits it
            // to broadcasts from within the app.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                act.registerReceiver(usbReceiver, sf, Context.RECEIVER_NOT_EXPORTED);
            } else {
                act.registerReceiver(usbReceiver, sf);
            }
            startAndBindService(act, LibScaleUsbService.class, scaleConnection, null);
        }
    }

    public void onStop() {
        super.onStop();
        Context act = getActivity();
        if (act == null) throw new NullPointerException("act == null");
        // Unregistering and unbinding rely on isScaleReady giving the same answer as it did in
        // onStart.
        if (isScaleReady()) {
            act.unregisterReceiver(usbReceiver);
            act.unbindService(scaleConnection);
        }
    }

    /**
     * 在 view 已经创建完了才触发的回调
     */
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.tvTitle);
        titleView.setText(getTitle());

        Button btnOk = view.findViewById(R.id.action_confirm);
        Button btnCancel = view.findViewById(R.id.action_cancel);
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        inputLayout = view.findViewById(R.id.etValueLayout);
        weightView = view.findViewById(R.id.weightValue);

        // inputLayout and weightView must be looked up before this call, because the watcher uses
        // both.
        addValidationWatcher();
        weightView.setText(currentValue);

        scaleIndicator = view.findViewById(R.id.ivScaleStatus);

        view.findViewById(R.id.action_read_weight_on_scale1).setOnClickListener(this);

        resetButton = view.findViewById(R.id.action_read_weight_on_scale2);
        resetButton.setOnClickListener(this);

        // scaleIndicator and resetButton must be found before this call, because
        // updateScaleIndicator uses both fields directly.
        updateScaleIndicator();
        view.findViewById(R.id.action_delete).setOnClickListener(this);
        view.findViewById(R.id.action_dot).setOnClickListener(this);
        view.findViewById(R.id.action_0).setOnClickListener(this);
        view.findViewById(R.id.action_1).setOnClickListener(this);
        view.findViewById(R.id.action_2).setOnClickListener(this);
        view.findViewById(R.id.action_3).setOnClickListener(this);
        view.findViewById(R.id.action_4).setOnClickListener(this);
        view.findViewById(R.id.action_5).setOnClickListener(this);
        view.findViewById(R.id.action_6).setOnClickListener(this);
        view.findViewById(R.id.action_7).setOnClickListener(this);
        view.findViewById(R.id.action_8).setOnClickListener(this);
        view.findViewById(R.id.action_9).setOnClickListener(this);
        view.findViewById(R.id.action_clear_all).setOnClickListener(this);

    }


    /**
     * Reports the tare value, not the net value. It is divided by 1000, and the text is sent as
     * message 5 so handleMessage can put it in the title. The connector is disconnected after one
     * reading.
     */
    private void requestSunmiWeight() {
        try {
            scaleManager.getData(new ScaleCallback.ScaleDataListener() {

                @Override
                public void onScaleData(int net, int tare, int status) throws RemoteException {
                    Log.v("SUNMI", "value on scale(net) >> " + net);
                    Log.v("SUNMI", "value on scale(tare) >> " + tare);
                    Log.v("SUNMI", "value on scale(status) >> " + status);
                    double num = 0.0;
                    try {
                        num=tare;
                    } catch (NumberFormatException e) {
                    }
                    String strWeight = NumberUtils.formatDecimal(num/1000, 3);

                    scaleHandler.obtainMessage(5, strWeight).sendToTarget();
                    // disconnect
                    scaleManager.disconnect();
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts from a default state of indicator shown and reset button hidden. For the SUNMI_S2
     * model in ready mode, both are shown and a tare reading is requested. For other models, the
     * indicator is shown only when ScaleSettings reports a connected USB scale.
     */
    private void updateScaleIndicator() {
        scaleIndicator.setVisibility(View.VISIBLE);
        resetButton.setVisibility(View.GONE);

        if (isScaleReady() && ScaleSettings.getScaleModel().equals("SUNMI_S2")) {
            scaleIndicator.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);

            requestSunmiWeight();
        } else {
            if (isScaleReady() && ScaleSettings.isScaleConnected(usbManager)) {
                scaleIndicator.setVisibility(View.VISIBLE);
            } else {
                scaleIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both weight mode and the global scale setting must be on; otherwise every scale feature
     * stays off.
     */
    private boolean isScaleReady() {
        boolean isScale = this.weightMode;
        boolean ready = isScale && ScaleSettings.isScaleEnabled();
        return ready;
    }

    /**
     * Codes 0 to 5 return true; any other code returns false so the handler falls through. Codes 0
     * to 2 are accepted but change nothing.
     */
    public boolean handleMessage(Message msg) {
        boolean isHandled = true;
        String str;
        switch (msg.what) {
            case 0:
            case 1:
            case 2:
                break;
            case 3: {
                String dataFromScale = (String) msg.obj;

                // 10 is '\n'. Text without it accumulates. At each one, the buffered line is kept
                // only if it has 'k' and no '/', then the buffer is cleared and the rest of the
                // chunk is processed.
                int lineEnd;
                // Example: with an empty buffer, the chunk "1.250kg\nST" stores "1.250kg", clears
                // the buffer, and leaves "ST" waiting for its newline.
                while ((lineEnd = dataFromScale.indexOf(10)) >= 0) {
                    lineBuffer.append(dataFromScale, 0, lineEnd);
                    if (lineBuffer.toString().contains("k") && !lineBuffer.toString().contains("/")) {
                        if (!rawScaleData.equals(lineBuffer.toString())) {
                            rawScaleData = lineBuffer.toString();
                        }
                        if (casReadPending) {
                            casReplyArrived = true;
                            readScaleMass();
                        }
                    }
                    lineBuffer = new StringBuilder();
                    dataFromScale = dataFromScale.substring(lineEnd + 1);
                }
                lineBuffer.append(dataFromScale);
                // For VAGAR the current partial buffer always overwrites rawScaleData, so right
                // after a newline it holds only the text that follows it.
                if(ScaleSettings.getScaleModel().equals("VAGAR")){
                    rawScaleData = lineBuffer.toString();
                }
                Log.d("scale", "handleMessage: " + lineBuffer.toString());
                break;
            }
            // An empty string resets the value to "0". Otherwise only the text view changes,
            // because the callback has already set currentValue.
            case 4: {
                str = (String) msg.obj;
                if (TextUtils.isEmpty(str)) {
                    resetValue();
                } else {
                    weightView.setText(str);
                }

                break;
            }
            case 5: {
                str = (String) msg.obj;
                // An empty or zero tare leaves the plain title; a tare of "0.150" gives "<title>
                // (T:0.150)".
                if (TextUtils.isEmpty(str) || str.equals("0.000")) {
                    titleView.setText(getTitle());
                } else {
                    titleView.setText(getTitle() + " (T:" + str + ")");
                }

                break;
            }
            default:
                isHandled = false;

        }

        return isHandled;
    }
}

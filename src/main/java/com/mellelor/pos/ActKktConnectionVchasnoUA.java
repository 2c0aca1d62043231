/*
 * Lets the user enter an IP address and device name for the Vchasno link, test the connection, and
 * return the chosen settings to the caller. The fields start from the values stored in VchasnoApi.
 * Connect validates both fields, then calls VchasnoApi.connect behind a spinner the user cannot
 * close. The values are written back to VchasnoApi and sent as result extras only after the user
 * confirms the success dialog. The localhost switch drives the IP field, and Disconnect clears the
 * localhost flag and device name and ends with RESULT_OK.
 */
package com.mellelor.pos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.resources.BaseDialogActivity;

import com.mellelor.pos.lib.LibApp;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import vchasno.VchasnoApi;

public class ActKktConnectionVchasnoUA extends BaseDialogActivity implements View.OnClickListener {

    /**
     * Extra keys under which a successful connect returns the IP text, the device name and the
     * localhost flag.
     */
    public static final String KEY_IP = "ActKktConnectionVchasnoUA.KEY_IP";
    public static final String KEY_DEVICE_NAME = "ActKktConnectionVchasnoUA.KEY_DEVICE_NAME";
    public static final String KEY_LOCALHOST = "ActKktConnectionVchasnoUA.KEY_LOCALHOST";


    private TextInputEditText ipInput;
    private TextInputLayout ipLayout;
    private TextInputEditText deviceNameInput;
    private TextInputLayout deviceNameLayout;
    private SwitchCompat localhostSwitch;


    private void onNavigateBack(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs on direct switch taps and on every setChecked call that changes the state, including
     * the one in onCreate. Turning the switch off re-enables the field but keeps its current text,
     * so "localhost" stays until the user edits it.
     */
    private void onLocalhostToggled(CompoundButton buttonView, boolean isChecked) {
        Log.v("VCHASNO", "setOnCheckedChangeListener check >> " + isChecked);

        if (isChecked) {
            ipInput.setText("localhost");
            ipInput.setEnabled(false);

        } else {
            ipInput.setEnabled(true);
            ipInput.requestFocus();
            toggleKeyboard();
        }

    }

    /**
     * A null Editable gives "", so validateAndSubmit treats it like an empty field; surrounding
     * spaces are dropped.
     */
    private String getDeviceName() {

        String deviceName = "";
        Editable editable = deviceNameInput.getText();
        if (editable != null) {
            deviceName = editable.toString().trim();
        }

        return deviceName;
    }

    private String getIpAddress() {

        String ipAddress = "";
        Editable editable = ipInput.getText();
        if (editable != null) {
            ipAddress = editable.toString().trim();
        }

        return ipAddress;
    }

    /**
     * Old errors are cleared first, so a field fixed since the last attempt stops showing one.
     * Checks run in order and stop at the first failure: with both fields empty, only the IP field
     * is flagged and focused.
     */
    private void validateAndSubmit() {

        ipLayout.setError(null);
        deviceNameLayout.setError(null);

        if (TextUtils.isEmpty(getIpAddress())) {
            ipLayout.setError(getString(R.string.msg_field_must_notnull));
            ipInput.requestFocus();
            ipInput.selectAll();
            return;
        }

        if (TextUtils.isEmpty(getDeviceName())) {
            deviceNameLayout.setError(getString(R.string.msg_field_must_notnull));
            deviceNameInput.requestFocus();
            deviceNameInput.selectAll();
            return;
        }

        // Both values are read again from the inputs, already trimmed by the getters.
        connectToKkt(getIpAddress(), getDeviceName(), "cashier");
    }

    /**
     * The spinner cannot be dismissed by the user, so it stays until VchasnoApi answers through
     * one of the two callbacks. Each callback closes the spinner first, if it is still showing.
     */
    private void connectToKkt(String ip, String deviceName, String role) {

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.msg_pleasewait));
        progress.setCancelable(false);
        progress.show();

        VchasnoApi.connect(ip, deviceName, new VchasnoApi.Callback() {
            @Override
            public void onError(String errorCode, String errorMessage) {

                // Any exception while closing the spinner or showing the alert is printed and
                // swallowed. The title joins the error word and the code: code "404" gives the
                // error string followed by " 404".
                try {

                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActKktConnectionVchasnoUA.this);
                    builder.setTitle(LibApp.getInstance().getString(R.string.error) + " " + errorCode);
                    // An empty error message falls back to the generic message.
                    builder.setMessage(TextUtils.isEmpty(errorMessage)?LibApp.getInstance().getString(R.string.msg_error_occured):errorMessage);
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onSuccess(JSONObject res) {

                // The confirmation dialog is not cancelable, so its OK button is the only way on
                // from here.
                try {

                    if (progress.isShowing()) {
                        progress.dismiss();
                    }

                    DialogInterface.OnClickListener onPositiveButtonClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Values are read from the widgets when OK is pressed and stored in
                            // VchasnoApi first, so the next opening of this screen shows them. The
                            // same trimmed values then go back to the caller as extras.
                            VchasnoApi.setLocalhost(localhostSwitch.isChecked());
                            VchasnoApi.setIp(ipInput.getText().toString().trim());
                            VchasnoApi.setDeviceName(deviceNameInput.getText().toString().trim());

                            Intent data = new Intent();
                            data.putExtra(KEY_LOCALHOST, localhostSwitch.isChecked());
                            data.putExtra(KEY_IP, ipInput.getText().toString().trim());
                            data.putExtra(KEY_DEVICE_NAME, deviceNameInput.getText().toString().trim());
                            setResult(RESULT_OK, data);
                            finish();

                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActKktConnectionVchasnoUA.this);
                    builder.setMessage(LibApp.getInstance().getString(R.string.message_online_you_have_connection_with_kkt));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.action_ok, onPositiveButtonClickListener);
                    builder.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Unlike a successful connect, RESULT_OK comes with no data Intent here. The IP stays stored
     * in VchasnoApi.
     */
    private void disconnect() {
        VchasnoApi.setLocalhost(false);
        VchasnoApi.setDeviceName("");
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Tapping the row flips the switch, which in turn runs onLocalhostToggled through the
            // change listener.
            case R.id.ll_localhost: {
                Log.v("VCHASNO", "ll_localhost click >> ");
                localhostSwitch.setChecked(!localhostSwitch.isChecked());
                break;
            }

            // The switch toggles itself on tap and its change listener does the work, so this case
            // only logs.
            case R.id.switch_localhost: {
                Log.v("VCHASNO", "switch_localhost click >> ");
                break;
            }

            case R.id.btn_disconnect: {
                disconnect();
                break;
            }

            case R.id.btn_connect: {
                validateAndSubmit();
                break;
            }

        }

    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actkkt_connection_vchasno_ua);

        setupToolbar();

        deviceNameLayout = (TextInputLayout) findViewById(R.id.device_name_layout);
        ipLayout = (TextInputLayout) findViewById(R.id.ip_layout);

        ipInput = (TextInputEditText) findViewById(R.id.input_ip);
        deviceNameInput = (TextInputEditText) findViewById(R.id.input_device_name);

        localhostSwitch = (SwitchCompat) findViewById(R.id.switch_localhost);
        localhostSwitch.setOnClickListener(this);
        // The listener is attached before the stored state is applied below, so restoring a
        // checked state also fills and locks the IP field.
        localhostSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onLocalhostToggled(buttonView, isChecked));

        findViewById(R.id.ll_localhost).setOnClickListener(this);
        findViewById(R.id.btn_connect).setOnClickListener(this);
        findViewById(R.id.btn_disconnect).setOnClickListener(this);

        // IP text is set before the switch state. When the stored localhost flag is true and the
        // switch changes to checked, the listener overwrites the restored IP with "localhost".
        ipInput.setText(VchasnoApi.getIp());
        deviceNameInput.setText(VchasnoApi.getDeviceName());
        localhostSwitch.setChecked(VchasnoApi.isLocalhost());

    }

    /**
     * The home item cancels, the same as the toolbar navigation icon.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}

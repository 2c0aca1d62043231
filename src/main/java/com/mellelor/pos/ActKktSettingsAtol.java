/*
 * Lets the user view and change the settings of an ATOL fiscal register through AtolUtils. On each
 * onStart, the device settings are read asynchronously into the settings field. The tax-mode list
 * is then rebuilt from the supported-tax bitmask, and the values are pushed into the checkboxes
 * and spinners. Each user change goes through a setter that builds a new DeviceSettings, copying
 * every field but one, and writes it back with saveSettings, which reloads from the device if the
 * write fails. OFD connection details are edited in ActKktOfd, launched for a result, and the
 * status button formats a JSON exchange-status reply into a dialog.
 */
package com.mellelor.pos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.atol.AtolUtils;
import app.atol.DeviceSettings;
import app.resources.BaseDialogActivity;

import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import w0.NumberUtils;

/**
 * Serves as the click listener and the checkbox listener for its own views, and dispatches on the
 * view id in onClick and onCheckedChanged.
 */
public class ActKktSettingsAtol extends BaseDialogActivity implements View.OnClickListener
        , CompoundButton.OnCheckedChangeListener {

    /**
     * mFlagBoxA mirrors isPrintReceipt and mFlagBoxB mirrors isPrintShiftReport, in both
     * applySettingsToViews and onActivityResult.
     */
    private CheckBox mFlagBoxA;
    private CheckBox mFlagBoxB;
    /**
     * The position of mSpTaxSystem plus one is stored as the OFD channel, not as a tax system,
     * while mSpTaxMode picks the default tax system among the values held in listTaxModes.
     */
    private Spinner mSpTaxSystem;
    private Spinner mSpTaxMode;
    /**
     * Backing list handed by reference to adapterTaxMode, so refreshTaxModes mutates it in place
     * and must notify the adapter afterwards.
     */
    private final List<Integer> listTaxModes = new ArrayList<>();
    private TaxModeAdapter adapterTaxMode;
    private SwitchCompat mSwitchTestMode;

    /**
     * Finds swTestMode inside the subtree of the clicked view and flips it, and that change then
     * reaches onCheckedChangeSwitchTestMode.
     */
    private static void onClickSwitchTestMode(View v) {
        SwitchCompat switchTest = v.findViewById(R.id.swTestMode);
        switchTest.setChecked(!switchTest.isChecked());
    }

    /**
     * Writes the test-mode flag to AtolUtils at once, with no device write, progress dialog or
     * settings copy.
     */
    private static void onCheckedChangeSwitchTestMode(CompoundButton o, boolean isChecked) {
        AtolUtils.setTestMode(isChecked);
    }

    /**
     * Items stay as raw int tax-mode values and only the displayed text is replaced, so a spinner
     * position maps straight back to a value through listTaxModes.
     */
    private static class TaxModeAdapter extends ArrayAdapter<Integer> {

        TaxModeAdapter(Context context, int resource, List<Integer> data) {
            super(context, resource, data);
        }

        /**
         * Each known single-bit value, and the placeholder 0, gets a fixed label; any other value,
         * including null, falls back to String.valueOf, so 64 is shown as "64" and null as "null".
         */
        private String taxModeLabel(Integer mode) {
            if (mode != null) {
                switch (mode) {
                    case 0:
                        return "Не выбрана";
                    case 1:
                        return "Общая СНО";
                    case 2:
                        return "Упрощённая СНО (Доход)";
                    case 4:
                        return "Упрощённая СНО (Доход минус Расход)";
                    case 8:
                        return "Единый налог на вменённый доход";
                    case 16:
                        return "Единый сельскохозяйственный налог";
                    case 32:
                        return "Патентная система налогообложения";
                }
            }
            return String.valueOf(mode);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Keeps the TextView that super inflates from the layout resource and only swaps its
            // text, the same way as in getView below.
            View view = super.getDropDownView(position, convertView, parent);
            TextView textView = (TextView) view;
            Integer item = getItem(position);
            textView.setText(taxModeLabel(item));
            return view;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view;
            Integer item = getItem(position);
            textView.setText(taxModeLabel(item));
            return view;
        }
    }

    /**
     * Sets RESULT_CANCELED explicitly before finishing; the toolbar navigation button uses this
     * path.
     */
    private void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onDone() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Ports travel as strings because onActivityResult reads them back with getStringExtra and
     * parses them with NumberUtils.parseInt. The name and INN flags are passed as false.
     */
    private Intent buildConfigureIntent(DeviceSettings deviceSettings) {
        final Intent intent = new Intent(getApplicationContext(), ActKktOfd.class);
        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_HOST", deviceSettings.getOfdAddress());
        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_PORT", String.valueOf(deviceSettings.getOfdPort()));
        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_ISM_HOST", deviceSettings.getIsmAddress());
        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_ISM_PORT", String.valueOf(deviceSettings.getIsmPort()));
        intent.putExtra("com.mellelor.pos.ActKktOfd.FFD_VERSION", deviceSettings.getFfdVersion());
        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_DNS", deviceSettings.getOfdDns());
        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_NAME_VISIBLE", false);
        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_INN_VISIBLE", false);
        return intent;
    }

    /**
     * Last settings known from the device. It is null before the first read finishes and after a
     * failed read, and while it is null every setter does nothing, so view changes made then are
     * not written.
     */
    private DeviceSettings settings;

    /**
     * Compares with the current value first, so the setChecked calls in applySettingsToViews,
     * which restore the stored value, do not start a write. The new copy is assigned to the field
     * before the asynchronous write, and a failed write restores the field through loadSettings.
     */
    private void setFlagB(boolean value) {
        if (settings != null && settings.isPrintShiftReport() != value) {
            settings = new DeviceSettings(
                    settings.getOfdAddress()
                    , settings.getOfdPort()
                    , settings.getIsmAddress()
                    , settings.getIsmPort()
                    , settings.getOfdDns()
                    , settings.getOfdChannel()
                    , settings.isPrintReceipt()
                    , value
                    , settings.getDefaultTaxSystem()
                    , settings.getFnTaxSystems()
                    , settings.getFfdVersion()

            );

            saveSettings(settings);
        }
    }

    /**
     * Same pattern as setFlagB, but it replaces only the print-receipt flag.
     */
    private void setFlagA(boolean value) {
        if (settings != null && settings.isPrintReceipt() != value) {
            settings = new DeviceSettings(
                    settings.getOfdAddress()
                    , settings.getOfdPort()
                    , settings.getIsmAddress()
                    , settings.getIsmPort()
                    , settings.getOfdDns()
                    , settings.getOfdChannel()
                    , value
                    , settings.isPrintShiftReport()
                    , settings.getDefaultTaxSystem()
                    , settings.getFnTaxSystems()
                    , settings.getFfdVersion()

            );

            saveSettings(settings);
        }
    }

    /**
     * Replaces the OFD channel despite its name; it gets the position of mSpTaxSystem plus one, so
     * position 0 stores channel 1.
     */
    private void setSelectedTaxSystemMode(int value) {
        if (settings != null && settings.getOfdChannel() != value) {
            settings = new DeviceSettings(
                    settings.getOfdAddress()
                    , settings.getOfdPort()
                    , settings.getIsmAddress()
                    , settings.getIsmPort()
                    , settings.getOfdDns()
                    , value
                    , settings.isPrintReceipt()
                    , settings.isPrintShiftReport()
                    , settings.getDefaultTaxSystem()
                    , settings.getFnTaxSystems()
                    , settings.getFfdVersion()
            );

            saveSettings(settings);
        }
    }

    /**
     * The parameter shadows the field. A spinner dialog that cannot be cancelled blocks the screen
     * during the asynchronous write. When called from a setter the field already holds the new
     * value, but from onActivityResult the field only changes once the write succeeds.
     */
    private void saveSettings(DeviceSettings settings) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.message_wait_for_completion));
        progressDialog.setCancelable(false);

        progressDialog.show();
        Context ctx = getApplicationContext();

        AtolUtils.writeDeviceSettingsAsync(ctx, settings, new AtolUtils.OperationCallback() {
            @Override
            public void onSuccess() {
                // Assigns the written copy to the field, which is what makes the merged settings
                // from onActivityResult current.
                ActKktSettingsAtol.this.settings = settings;
                // An exception from dismiss is only printed, so the field assignment above still
                // stands.
                try {
                    progressDialog.dismiss();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            @Override
            public void onError(final int errorCode, String errorDescription) {
                try {
                    progressDialog.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(ActKktSettingsAtol.this);
                    alert.setTitle(R.string.title_error);
                    alert.setMessage(errorDescription);
                    alert.setPositiveButton(R.string.btn_negative, null);
                    alert.show();
                    // Reads the device again so that the field and the views return to what the
                    // device actually holds, which drops the local change that failed to write.
                    loadSettings();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
    }

    private void setTaxMode(int value) {
        if (settings != null && settings.getDefaultTaxSystem() != value) {
            settings = new DeviceSettings(
                    settings.getOfdAddress()
                    , settings.getOfdPort()
                    , settings.getIsmAddress()
                    , settings.getIsmPort()
                    , settings.getOfdDns()
                    , settings.getOfdChannel()
                    , settings.isPrintReceipt()
                    , settings.isPrintShiftReport()
                    , value
                    , settings.getFnTaxSystems()
                    , settings.getFfdVersion()
            );

            saveSettings(settings);
        }
    }

    /**
     * The tax list is rebuilt before the views are updated, because applySettingsToViews looks up
     * the index of the default tax system in listTaxModes.
     */
    private void loadSettings() {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.message_wait_for_completion));
        progressDialog.setCancelable(false);

        progressDialog.show();
        Context ctx = getApplicationContext();

        AtolUtils.readDeviceSettingsAsync(ctx, new AtolUtils.SettingsCallback() {
            @Override
            public void onSettingsRead(DeviceSettings readedSettings) {
                settings = readedSettings;
                try {
                    progressDialog.dismiss();
                } catch (Exception x) {
                    x.printStackTrace();
                }
                refreshTaxModes(settings);
                applySettingsToViews(settings);
            }

            @Override
            public void onError(final int errorCode, String errorDescription) {
                // Clearing the field makes every setter a no-op and sends applySettingsToViews
                // into its default branch.
                settings = null;
                try {
                    progressDialog.dismiss();
                } catch (Exception x) {
                    x.printStackTrace();
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(ActKktSettingsAtol.this);
                alert.setTitle(R.string.title_error);
                alert.setMessage(errorDescription);
                alert.setPositiveButton(R.string.btn_negative, null);
                alert.show();

                applySettingsToViews(settings);
            }
        });
    }

    /**
     * Builds the list in ascending bit order; a mask of 5 gives [1, 4], and a mask of 0 gives an
     * empty saved set and a list holding only the placeholder 0.
     */
    private void refreshTaxModes(DeviceSettings settings) {
        // each set bit of the mask is one supported tax system
        final int taxModes = settings.getFnTaxSystems();
        listTaxModes.clear();
        if ((taxModes & 1) == 1)
            listTaxModes.add(1);
        if ((taxModes & 2) == 2)
            listTaxModes.add(2);
        if ((taxModes & 4) == 4)
            listTaxModes.add(4);
        if ((taxModes & 8) == 8)
            listTaxModes.add(8);
        if ((taxModes & 16) == 16)
            listTaxModes.add(16);
        if ((taxModes & 32) == 32)
            listTaxModes.add(32);

        Set<String> set = new HashSet<>();
        for (Integer l : listTaxModes) {
            set.add(AtolUtils.getTaxSystemCode(l));
        }

        // The set is saved before the placeholder is added, so it only ever holds codes for
        // systems that are present in the mask.
        AtolUtils.saveSnoSet(set);

        if (listTaxModes.isEmpty())
            listTaxModes.add(0);
        // Needed because the adapter holds this same list and is not told about the in-place
        // changes otherwise.
        adapterTaxMode.notifyDataSetChanged();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.txtKktSettingsTitleAtol);
        toolbar.setNavigationOnClickListener(view -> onCancel());
    }

    /**
     * The setChecked and setSelection calls here fire the listeners, and the setters then ignore
     * them because the values already match. An OFD channel of 2, for example, selects position 1.
     */
    private void applySettingsToViews(DeviceSettings settings) {
        if (settings != null) {
            mFlagBoxA.setChecked(settings.isPrintReceipt());
            mFlagBoxB.setChecked(settings.isPrintShiftReport());

            mSpTaxSystem.setSelection(settings.getOfdChannel() - 1);

            int selectedTaxMode = settings.getDefaultTaxSystem();

            // Linear search for the stored default; if it is not in the list, the spinner keeps
            // whatever it had selected before.
            for (int i = 0; i < listTaxModes.size(); ++i) {
                int nTaxMode = listTaxModes.get(i);
                if (nTaxMode == selectedTaxMode) {
                    mSpTaxMode.setSelection(i);
                    break;
                }
            }
        } else {

            // Fallback when no settings are loaded; the listeners still fire, but with the field
            // null nothing is written.
            mFlagBoxA.setChecked(false);
            mFlagBoxB.setChecked(false);
            mSpTaxSystem.setSelection(4);
            mSpTaxMode.setSelection(0);
        }
    }

    /**
     * Opens ActKktOfd with request code 7, which onActivityResult matches. If no settings are
     * loaded yet, it reads them first and launches from the callback; a failed read only shows the
     * error.
     */
    private void openOfdSettings() {
        if (settings != null)
            startActivityForResult(
                    buildConfigureIntent(settings)
                    , 7);
        else {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(LibApp.getInstance().getString(R.string.message_wait_for_completion));
            progressDialog.setCancelable(false);

            progressDialog.show();
            Context ctx = getApplicationContext();

            AtolUtils.readDeviceSettingsAsync(ctx, new AtolUtils.SettingsCallback() {
                @Override
                public void onSettingsRead(DeviceSettings readedSettings) {
                    // Stores the read settings, but unlike loadSettings it neither rebuilds the
                    // tax list nor refreshes the views.
                    settings = readedSettings;
                    try {
                        progressDialog.dismiss();
                        startActivityForResult(
                                buildConfigureIntent(settings)
                                , 7);
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }

                @Override
                public void onError(final int errorCode, String errorDescription) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(ActKktSettingsAtol.this);
                    alert.setTitle(R.string.title_error);
                    alert.setMessage(errorDescription);
                    alert.setPositiveButton(R.string.btn_negative, null);
                    alert.show();

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are passed over, and a cancelled result or missing data leaves the
        // settings untouched.
        if (requestCode == 7) {
            if (resultCode == RESULT_OK && data != null) {
                String ofd_host = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_HOST");
                String ofd_port = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_PORT");
                String ofd_ism_host = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_ISM_HOST");
                String ofd_ism_port = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_ISM_PORT");

                String ofd_dns = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_DNS");

                // the spinner position maps to a tax mode value from the list
                int taxModePosition = mSpTaxMode.getSelectedItemPosition();
                // A position outside the list, such as -1 when nothing is selected, is used as the
                // tax value itself.
                int taxMode = taxModePosition >= 0 && taxModePosition < listTaxModes.size()
                        ? listTaxModes.get(taxModePosition) : taxModePosition;

                // Builds the full settings from the returned OFD fields plus the current view
                // state. The result is stored in the settings field once the device write
                // succeeds.
                saveSettings(
                        new DeviceSettings(
                                ofd_host != null ? ofd_host : ""
                                , NumberUtils.parseInt(ofd_port, 0)
                                , ofd_ism_host != null ? ofd_ism_host : ""
                                , NumberUtils.parseInt(ofd_ism_port, 0)

                                , ofd_dns != null ? ofd_dns : ""
                                , mSpTaxSystem.getSelectedItemPosition() + 1
                                , mFlagBoxA.isChecked()
                                , mFlagBoxB.isChecked()
                                , taxMode
                                , settings != null ? settings.getFnTaxSystems() : 0
                                , settings != null ? settings.getFfdVersion() : 0

                        ));
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton o, boolean isChecked) {
        // A null source maps to id 0, which matches neither checkbox, so nothing happens.
        switch (o != null ? o.getId() : 0) {
            case R.id.ckbFlagA:
                setFlagA(isChecked);
                break;
            case R.id.ckbFlagB:
                setFlagB(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v != null ? v.getId() : 0;
        switch (viewId) {
            case R.id.btnOFDSettings:
                openOfdSettings();
                break;
            case R.id.btnDone:

                // Keeps ATOL (mode 0) as the selected register and closes any open connection
                // before finishing with RESULT_OK.
                DeviceMode.setMode(0);

                // The connection is closed only while AtolUtils reports it open, and the null
                // callback means no result is awaited before finishing.
                if (AtolUtils.isConnected()) {
                    AtolUtils.closeConnection(getApplicationContext(), null);
                }
                onDone();
                break;
            case R.id.btnStatusKKT:
                showKktStatus();
                break;
            default:
                // Ids that match no button are logged and otherwise ignored.
                Log.e("ActKktSettingsAtol", "default: " + viewId);
                break;
        }
    }

    /**
     * Requests the OFD exchange status and turns the JSON reply into a message of one line per
     * fact, shown in a dialog.
     */
    private void showKktStatus() {
        final Resources res = getResources();

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.message_wait_for_completion));
        progressDialog.setCancelable(false);

        progressDialog.show();

        AtolUtils.queryOfdExchangeStatus(getApplicationContext(), new AtolUtils.JsonCallback() {
            @Override
            public void onJsonReceived(JSONObject jsonRoot) {
                try {
                    progressDialog.dismiss();
                } catch (Exception x) {
                    x.printStackTrace();
                }

                int notSentCount;
                String notSentFirstDocNumber = null;
                String notSentFirstDocDateTime = null;
                int fnCode_;
                int networkCode_;
                int ofdCode_;

                String fnDescription = "";
                String networkDescription = "";
                String ofdDescription = "";

                StringBuilder builder = new StringBuilder();

                // Without a "status" object no queue lines are added; a missing document number
                // becomes -1 and a missing date becomes "-".
                JSONObject statusObj = jsonRoot.optJSONObject("status");
                if (statusObj != null) {
                    notSentCount = statusObj.optInt("notSentCount", 0);
                    notSentFirstDocNumber = String.valueOf(statusObj.optInt("notSentFirstDocNumber", -1));
                    notSentFirstDocDateTime = statusObj.optString("notSentFirstDocDateTime", "-");

                    builder.append(res.getString(R.string.msgNotSentCount, String.valueOf(notSentCount)) + "\n");

                    // The first unsent document is only described when the queue is not empty.
                    if (notSentCount > 0) {
                        builder.append(res.getString(R.string.msgNotSentFirstDocNumber, notSentFirstDocNumber) + "\n");
                        builder.append(res.getString(R.string.msgNotSentFirstDocDateTime, notSentFirstDocDateTime) + "\n");
                    }
                }

                // Each of the "fn", "network" and "ofd" objects is optional, and its code stays 0
                // when absent, which keeps its lines out of the message.
                JSONObject errorsObj = jsonRoot.optJSONObject("errors");
                if (errorsObj != null) {
                    String fnCommandCode = String.valueOf(errorsObj.optInt("fnCommandCode", 0));
                    String documentNumber = String.valueOf(errorsObj.optInt("documentNumber", 0));

                    fnCode_ = 0;
                    networkCode_ = 0;
                    ofdCode_ = 0;

                    JSONObject fnObj = errorsObj.optJSONObject("fn");
                    if (fnObj != null) {
                        fnCode_ = fnObj.optInt("code", 0);
                        fnDescription = fnObj.optString("description", "");
                    }
                    JSONObject networkObj = errorsObj.optJSONObject("network");
                    if (networkObj != null) {
                        networkCode_ = networkObj.optInt("code", 0);
                        networkDescription = networkObj.optString("description", "");
                    }
                    JSONObject ofdObj = errorsObj.optJSONObject("ofd");
                    if (ofdObj != null) {
                        ofdCode_ = ofdObj.optInt("code", 0);
                        ofdDescription = ofdObj.optString("description", "");
                    }

                    // The document and command header is added once if any code is nonzero; codes
                    // fn 0, network 3 and ofd 0 give four lines, the header pair and then the
                    // network code and description.
                    if (fnCode_ != 0 || networkCode_ != 0 || ofdCode_ != 0) {
                        builder.append(res.getString(R.string.msgErrorByDocument, documentNumber) + "\n");
                        builder.append(res.getString(R.string.msgErrorByFnCommand, fnCommandCode) + "\n");
                    }

                    if (fnCode_ != 0) {
                        builder.append(res.getString(R.string.msgFnCode, String.valueOf(fnCode_)) + "\n");
                        builder.append(res.getString(R.string.msgFnDescription, fnDescription) + "\n");
                    }
                    if (networkCode_ != 0) {
                        builder.append(res.getString(R.string.msgNetworkCode, String.valueOf(networkCode_)) + "\n");
                        builder.append(res.getString(R.string.msgNetworkDescription, networkDescription) + "\n");
                    }
                    if (ofdCode_ != 0) {
                        builder.append(res.getString(R.string.msgOfdCode, String.valueOf(ofdCode_)) + "\n");
                        builder.append(res.getString(R.string.msgOfdDescription, ofdDescription) + "\n");
                    }
                }

                // The dialog is shown even when neither object was present and the message is
                // empty.
                AlertDialog.Builder alert = new AlertDialog.Builder(ActKktSettingsAtol.this);
                alert.setTitle(R.string.title_kkt_status);
                alert.setMessage(builder.toString());
                alert.setPositiveButton(R.string.btn_negative, null);
                alert.show();

            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                try {
                    progressDialog.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(ActKktSettingsAtol.this);
                    alert.setTitle(R.string.title_error);
                    alert.setMessage(errorDescription);
                    alert.setPositiveButton(R.string.btn_negative, null);
                    alert.show();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
    }

    /**
     * Wires the views here, while the first read happens in onStart, so every view field is set
     * before loadSettings can touch it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_settings_atol);
        setupToolbar();

        View view = findViewById(R.id.btnSwitchTestMode);
        view.setOnClickListener(ActKktSettingsAtol::onClickSwitchTestMode);


        (mSwitchTestMode = findViewById(R.id.swTestMode)).setChecked(AtolUtils.isTestMode());
        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not call setTestMode.
        mSwitchTestMode.setOnCheckedChangeListener(ActKktSettingsAtol::onCheckedChangeSwitchTestMode);

        // The adapter is built around the still-empty list; it fills on the first successful read.
        adapterTaxMode = new TaxModeAdapter(this, R.layout.simple_spinner_dropdown_item_atol, listTaxModes);

        mFlagBoxA = findViewById(R.id.ckbFlagA);
        mFlagBoxB = findViewById(R.id.ckbFlagB);

        mSpTaxSystem = findViewById(R.id.spnTaxSystem);
        mSpTaxMode = findViewById(R.id.spnTaxMode);

        mSpTaxMode.setAdapter(adapterTaxMode);

        mFlagBoxA.setOnCheckedChangeListener(this);
        mFlagBoxB.setOnCheckedChangeListener(this);

        // Selections, including those made by applySettingsToViews, go through
        // setSelectedTaxSystemMode, whose equality and null checks absorb the ones that change
        // nothing.
        mSpTaxSystem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setSelectedTaxSystemMode(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSpTaxMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards the index against a list that was rebuilt or emptied; the placeholder 0
                // can still be selected and written if it differs from the stored default.
                final int nCount = position >= 0 && position < listTaxModes.size() ? listTaxModes.size() : 0;
                if (nCount > 0)
                    setTaxMode(listTaxModes.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The home item finishes without setting a result, unlike the toolbar path through onCancel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the device on every start, including each return from ActKktOfd.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadSettings();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}

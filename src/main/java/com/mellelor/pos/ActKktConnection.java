package com.mellelor.pos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.dialog.SingleInputDialog;
import app.resources.BaseDialogActivity;
import app.ui.base.DialogHandler;

import com.mellelor.pos.lib.DeviceMode;

import fiscal.client.FiscalClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the fiscal registers (DeviceMode modes 0..13, in mode order) with the selected one
 * checked. A register with its own screen is selected when that screen returns RESULT_OK; one
 * without a screen is selected at once. The chosen mode is returned with RESULT_OK. The LAN
 * register (mode 3) is set up here first: its address (picked from the hosts that scanHosts finds
 * on the local network, or typed), login and password, checked with checkDevice before its VAT
 * groups; Aman (mode 4) gets its address.
 */
public class ActKktConnection extends BaseDialogActivity implements AdapterView.OnItemClickListener, DialogHandler {

    static final String KEY_MODE = "com.mellelor.pos.ActKktConnection.KEY_MODE";

    private static final int REQUEST_CODE_KKT_SETTINGS = 1;

    // The SingleInputDialogs that ask for a register's address, login and password.
    private static final int DIALOG_HOST = 1;
    private static final int DIALOG_LOGIN = 2;
    private static final int DIALOG_PASSWORD = 3;

    private ListView listView;

    // The mode whose screen is open; it becomes DeviceMode's mode when that screen returns OK.
    private int pendingMode = -1;

    // The LAN register's address and login, as typed or picked, until checkDevice accepts them.
    private String host;
    private String login;

    /** The screen that sets up the register of this mode, or null when it needs none. */
    private Intent createSettingsIntent(int mode) {
        switch (mode) {
            case 0:
                return new Intent(this, ActKktSettingsAtol.class);
            case 2:
                return new Intent(this, ActKktSettingsMsPos.class);
            case 3:
                // The LAN register, once checkDevice accepts its address and login: its tax groups
                // for the app's VAT rates.
                return new Intent(this, ActKktVats.class);
            case 5:
                return new Intent(this, ActKktConnectionWebkassaKZ.class);
            case 6:
                // The register in use, if any, so its screen shows it and can save it again.
                return new Intent(this, ActKktConnectionCheckbox.class).putExtra("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX",
                        checkbox.KktApiClient.getCheckbox(checkbox.KktApiClient.getDefaultCheckboxId()));
            case 7:
            case 8:
                // OFD24, API v1 and v2: the same service, login and token.
                return new Intent(this, ActKktConnectionKgOFD24.class);
            case 11:
                return new Intent(this, com.mellelor.pos.newcaskg.ActKktConnectionNewCasKg.class);
            case 13:
                return new Intent(this, ActKktConnectionVchasnoUA.class);
            default:
                return null;
        }
    }

    private void selectMode(int mode) {
        DeviceMode.setMode(mode);
        Intent data = new Intent();
        data.putExtra(KEY_MODE, mode);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = createSettingsIntent(position);
        if (position == 3) {
            pendingMode = position;
            findHosts();
        } else if (position == 4) {
            pendingMode = position;
            askText(DIALOG_HOST, R.string.register_address);
        } else if (intent == null) {
            selectMode(position);
        } else {
            pendingMode = position;
            startActivityForResult(intent, REQUEST_CODE_KKT_SETTINGS);
        }
    }

    /** The hosts scanHosts finds on the local network, and a row to type the address. */
    private void findHosts() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.register_searching));
        progress.setCancelable(false);
        FiscalClient.scanHosts(new FiscalClient.HostScanCallback() {
            @Override
            public void onStart() {
                progress.show();
            }

            @Override
            public void onHostFound(String host) {
            }

            @Override
            public void onHostsFound(List<String> hosts) {
                progress.dismiss();
                List<String> rows = new ArrayList<>(hosts);
                rows.add(getString(R.string.register_enter_address));
                new AlertDialog.Builder(ActKktConnection.this)
                        .setTitle(R.string.register_address)
                        .setItems(rows.toArray(new String[0]), (dialog, which) -> {
                            if (which < hosts.size()) {
                                host = hosts.get(which);
                                askText(DIALOG_LOGIN, R.string.checkbox_hint_login);
                            } else {
                                askText(DIALOG_HOST, R.string.register_address);
                            }
                        })
                        .setOnCancelListener(dialog -> keepSelection())
                        .show();
            }
        });
    }

    private void askText(int dialogId, int title) {
        Bundle args = new Bundle();
        args.putString("arg_dialog_title", getString(title));
        openDialog(dialogId, args);
    }

    @Override
    public void openDialog(int dialogId, Bundle args) {
        args.putInt("arg_dialog_id", dialogId);
        SingleInputDialog.newInstance(args).show(getSupportFragmentManager(), String.valueOf(dialogId));
    }

    @Override
    public void onDialogResult(int dialogId, int resultId, Bundle args) {
        if (resultId != R.id.dialogOkBtn) {
            keepSelection();
            return;
        }
        String text = args.getString("arg_dialog_msg", "");
        if (dialogId == DIALOG_HOST && pendingMode == 4) {
            aman.ReportClient.setHost(text);
            selectMode(4);
        } else if (dialogId == DIALOG_HOST) {
            host = text;
            askText(DIALOG_LOGIN, R.string.checkbox_hint_login);
        } else if (dialogId == DIALOG_LOGIN) {
            login = text;
            askText(DIALOG_PASSWORD, R.string.checkbox_hint_password);
        } else if (dialogId == DIALOG_PASSWORD) {
            checkLanRegister(text);
        }
    }

    /** The LAN register answers at the address with the login and password: they are kept, and its VAT groups follow. */
    private void checkLanRegister(String password) {
        FiscalClient.checkDevice(host, login, password, new FiscalClient.ReceiptCallback() {
            @Override
            public void onSuccess() {
                FiscalClient.setHost(host);
                FiscalClient.setLogin(login);
                FiscalClient.setPassword(password);
                startActivityForResult(createSettingsIntent(3), REQUEST_CODE_KKT_SETTINGS);
            }

            @Override
            public void onError(String code, String message) {
                new AlertDialog.Builder(ActKktConnection.this)
                        .setTitle(getString(R.string.error) + " " + code)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                keepSelection();
            }
        });
    }

    private void keepSelection() {
        listView.setItemChecked(DeviceMode.getMode(), true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_KKT_SETTINGS) {
            if (resultCode == RESULT_OK && pendingMode != -1) {
                selectMode(pendingMode);
            } else {
                // The register's screen was left without OK: the selection stays as it was.
                keepSelection();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kkt_connection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.connection_method);
        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        if (savedInstanceState != null) {
            pendingMode = savedInstanceState.getInt(KEY_MODE, -1);
        }

        listView = findViewById(R.id.kkt_connection_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.kkt_connection_modes)));
        listView.setOnItemClickListener(this);
        if (DeviceMode.getMode() >= 0) {
            listView.setItemChecked(DeviceMode.getMode(), true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_MODE, pendingMode);
        super.onSaveInstanceState(outState);
    }
}

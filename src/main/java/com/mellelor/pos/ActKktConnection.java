package com.mellelor.pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.resources.BaseDialogActivity;

import com.mellelor.pos.lib.DeviceMode;

/**
 * Lists the fiscal registers (DeviceMode modes 0..13, in mode order) with the selected one
 * checked. A register with its own screen is selected when that screen returns RESULT_OK; one
 * without a screen is selected at once. The chosen mode is returned with RESULT_OK.
 */
public class ActKktConnection extends BaseDialogActivity implements AdapterView.OnItemClickListener {

    static final String KEY_MODE = "com.mellelor.pos.ActKktConnection.KEY_MODE";

    private static final int REQUEST_CODE_KKT_SETTINGS = 1;

    private ListView listView;

    // The mode whose screen is open; it becomes DeviceMode's mode when that screen returns OK.
    private int pendingMode = -1;

    /** The screen that sets up the register of this mode, or null when it needs none. */
    private Intent createSettingsIntent(int mode) {
        switch (mode) {
            case 0:
                return new Intent(this, ActKktSettingsAtol.class);
            case 2:
                return new Intent(this, ActKktSettingsMsPos.class);
            case 3:
                // The LAN register: its tax groups for the app's VAT rates.
                return new Intent(this, ActKktVats.class);
            case 5:
                return new Intent(this, ActKktConnectionWebkassaKZ.class);
            case 6:
                // The register in use, if any, so its screen shows it and can save it again.
                return new Intent(this, ActKktConnectionCheckbox.class).putExtra("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX",
                        checkbox.KktApiClient.getCheckbox(checkbox.KktApiClient.getDefaultCheckboxId()));
            case 7:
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
        if (intent == null) {
            selectMode(position);
        } else {
            pendingMode = position;
            startActivityForResult(intent, REQUEST_CODE_KKT_SETTINGS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_KKT_SETTINGS) {
            if (resultCode == RESULT_OK && pendingMode != -1) {
                selectMode(pendingMode);
            } else {
                // The register's screen was left without OK: the selection stays as it was.
                listView.setItemChecked(DeviceMode.getMode(), true);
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

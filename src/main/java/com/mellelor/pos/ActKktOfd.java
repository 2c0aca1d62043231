/*
 * Edits OFD and ISM connection settings as plain text and returns them to the caller. Values come
 * from the launching Intent's extras on first start and from saved state after recreation. Both
 * sources use the same keys, so onCreate reads them with one code path and onSaveInstanceState
 * writes them back the same way. Extras also decide which inputs are visible. OK returns all seven
 * text fields, trimmed, with RESULT_OK.
 */
package com.mellelor.pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.resources.BaseDialogActivity;

public class ActKktOfd extends BaseDialogActivity implements View.OnClickListener {

    /**
     * The same keys serve as launch extras, saved-state entries and result extras.
     */
    static final String KEY_OFD_NAME = "com.mellelor.pos.ActKktOfd.KEY_OFD_NAME";
    static final String KEY_OFD_HOST = "com.mellelor.pos.ActKktOfd.KEY_OFD_HOST";
    static final String KEY_OFD_PORT = "com.mellelor.pos.ActKktOfd.KEY_OFD_PORT";
    static final String KEY_OFD_INN = "com.mellelor.pos.ActKktOfd.KEY_OFD_INN";
    static final String KEY_OFD_DNS = "com.mellelor.pos.ActKktOfd.KEY_OFD_DNS";


    private EditText ofdNameInput;
    private EditText ofdHostInput;
    private EditText ofdPortInput;
    private EditText ofdInnInput;
    private EditText ofdDnsInput;
    private EditText ismHostInput;
    private EditText ismPortInput;

    /**
     * Read from the FFD_VERSION extra or saved state, and stays 0 when absent. It is not part of
     * the result.
     */
    private int ffdVersion = 0;

    /**
     * These default to true, so a field is hidden only when the caller passes false under its
     * KEY_*_VISIBLE extra.
     */
    private boolean ofdNameVisible = true;
    private boolean ofdInnVisible = true;
    private boolean ofdDnsVisible = true;

    static final String KEY_ISM_HOST = "com.mellelor.pos.ActKktOfd.KEY_ISM_HOST";
    static final String KEY_ISM_PORT = "com.mellelor.pos.ActKktOfd.KEY_ISM_PORT";
    static final String KEY_OFD_NAME_VISIBLE = "com.mellelor.pos.ActKktOfd.KEY_OFD_NAME_VISIBLE";
    static final String KEY_OFD_INN_VISIBLE = "com.mellelor.pos.ActKktOfd.KEY_OFD_INN_VISIBLE";
    static final String KEY_OFD_DNS_VISIBLE = "com.mellelor.pos.ActKktOfd.KEY_OFD_DNS_VISIBLE";



    private void onNavigateBack(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The port is passed as trimmed text, not parsed, so empty or non-numeric values reach the
     * caller as they are. The visibility flags and version are not returned.
     */
    private void submitSettings() {

        Intent data = new Intent();
        data.putExtra(KEY_OFD_NAME, ofdNameInput.getText().toString().trim());
        data.putExtra(KEY_OFD_HOST, ofdHostInput.getText().toString().trim());
        data.putExtra(KEY_OFD_PORT, ofdPortInput.getText().toString().trim());
        data.putExtra(KEY_OFD_INN, ofdInnInput.getText().toString().trim());
        data.putExtra(KEY_OFD_DNS, ofdDnsInput.getText().toString().trim());
        data.putExtra(KEY_ISM_HOST, ismHostInput.getText().toString().trim());
        data.putExtra(KEY_ISM_PORT, ismPortInput.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();

    }

    @Override
    public void onClick(View v) {

        // A null view maps to 0 and matches no case.
        final int id = v != null ? v.getId() : 0;
        switch (id) {

            case R.id.btn_ok:
                submitSettings();
                break;


        }

    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actkkt_ofd);

        setupToolbar();

        ofdNameInput = (EditText) findViewById(R.id.input_ofd_name);
        ofdHostInput = (EditText) findViewById(R.id.input_ofd_host);
        ofdPortInput = (EditText) findViewById(R.id.input_ofd_port);
        ofdInnInput = (EditText) findViewById(R.id.input_ofd_inn);
        ofdDnsInput = (EditText) findViewById(R.id.input_ofd_dns);
        ismHostInput = (EditText) findViewById(R.id.input_ism_host);
        ismPortInput = (EditText) findViewById(R.id.input_ism_port);


        // On first start there is no saved state, so the launch extras are used in its place.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {

            ffdVersion = savedInstanceState.getInt("com.mellelor.pos.ActKktOfd.FFD_VERSION", 0);

            ofdNameInput.setText(savedInstanceState.getString(KEY_OFD_NAME, ""));
            ofdHostInput.setText(savedInstanceState.getString(KEY_OFD_HOST, ""));
            ofdPortInput.setText(savedInstanceState.getString(KEY_OFD_PORT, ""));
            ofdInnInput.setText(savedInstanceState.getString(KEY_OFD_INN, ""));
            ofdDnsInput.setText(savedInstanceState.getString(KEY_OFD_DNS, ""));
            ismHostInput.setText(savedInstanceState.getString(KEY_ISM_HOST, ""));
            ismPortInput.setText(savedInstanceState.getString(KEY_ISM_PORT, ""));

            ofdNameVisible = savedInstanceState.getBoolean(KEY_OFD_NAME_VISIBLE, ofdNameVisible);
            ofdInnVisible = savedInstanceState.getBoolean(KEY_OFD_INN_VISIBLE, ofdInnVisible);
            ofdDnsVisible = savedInstanceState.getBoolean(KEY_OFD_DNS_VISIBLE, ofdDnsVisible);

        }


        // For example, a version of 110 hides the group and 120 shows it. Each flag that is false
        // hides its field with GONE, so it takes no space.
        findViewById(R.id.ll_group_ffd).setVisibility(ffdVersion>=120?View.VISIBLE:View.GONE);
        findViewById(R.id.til_ofd_name).setVisibility(ofdNameVisible?View.VISIBLE:View.GONE);
        findViewById(R.id.til_ofd_inn).setVisibility(ofdInnVisible?View.VISIBLE:View.GONE);
        findViewById(R.id.til_ofd_dns).setVisibility(ofdDnsVisible?View.VISIBLE:View.GONE);

    }

    /**
     * Home finishes without calling setResult, so unless a result was set earlier the caller gets
     * the default RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Stores the trimmed text, the version and the flags, so a recreated screen shows the same
     * fields and values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putInt("com.mellelor.pos.ActKktOfd.FFD_VERSION", ffdVersion);

        outState.putString(KEY_OFD_NAME, ofdNameInput.getText().toString().trim());
        outState.putString(KEY_OFD_HOST, ofdHostInput.getText().toString().trim());
        outState.putString(KEY_OFD_PORT, ofdPortInput.getText().toString().trim());
        outState.putString(KEY_OFD_INN, ofdInnInput.getText().toString().trim());
        outState.putString(KEY_OFD_DNS, ofdDnsInput.getText().toString().trim());
        outState.putString(KEY_ISM_HOST, ismHostInput.getText().toString().trim());
        outState.putString(KEY_ISM_PORT, ismPortInput.getText().toString().trim());
        outState.putBoolean(KEY_OFD_NAME_VISIBLE, ofdNameVisible);
        outState.putBoolean(KEY_OFD_INN_VISIBLE, ofdInnVisible);
        outState.putBoolean(KEY_OFD_DNS_VISIBLE, ofdDnsVisible);

        super.onSaveInstanceState(outState);
    }

}

/*
 * Lets the user enter a license, login and password, check them through KktApiClient, and return
 * the resulting Checkbox to the calling activity. onCreate takes kktData from saved state or
 * intent extras, fills the inputs, and attaches text watchers that keep kktData in sync with each
 * edit. The validate button runs validateFields, then requestAccessToken, then
 * loadOrganizationInfo, which stores the token and organization data and closes with RESULT_OK
 * once its dialog is dismissed. The save button returns kktData directly. kktData is the one piece
 * of state shared by the watchers, the network callbacks, the result intent and
 * onSaveInstanceState.
 */
package com.mellelor.pos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.model.Checkbox;
import app.resources.BaseDialogActivity;
import app.resources.Flags;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import checkbox.KktApiClient;

import org.json.JSONObject;

public class ActKktConnectionCheckbox extends BaseDialogActivity implements View.OnClickListener {

    /**
     * Working copy that the text watchers, both network callbacks and the toolbar toggles all
     * write to; it is what goes back to the caller and into saved state.
     */
    private Checkbox kktData;

    /**
     * Despite the names, loginInput shows the license, passwordInput the login and pinInput the
     * password, as fillFieldsFromData and the watchers show.
     */
    private TextInputEditText loginInput;
    private TextInputEditText passwordInput;
    private TextInputEditText pinInput;

    /**
     * Each layout wraps the input with the matching name, so passwordLayout carries errors for the
     * login value and pinLayout for the password value.
     */
    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout pinLayout;

    /**
     * fiscalModeView mirrors kktData.isDefault(), while debugModeView mirrors the global LibHelper
     * test-account flag, which is not stored in kktData.
     */
    private CheckedTextView fiscalModeView;
    private CheckedTextView debugModeView;

    private void validateFields() {
        //reset errors
        loginLayout.setError(null);
        passwordLayout.setError(null);
        pinLayout.setError(null);

        boolean formValidates = true;
        // Only login and password are checked, and the else-if reports just the first empty one.
        // For example, if both are empty, only the field showing the login gets an error and
        // focus.
        if (TextUtils.isEmpty(kktData.getLogin())) {
            passwordLayout.setError(getString(R.string.txtValidateRequiredFormField));
            passwordInput.requestFocus();
            passwordInput.selectAll();

            formValidates = false;
        } else if (TextUtils.isEmpty(kktData.getPassword())) {
            pinLayout.setError(getString(R.string.txtValidateRequiredFormField));
            pinInput.requestFocus();
            pinInput.selectAll();

            formValidates = false;
        }

        //request for auth token
        if (formValidates) {
            requestAccessToken();
        }
    }

    private void requestAccessToken() {
        // Not cancelable, so the user cannot start a second request while this one runs; both
        // callbacks dismiss it before doing anything else.
        ProgressDialog pgd = new ProgressDialog(this);
        pgd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pgd.setMessage(LibApp.getInstance().getString(R.string.infoProgressMessagePleaseWait));
        pgd.setCancelable(false);
        pgd.show();

        KktApiClient.requestAccessToken(kktData.getLicense(), kktData.getLogin(), kktData.getPassword(),
            new KktApiClient.KktApiCallback() {
            @Override
            public void onError(String code, String errorMessage) {
                try {
                    if (pgd.isShowing()) {
                        pgd.dismiss();
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ActKktConnectionCheckbox.this);
                    dialog.setTitle(LibApp.getInstance().getString(R.string.cc_auth_failure_title) + " " + code);
                    dialog.setMessage(TextUtils.isEmpty(errorMessage) ? LibApp.getInstance().getString(R.string.cc_auth_failure_message_text) : errorMessage);
                    dialog.setPositiveButton(R.string.txtBtnClose, null);
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onSuccess(JSONObject object) {

                //parse response
                try {
                    if (pgd.isShowing()) {
                        pgd.dismiss();
                    }

                    // A response with no "status" key counts as success because the default is
                    // true; a null object goes to the error branch.
                    if (object != null && object.optBoolean("status", true)) {//success mode

                        String accessToken = object.optString("access_token", "");
                        // An empty or absent token dismisses the spinner and shows nothing,
                        // leaving the form as it was.
                        if (!TextUtils.isEmpty(accessToken)) {

                            //save access token
                            kktData.setToken(accessToken);

                            loadOrganizationInfo();
                        }
                    } else {
                        // With a null object, code and message are both empty. The title then ends
                        // with a space, and the fallback message text is shown.
                        String errorCode = object != null ? object.optString("result_code", "") : "";
                        String errorMessage = object != null ? object.optString("result_desc", "") : "";

                        AlertDialog.Builder dialog = new AlertDialog.Builder(ActKktConnectionCheckbox.this);
                        dialog.setTitle(LibApp.getInstance().getString(R.string.cc_auth_failure_title) + " " + errorCode);
                        dialog.setMessage(TextUtils.isEmpty(errorMessage) ? LibApp.getInstance().getString(R.string.cc_auth_failure_message_text) : errorMessage);
                        dialog.setPositiveButton(R.string.txtBtnClose, null);
                        dialog.show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void saveKktAndExit() {

        //save changes for kkt data as active one
        if (!TextUtils.isEmpty(kktData.getEdrpou())) {
            KktApiClient.saveCheckbox(kktData);
            KktApiClient.setActiveCheckbox(kktData.getEdrpou());
        }

        Intent result = new Intent();
        // The same key is read in onCreate and written in onSaveInstanceState, so the caller can
        // pass a Checkbox in and read the edited one back.
        result.putExtra("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX", kktData);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    private void loadOrganizationInfo() {

        ProgressDialog pgd = new ProgressDialog(this);
        pgd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pgd.setMessage(LibApp.getInstance().getString(R.string.infoProgressMessagePleaseWait));
        pgd.setCancelable(false);
        pgd.show();

        // Needs the token stored by requestAccessToken, so it is only called from that success
        // path.
        KktApiClient.requestOrganizationInfo(kktData.getToken(), kktData.getLicense(), new KktApiClient.KktApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                //parse for succes or error

                try {
                    if (pgd.isShowing()) {
                        pgd.dismiss();
                    }

                    if (object != null && object.optBoolean("status", true)) {//success mode

                        JSONObject infoObj = object.optJSONObject("info");

                        // If "info" or "organization" is missing, title, EDRPOU and tax keep their
                        // earlier values, but the data is still saved below.
                        if (infoObj != null) {
                            JSONObject orgObj = infoObj.optJSONObject("organization");
                            if (orgObj != null) {

                                kktData.setTitle(orgObj.optString("title", ""));
                                kktData.setEdrpou(orgObj.optString("edrpou", ""));
                                kktData.setTax(orgObj.optString("tax_number", ""));

                                Log.v("CHECKBOX", "Org title >> " + kktData.getTitle());
                                Log.v("CHECKBOX", "Org EDRPOU >> " + kktData.getEdrpou());
                                Log.v("CHECKBOX", "Org TAX >> " + kktData.getTax());
                            }
                        }

                        // This is persisted without setActiveCheckbox, unlike saveKktAndExit.
                        KktApiClient.saveCheckbox(kktData);

                        AlertDialog.Builder dialog = new AlertDialog.Builder(ActKktConnectionCheckbox.this);
                        dialog.setMessage(R.string.saveText);
                        // The activity only closes when this button is pressed. Until then, the
                        // user stays on the form with the token already stored in kktData.
                        dialog.setPositiveButton(R.string.txtBtnClose, (dialog1, which) -> {
                            //return result to calling activity
                            Intent result = new Intent();
                            result.putExtra("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX", kktData);

                            setResult(Activity.RESULT_OK, result);
                            finish();
                        });
                        dialog.show();

                    } else {
                        String errorCode = object != null ? object.optString("result_code", "") : "";
                        String errorMessage = object != null ? object.optString("result_desc", "") : "";

                        // For example, {"status":false,"result_code":"401","result_desc":""} gives
                        // the failure title followed by " 401", with the default message text.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ActKktConnectionCheckbox.this);
                        dialog.setTitle(LibApp.getInstance().getString(R.string.cc_auth_failure_title) + " " + errorCode);
                        dialog.setMessage(TextUtils.isEmpty(errorMessage) ? LibApp.getInstance().getString(R.string.cc_auth_failure_message_text) : errorMessage);
                        dialog.setPositiveButton(R.string.txtBtnClose, null);
                        dialog.show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(String code, String errorMessage) {
                try {
                    if (pgd.isShowing()) {
                        pgd.dismiss();
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(ActKktConnectionCheckbox.this);
                    dialog.setTitle(LibApp.getInstance().getString(R.string.cc_auth_failure_title) + " " + code);
                    dialog.setMessage(TextUtils.isEmpty(errorMessage) ? LibApp.getInstance().getString(R.string.cc_auth_failure_message_text) : errorMessage);
                    dialog.setPositiveButton(R.string.txtBtnClose, null);
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Takes a View so it can be used as the toolbar's navigation listener through a method
     * reference.
     */
    private void cancelAndExit(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Setting text here fires any attached watchers, which write the trimmed values back to
     * kktData.
     */
    private void fillFieldsFromData() {
        loginInput.setText(kktData.getLicense());
        passwordInput.setText(kktData.getLogin());
        pinInput.setText(kktData.getPassword());

        fiscalModeView.setChecked(kktData.isDefault());
    }

    private void setupToolbar() {
        Toolbar tb = findViewById(R.id.toolbar);
        tb.setNavigationOnClickListener(this::cancelAndExit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Only reachable when Flags.baseFlag is set, because onCreate hides the button and
            // attaches no listener otherwise. Setting the fields fires the watchers, which write
            // the trimmed values back.
            case R.id.btnValidateTestCredentials:
                kktData.setLicense("<test-license-key>");
                kktData.setLogin("test_user");
                kktData.setPassword("<test-password>");

                fillFieldsFromData();
                break;
            case R.id.btnValidateCredentials:
                validateFields();
                break;
            case R.id.btnSaveKktData:
                saveKktAndExit();
                break;

            case R.id.btnSetDefaultCheckBox:
                // Flips the flag on kktData and then redraws the view from it, so the two cannot
                // drift apart.
                kktData.setDefault(!kktData.isDefault());
                fiscalModeView.setChecked(kktData.isDefault());
                break;
            case R.id.btnSetDebugMode:
                // Changes a setting held by LibHelper, not kktData, so the value is not part of
                // the returned result.
                LibHelper.setKktTestAccount(!LibHelper.isKktTestAccount());
                debugModeView.setChecked(LibHelper.isKktTestAccount());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kkt_connect_checkbox);

        //setup toolbar
        setupToolbar();

        // Starts from an empty Checkbox built by the parser, which is replaced below if a
        // serialized one was passed in.
        kktData = Checkbox.PARSER.builder().build();

        loginLayout = findViewById(R.id.tiLogin);
        passwordLayout = findViewById(R.id.tiPassword);
        pinLayout = findViewById(R.id.tiPin);

        loginInput = findViewById(R.id.etLogin);
        passwordInput = findViewById(R.id.etPassword);
        pinInput = findViewById(R.id.etPin);

        //test credentials button is only available in debug mode
        if (!Flags.baseFlag) {
            findViewById(R.id.btnValidateTestCredentials).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnValidateTestCredentials).setOnClickListener(this);
        }

        findViewById(R.id.btnValidateCredentials).setOnClickListener(this);
        findViewById(R.id.btnSaveKktData).setOnClickListener(this);

        debugModeView = findViewById(R.id.btnSetDebugMode);
        debugModeView.setOnClickListener(this);
        debugModeView.setChecked(LibHelper.isKktTestAccount());

        fiscalModeView = findViewById(R.id.btnSetDefaultCheckBox);
        fiscalModeView.setOnClickListener(this);

        // Saved state takes priority, so after recreation the edited copy wins over the caller's
        // original extras.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }


        if (savedInstanceState != null) {
            // The class-checked getSerializable overload only exists from API 33; older versions
            // use the untyped call. In both branches the instanceof test also skips a missing key.
            if (Build.VERSION.SDK_INT >= 33) {
                if (savedInstanceState.getSerializable("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX", Checkbox.class) instanceof Checkbox)
                    kktData = (Checkbox) savedInstanceState.getSerializable("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX", Checkbox.class);
            } else {
                if (savedInstanceState.getSerializable("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX") instanceof Checkbox)
                    kktData = (Checkbox) savedInstanceState.getSerializable("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX");
            }
        }

        // This runs before the watchers are attached, so filling in restored values does not write
        // to kktData again.
        fillFieldsFromData();



        TextWatcher loginTw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* this method intentionally left */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* this method intentionally left */ }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means pasted values with surrounding spaces are stored without them.
                // For example, " abc " becomes "abc".
                kktData.setLicense(s.toString().trim());
            }
        };

        loginInput.addTextChangedListener(loginTw);


        TextWatcher passwodTw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* this method intentionally left */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* this method intentionally left */ }

            @Override
            public void afterTextChanged(Editable s) {
                kktData.setLogin(s.toString().trim());
            }
        };

        passwordInput.addTextChangedListener(passwodTw);


        TextWatcher pinTw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* this method intentionally left */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* this method intentionally left */ }

            @Override
            public void afterTextChanged(Editable s) {
                kktData.setPassword(s.toString().trim());
            }
        };

        pinInput.addTextChangedListener(pinTw);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the home item like the toolbar navigation does, finishing with RESULT_CANCELED
        // and no data.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole model, including any token and organization fields already fetched, so
        // a recreated activity does not need to authenticate again.
        outState.putSerializable("ActKktConnectionCheckbox.KEY_KKT_CHECKBOX", kktData);

        super.onSaveInstanceState(outState);
    }
}

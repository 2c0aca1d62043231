/*
 * Signs in to a cloud register account and stores the connection details in ApiClient for later
 * use. The email and password are checked locally, then ApiClient.login runs behind a spinner the
 * user cannot close. If the reply holds an "Errors" array, the flow stops with the first message.
 * Otherwise a saved token marks the account connected and stores the credentials with the cash
 * desk, cashbox and session. After any non-null reply without errors the account picker sheet
 * opens; its positive button ends the screen with RESULT_OK. Dialogs are opened through openDialog
 * and report back through onDialogResult, which also refreshes the comma-separated cashbox label.
 */
package com.mellelor.pos;

import app.model.CashAccount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.BaseDialogActivity;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Iterator;

import app.dialog.AccountPickerSheet;
import app.dialog.CashboxListDialog;

import app.ui.base.DialogHandler;

import k0.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import w0.EmailValidator;
import w0.ErrorReporter;
import w0.NumberUtils;

public class ActKktConnectionWebkassaKZ extends BaseDialogActivity
        implements View.OnClickListener, DialogHandler {

    public static final String TAG = "ActKktConnectionWebkassaKZ";

    private TextInputEditText emailInput;
    private TextInputLayout emailLayout;
    private TextInputEditText passwordInput;
    private TextInputLayout passwordLayout;
    private TextInputEditText cashDeskInput;
    private TextInputEditText cashboxInput;
    private TextInputEditText sessionInput;
    private CheckedTextView testModeCheck;
    private TextView cashboxesText;


    /**
     * Checks stop at the first failure: empty email, then a bad email format, then an empty
     * password. The cash desk, cashbox and session are not validated and are stored only once a
     * token is saved.
     */
    private void login() {

        emailLayout.setError(null);
        passwordLayout.setError(null);

        final String email = NumberUtils.toText(emailInput.getText());
        final String password = NumberUtils.toText(passwordInput.getText());
        final String cashDesk = NumberUtils.toText(cashDeskInput.getText());
        final String cashbox = NumberUtils.toText(cashboxInput.getText());
        final String session = NumberUtils.toText(sessionInput.getText());

        if (TextUtils.isEmpty(email)) {
            emailLayout.setError(getString(R.string.msg_field_must_notnull));
            emailInput.requestFocus();
            emailInput.selectAll();
            return;
        }

        if (!EmailValidator.isValid(email)) {
            emailLayout.setError(getString(R.string.msg_wrong_format));
            emailInput.requestFocus();
            emailInput.selectAll();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.msg_field_must_notnull));
            passwordInput.requestFocus();
            passwordInput.selectAll();
            return;
        }

        // The user cannot close the spinner; both the reply handler and the error callback dismiss
        // it.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(LibApp.getInstance().getString(R.string.msg_please_authorization));
        progress.setCancelable(false);
        progress.show();

        ApiClient.login(TAG, email, password, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {

                handleResponse((JSONObject) response);

            }

            public void handleResponse(JSONObject res) {
                progress.dismiss();

                // A null reply only closes the spinner, and no dialog opens.
                if (res != null) {

                    // Only the first entry's "Text" is reported, and nothing is stored. For
                    // example, {"Errors":[{"Text":"X"}]} shows X and returns; an entry without
                    // "Text" reports "".
                    JSONArray errors = res.optJSONArray("Errors");
                    if (errors != null && errors.length() > 0) {
                        JSONObject error = errors.optJSONObject(0);
                        if (error != null) {
                            final String errorText = error.optString("Text", "");
                            ErrorReporter.showError(errorText);
                        }
                        return;
                    }

                    JSONObject data = res.optJSONObject("Data");
                    // Connection state and credentials are saved only when "Data" exists and
                    // ApiClient.saveToken returns true for its "Token"; a missing token is passed
                    // as "".
                    if (data != null && ApiClient.saveToken(data.optString("Token", ""))) {

                        ApiClient.setConnected(true);
                        ApiClient.setCredentials(email, password);
                        ApiClient.setCashDesk(cashDesk);
                        ApiClient.setCashbox(cashbox);
                        ApiClient.setSession(session);
                    }

                    // Reached for every non-null reply without errors, whether or not a token was
                    // saved.
                    openDialog(R.id.dialog_menu_messagelist, new Bundle());

                }


            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // The failure is logged, reported through ErrorReporter, and also shown in an
                // alert with its toString text. A null error gives an empty message.
                Logger2.d(error);
                ErrorReporter.showError(ErrorReporter.getDetails(error));

                // Exceptions while closing the spinner or showing the alert are printed and
                // swallowed.
                try {

                    progress.dismiss();

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActKktConnectionWebkassaKZ.this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(error != null ? error.toString() : "");
                    builder.setPositiveButton(R.string.action_ok, null);
                    builder.show();


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

    }

    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {

        // A null view maps to 0, which falls through to default.
        final int id = v != null ? v.getId() : 0;

        switch (id) {

            // Flips the stored test-account flag, then shows the stored value, so the checkbox
            // always mirrors LibHelper.
            case R.id.dialog_enter_check:
                LibHelper.setKktTestAccount(!LibHelper.isKktTestAccount());
                testModeCheck.setChecked(LibHelper.isKktTestAccount());
                break;

            // Marks the cloud register disconnected and returns RESULT_OK; the stored login stays.
            case R.id.btn_disconnect:
                ApiClient.setConnected(false);
                finishOk();
                break;

            case R.id.btn_connect:
                login();
                break;

            // Opens the cashbox list; the label is rebuilt in onDialogResult when that dialog
            // reports back.
            case R.id.cashboxes_textview:
                openDialog(R.id.dialog_select_cashboxes, new Bundle());
                break;

            default:
                break;

        }



    }

    private void onNavigateBack(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setupToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));

    }


    /**
     * Null args become an empty Bundle, and the dialog id is added under "arg_dialog_id". The id,
     * as a string, is also the fragment tag, so while a fragment with that tag exists no second
     * copy is shown; repeated taps open only one dialog. Unknown ids are logged and show nothing.
     */
    @Override
    public void openDialog(int dialogId, Bundle args) {

        if (args == null) {
            args = new Bundle();
        }

        args.putInt("arg_dialog_id", dialogId);
        DialogFragment dialogFragment;
        String fragmentTag;

        switch (dialogId) {
            case R.id.dialog_menu_messagelist:
                dialogFragment = AccountPickerSheet.newInstance(args);
                fragmentTag = String.valueOf(dialogId);
                break;

            case R.id.dialog_select_cashboxes:
                dialogFragment = CashboxListDialog.newInstance(args);
                fragmentTag = String.valueOf(dialogId);
                break;

            default:
                Logger2.e("default: " + dialogId);
                dialogFragment = null;
                fragmentTag = null;
                break;
        }

        if (dialogFragment != null) {

            final FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager != null) {

                Fragment oldInstance = fragmentManager.findFragmentByTag(fragmentTag);
                if (oldInstance == null) {
                    try {
                        // Failures while showing the dialog are printed and ignored.
                        dialogFragment.show(fragmentManager, fragmentTag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }


    }

    @Override
    public void onDialogResult(int dialogId, int which, Bundle args) {


        switch (dialogId) {

            case R.id.dialog_select_cashboxes:

                {
                    // Joins the cashbox names with ", ". Names "A" and "B" give "A, B". An empty
                    // list resets the label to the select prompt.
                    StringBuilder sb = new StringBuilder();
                    Iterator<CashAccount> i = ApiClient.getCashboxes().iterator();
                    while (i.hasNext()) {
                        CashAccount casha = i.next();
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(casha.getName());
                    }
                    if (sb.length() > 0) {
                        cashboxesText.setText(sb);
                    } else {
                        cashboxesText.setText(R.string.select_cashboxes);
                    }
                }

                break;

            case R.id.dialog_menu_messagelist:

                // Only the positive button finishes with RESULT_OK and an empty Intent; any other
                // button leaves the screen open.
                if (which == R.id.btnPositive) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;

            default:
                break;

        }


    }

    /**
     * Cancelling either dialog changes nothing.
     */
    @Override
    public void onDialogCancel(int dialogId, int which, Bundle args) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_actkkt_connection_webkassa_kz);

        setupToolbar();

        emailLayout = (TextInputLayout) findViewById(R.id.email_layout);
        passwordLayout = (TextInputLayout) findViewById(R.id.password_layout);

        emailInput = (TextInputEditText) findViewById(R.id.input_email);
        // Inputs are prefilled from the values ApiClient has stored, the password included.
        emailInput.setText(ApiClient.getLogin());

        cashDeskInput = (TextInputEditText) findViewById(R.id.input_cashdesk);
        cashDeskInput.setText(ApiClient.getCashDesk());

        cashboxInput = (TextInputEditText) findViewById(R.id.input_cashbox);
        cashboxInput.setText(ApiClient.getCashbox());

        sessionInput = (TextInputEditText) findViewById(R.id.input_session);
        sessionInput.setText(ApiClient.getSession());

        passwordInput = (TextInputEditText) findViewById(R.id.input_password);
        passwordInput.setText(ApiClient.getPassword());

        findViewById(R.id.btn_connect).setOnClickListener(this);
        findViewById(R.id.btn_disconnect).setOnClickListener(this);

        testModeCheck = (CheckedTextView) findViewById(R.id.dialog_enter_check);
        testModeCheck.setOnClickListener(this);
        // The checkbox starts from the stored test-account flag.
        testModeCheck.setChecked(LibHelper.isKktTestAccount());

        cashboxesText = (TextView) findViewById(R.id.cashboxes_textview);
        cashboxesText.setOnClickListener(this);

        {
            // Same join as in onDialogResult, except that an empty list keeps the label text set
            // by the layout.
            StringBuilder sb = new StringBuilder();
            Iterator<CashAccount> i = ApiClient.getCashboxes().iterator();
            while (i.hasNext()) {
                CashAccount casha = i.next();
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(casha.getName());
            }
            if (sb.length() > 0) {
                cashboxesText.setText(sb);
            }
        }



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

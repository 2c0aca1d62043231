/*
 * Collects login credentials and the cashier, store and terminal values for a remote cash register
 * service, prefilled from ApiClient, plus a test-mode switch. Submit requires the login to be a
 * non-empty valid email and the password to be non-empty. It then swaps the submit button for a
 * progress bar and calls ApiClient.login. On a network error or a reported error list the callback
 * restores the form; otherwise it may save the token and settings, then dismisses and reports
 * btnConfirm. Cancel reports btnClose.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.R;
import com.mellelor.pos.lib.VolleyApiClient.ApiCallback;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import k0.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import w0.EmailValidator;
import w0.ErrorReporter;

public class WebkassaSetupDialog extends DialogFragmentBase implements View.OnClickListener {

    private ProgressBar progressBar;
    private TextInputEditText loginInput;
    private TextInputEditText passwordInput;
    private TextInputEditText cashierInput;
    private TextInputEditText storeInput;
    private TextInputEditText terminalInput;
    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    private View submitButton;

    public static WebkassaSetupDialog newInstance(Bundle args) {
        WebkassaSetupDialog fragment = new WebkassaSetupDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Errors from a previous attempt are cleared first. The checks run in the order empty login,
     * login format, empty password, and stop at the first failure, which focuses that field and
     * selects its text.
     */
    private void submitCredentials() {
        loginLayout.setError(null);
        passwordLayout.setError(null);
        final String login = loginInput.getText().toString().trim();
        // The password is trimmed like the other fields, so leading or trailing spaces are neither
        // sent nor saved.
        final String password = passwordInput.getText().toString().trim();
        final String cashier = cashierInput.getText().toString().trim();
        final String store = storeInput.getText().toString().trim();
        final String terminal = terminalInput.getText().toString().trim();
        if (TextUtils.isEmpty(login)) {
            loginLayout.setError(getString(R.string.required));
            loginInput.requestFocus();
            loginInput.selectAll();
        } else if (!EmailValidator.isValid(login)) {
            loginLayout.setError(getString(R.string.email_invalid_format));
            loginInput.requestFocus();
            loginInput.selectAll();
        } else if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.required));
            passwordInput.requestFocus();
            passwordInput.selectAll();
        } else {
            // Hiding the button during the request blocks a second submit, so every path that ends
            // without dismissing must show it again.
            submitButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            ApiClient.login("DlgSetupWebkassaKz", login, password, new ApiCallback() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server failures are logged and reported, then the form is
                    // restored for another try without any field error.
                    Logger2.error(error);
                    ErrorReporter.report(error);
                    submitButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onResponse(JSONObject response) {
                    handleResponse((JSONObject) response);
                }

                void handleResponse(JSONObject response) {
                    // The spinner is hidden on every response. The button returns only for a null
                    // response or a reported error, because every other path dismisses the dialog.
                    progressBar.setVisibility(View.GONE);
                    if (response == null)
                        submitButton.setVisibility(View.VISIBLE);
                    if (response != null) {
                        // A non-empty Errors array means the login was refused. Only the first
                        // entry's Text is shown, and the method returns before anything is saved.
                        JSONArray array = response.optJSONArray("Errors");
                        if (array != null && array.length() > 0) {
                            submitButton.setVisibility(View.VISIBLE);
                            JSONObject error = array.optJSONObject(0);
                            if (error != null) {
                                ErrorReporter.showError(error.optString("Text", ""));
                            }
                            return;
                        }
                        // Credentials and terminal details are saved only when ApiClient.saveToken keeps
                        // Data.Token. Either way, the dialog is dismissed and btnConfirm is sent
                        // with the original arguments.
                        JSONObject object = response.optJSONObject("Data");
                        if (object != null) {
                            String token = object.optString("Token", "");
                            if (ApiClient.saveToken(token)) {
                                ApiClient.setConnected(true);
                                ApiClient.setCredentials(login, password);
                                ApiClient.setCashier(cashier);
                                ApiClient.setStore(store);
                                ApiClient.setTerminal(terminal);
                            }
                        }
                        dismiss();
                        sendDialogAction(R.id.btnConfirm, getArguments());
                    }
                }
            });
        }
    }

    /**
     * The setting is applied as soon as the switch toggles, independent of Submit or Cancel, so
     * cancelling the dialog does not undo it.
     */
    private static void applyTestMode(CompoundButton button, boolean enabled) {
        ApiClient.setTestMode(enabled);
    }

    /**
     * btnClose is sent with the original arguments, so a listener can tell a cancel from the
     * btnConfirm sent after a login.
     */
    private void onCancelPressed(DialogInterface dialogInterface, int i) {
        dismiss();
        sendDialogAction(R.id.btnClose, getArguments());
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener.
        int viewId = view != null ? view.getId() : 0;
        if (viewId == R.id.btnSubmit) {
            submitCredentials();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getContext();
        if (ctx == null) {
            throw new NullPointerException("ctx == null");
        }
        @SuppressLint("InflateParams")
        View view = View.inflate(ctx, R.layout.dialog_setup_webkassa, null);
        SwitchCompat testMode = view.findViewById(R.id.cbxTestMode);
        // The switch is set before its listener is attached, so this initial setChecked does not
        // write back to ApiClient.
        testMode.setChecked(ApiClient.isTestMode());
        testMode.setOnCheckedChangeListener((button, checked) -> applyTestMode(button, checked));
        loginLayout = view.findViewById(R.id.layoutLogin);
        passwordLayout = view.findViewById(R.id.layoutPassword);
        loginInput = view.findViewById(R.id.txtLogin);
        loginInput.setText(ApiClient.getLogin());
        cashierInput = view.findViewById(R.id.txtCashier);
        cashierInput.setText(ApiClient.getCashier());
        storeInput = view.findViewById(R.id.txtStore);
        storeInput.setText(ApiClient.getStore());
        terminalInput = view.findViewById(R.id.txtTerminal);
        terminalInput.setText(ApiClient.getTerminal());
        passwordInput = view.findViewById(R.id.txtPassword);
        passwordInput.setText(ApiClient.getPassword());
        submitButton = view.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.pbrSetupStatus);
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.webkassa_setup_form);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, (b, w) -> onCancelPressed(b, w));
        return builder.create();
    }
}

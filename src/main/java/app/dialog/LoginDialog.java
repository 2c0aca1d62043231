/*
 * Collects a login and password, checks that neither is blank, and hands them to the caller
 * through sendDialogAction under arg_login and arg_pass. The saved login from shared preferences
 * prefills the form and is written back on success, and any saved password entry is removed at
 * that point. The OK button and the keyboard's done action both go through attemptLogin; cancel
 * dismisses the dialog and reports an empty Bundle.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mellelor.pos.lib.LibApp;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class LoginDialog extends DialogFragmentBase implements View.OnClickListener {

    /**
     * These are assigned in onCreateView and read by attemptLogin, so attemptLogin must not run
     * before the view exists.
     */
    private TextInputLayout loginLayout, passLayout;
    private TextInputEditText loginField, passField;

    public static LoginDialog newInstance(Bundle args) {
        LoginDialog frag = new LoginDialog();
        if (args != null) frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_login, container, false);

        TextView tv = v.findViewById(R.id.dialogTitle);
        tv.setText(R.string.mesEnterCredentials);

        loginLayout = v.findViewById(R.id.loginInputLayout);
        passLayout = v.findViewById(R.id.passwordInputLayout);

        loginField = v.findViewById(R.id.loginInput);
        passField = v.findViewById(R.id.passwordInput);
        // The done key on the password field submits the same trimmed values as the OK button.
        passField.setOnEditorActionListener((tView, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin(
                        loginField.getText().toString().trim(),
                        passField.getText().toString().trim()
                );
                handled = true;
            }
            return handled;
        });

        v.findViewById(R.id.dialogCancelBtn).setOnClickListener(this);
        v.findViewById(R.id.dialogOkBtn).setOnClickListener(this);
        // This view also reports to onClick, which reacts only to the OK and cancel ids, so its
        // clicks take neither branch there.
        v.findViewById(2131362008).setOnClickListener(this);

        SharedPreferences preferences = LibApp.getPreferences();

        String savedLogin = preferences.getString("pref_login", "");
        // With a remembered login, focus lands on the password field; otherwise the login field is
        // focused first.
        if (!savedLogin.isEmpty()) {
            loginField.setText(savedLogin);
            loginField.clearFocus();
            passField.clearFocus();
            passField.requestFocus();

        } else {
            passField.clearFocus();
            loginField.clearFocus();
            loginField.requestFocus();
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        applySoftInputMode();
    }
    private void applySoftInputMode() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Asks for the soft keyboard to show whenever the window gains focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A null view maps to id 0, which matches neither branch and is ignored.
        int viewId = view == null ? 0 : view.getId();
        if (viewId == R.id.dialogOkBtn) {
            attemptLogin(
                    loginField.getText().toString().trim(),
                    passField.getText().toString().trim()
            );

        } else if (viewId == R.id.dialogCancelBtn) {
            dismiss();
            sendDialogAction(viewId, new Bundle());
        }
    }

    /**
     * Both callers shown pass trimmed text. The method either shows inline errors or saves the
     * login and reports both values.
     */
    public void attemptLogin(String login, String pass) {

        loginLayout.setError(null);
        passLayout.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Both fields are checked without returning early, so both errors can show at once. When
        // both are empty, the password check runs last and focus ends on the password field.
        if (login.isEmpty()) {
            loginLayout.setError(getString(R.string.errMessageEmpty));
            focusView = loginField;
            cancel = true;
        }

        if (TextUtils.isEmpty(pass)) {
            passLayout.setError(getString(R.string.errMessageEmpty));
            focusView = passField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();

        } else {
            Bundle result = new Bundle();
            result.putString("arg_login", login);
            result.putString("arg_pass", pass);

            // Save login & remove password
            SharedPreferences preferences = LibApp.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_login", login);
            // The login is kept but any stored password is dropped, so PasswordCheckDialog, which
            // reads the same pref_pass key, gets its empty default until something writes that key
            // again.
            editor.remove("pref_pass");
            editor.apply();

            // The dialog is dismissed before the result is sent, so the caller's handler runs with
            // the dialog already closing.
            dismiss();

            sendDialogAction(R.id.dialogOkBtn, result);
        }
    }
}

/*
 * Asks the user to re-enter the password stored for the saved login, and reports OK or cancel,
 * each carrying the caller's original arguments. Credentials are read from shared preferences in
 * onCreate. With no stored password, the dialog reports cancel and dismisses at once without
 * prompting. A wrong entry clears the field and shows an error while the dialog stays open.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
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

public class PasswordCheckDialog extends DialogFragmentBase implements View.OnClickListener {

    private TextInputLayout inputLayout;
    private TextInputEditText passField;
    /**
     * These are filled from preferences in onCreate; both stay null if the preferences are
     * unavailable.
     */
    private String savedLogin, savedPass;

    public static PasswordCheckDialog newInstance(Bundle args) {
        PasswordCheckDialog frag = new PasswordCheckDialog();
        // The dialog is not cancelable, so back presses and outside taps don't close it. Closing
        // goes through the button handlers, a correct password or the early exit in onCreate.
        frag.setCancelable(false);
        if (args != null) frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            savedLogin = prefs.getString("pref_login", "");
            savedPass = prefs.getString("pref_pass", "");
        }

        // A null or empty stored password leaves nothing to check against, so the check counts as
        // cancelled. TextUtils.isEmpty also covers the null left when preferences are missing.
        if (TextUtils.isEmpty(savedPass)) {
            sendDialogAction(R.id.dialogCancelBtn, getArguments());
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_password_check, container, false);

        TextView tv = v.findViewById(R.id.dialogTitle);
        tv.setText(getTitle());

        v.findViewById(R.id.dialogOkBtn).setOnClickListener(this);
        v.findViewById(R.id.dialogCancelBtn).setOnClickListener(this);

        TextInputEditText loginField = v.findViewById(R.id.loginInput);
        loginField.setText(savedLogin);
        // The login is shown read-only, so only the password can be entered.
        loginField.setEnabled(false);

        inputLayout = v.findViewById(R.id.passwordInputLayout);
        passField = v.findViewById(R.id.passwordInput);
        passField.setOnEditorActionListener((v1, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkPassword();
                handled = true;
            }
            return handled;
        });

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
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    private void checkPassword() {
        inputLayout.setError(null);
        Editable e = passField.getText();
        // A null Editable becomes an empty string, which never matches a non-empty stored
        // password.
        String txt = e != null ? e.toString().trim() : "";
        // The trimmed input must match the stored value exactly, including case. For example, a
        // stored "1234" accepts " 1234 " but not "12345".
        if (txt.equals(savedPass)) {
            sendDialogAction(R.id.dialogOkBtn, getArguments());
            dismiss();

        } else {
            // On a mismatch the field is cleared and refocused and the error text is set, leaving
            // the dialog open for another try.
            passField.setText(null);
            passField.requestFocus();
            inputLayout.setError(LibApp.getContext().getString(R.string.errMessagePasswordWrong));
        }
    }

    @Override
    public void onClick(View view) {
        // A null view maps to id 0 and is ignored. OK and cancel both forward getArguments
        // unchanged.
        int viewId = view == null ? 0 : view.getId();
        if (viewId == R.id.dialogOkBtn) {
            checkPassword();

        } else if (viewId == R.id.dialogCancelBtn) {
            sendDialogAction(viewId, getArguments());
            dismiss();
        }
    }
}

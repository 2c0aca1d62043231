/*
 * Locks the app behind the stored password: onCreate sets the pref_blocked flag and loads
 * pref_pass, and only a matching entry in checkPassword removes the flag. OK and the keyboard's
 * Done action both run checkPassword, while cancel reports the cancel id and leaves the flag set.
 * With no stored password, the dialog reports cancel at once and closes.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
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

public class PasswordDialog extends DialogFragmentBase implements 
		View.OnClickListener {

	// data
	private String storedPassword;
	// ui
	private TextInputEditText passwordInput;
	private TextInputLayout passwordLayout;

	public static PasswordDialog newInstance(Bundle args) {
		PasswordDialog instance = new PasswordDialog();
		// Back press and outside taps cannot dismiss it.
		instance.setCancelable(false);
		if (args != null)
			instance.setArguments(args);
		return instance;
	}

	private void showSoftKeyboard() {
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setSoftInputMode(WindowManager.LayoutParams.
					SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}
	private void checkPassword() {
		passwordLayout.setError(null);
		// The input is trimmed before comparing, so " 1234 " matches a stored "1234".
		String s = passwordInput.getText().toString().trim();
		if (s.equals(storedPassword)) {
			// A match removes the saved block flag, then reports ok with the original arguments.
			SharedPreferences p = LibApp.getPreferences();
			if (p != null)
                p.edit().remove("pref_blocked").apply();

			sendDialogAction(R.id.ok, getArguments());
			dismiss();
		} else {
			// A mismatch empties the field and shows the error; the block flag stays set.
			passwordInput.setText(null);
			passwordInput.requestFocus();
			passwordLayout.setError(LibApp.getContext().getString(
				R.string.err_incorrect_password));
		}
	}
	private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_DONE is consumed; other actions return false, so their default handling
		// runs.
		boolean handled = false;
		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
				checkPassword();
				handled = true;
				break;
		}
		return handled;
	}
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.ok:
				checkPassword();
				break;
			case R.id.cancel:
				dismiss();
				// Cancel dismisses first and then reports the cancel id.
				sendDialogAction(id, getArguments());
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences p = LibApp.getPreferences();
		if (p != null) {
            // apply() writes in the background; the flag stays in preferences until a correct
            // password removes it.
            p.edit().putBoolean("pref_blocked", true).apply();

			storedPassword = p.getString("pref_pass", "");
		}
		// An empty or absent password cannot be matched, so the dialog reports cancel and closes
		// at once.
		if (TextUtils.isEmpty(storedPassword)) {
			sendDialogAction(R.id.cancel, getArguments());
			dismiss();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_password, container, false);
		// title
		TextView title = view.findViewById(R.id.dialog_title);
		title.setText(getTitle());
		// ok button
		View btn = view.findViewById(R.id.ok);
		btn.setOnClickListener(this);
		// cancel button
		btn = view.findViewById(R.id.cancel);
		btn.setOnClickListener(this);
		// login
		TextInputEditText login = view.findViewById(R.id.et_login);
		// Shows the login from pref_login and keeps it read-only.
		login.setText(LibApp.getPreferences().getString("pref_login", ""));
		login.setEnabled(false);
		// password
		passwordLayout = view.findViewById(R.id.passwordLayout);
		passwordInput = view.findViewById(R.id.et_password);
		passwordInput.setOnEditorActionListener(
			(textView, actionId, keyEvent) -> PasswordDialog.this.onEditorAction(textView, actionId, keyEvent));
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}
		showSoftKeyboard();
	}
}

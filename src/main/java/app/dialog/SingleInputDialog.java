/*
 * Prompts for one line of text under a title and message, and reports the trimmed, non-empty text
 * to the caller under arg_dialog_msg. Back presses and outside taps cannot dismiss it. The window
 * width depends on whether the device is a tablet, and the keyboard is requested as soon as the
 * dialog starts.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SingleInputDialog extends DialogFragmentBase implements View.OnClickListener {

    private TextInputLayout inputLayout;
    private TextInputEditText inputField;

    public static SingleInputDialog newInstance(Bundle args) {
        SingleInputDialog frag = new SingleInputDialog();
        frag.setCancelable(false);
        if (args != null) frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_input, container, false);

        TextView tv = v.findViewById(R.id.dialogTitle);
        tv.setText(getTitle());
        tv = v.findViewById(R.id.dialogMessage);
        tv.setText(getMessage());

        v.findViewById(R.id.dialogOkBtn).setOnClickListener(this);
        v.findViewById(R.id.dialogCancelBtn).setOnClickListener(this);

        inputLayout = v.findViewById(R.id.dialogInputLayout);
        inputField = v.findViewById(R.id.dialogInput);
        // The keyboard's done action submits just like the OK button.
        inputField.setOnEditorActionListener((v1, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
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
                // Tablets get a width computed by BaseDialogSheet.dialogWidth for this dialog,
                // while other devices use the full screen width. Height follows the content in
                // both cases.
                if (LibHelper.isTablet()) {
                    int width = BaseDialogSheet.dialogWidth(dialog);
                    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }

        applySoftInputMode();
    }
    private void applySoftInputMode() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Requests the soft keyboard whenever the window gains focus.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    private void submit() {
        inputLayout.setError(null);
        String txt = inputField.getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected with an inline error. For example,
        // "  " fails, while " ab " is sent as "ab".
        if (txt.isEmpty()) {
            inputLayout.setError(getString(R.string.errMessageEmpty));
            inputField.requestFocus();
            return;
        }

        Bundle result = new Bundle();
        result.putString("arg_dialog_msg", txt);
        // The result is sent before dismissing, the reverse of the order in the cancel path below.
        sendDialogAction(R.id.dialogOkBtn, result);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.dialogOkBtn) {
            submit();
        } else if (id == R.id.dialogCancelBtn) {
            dismiss();
            // Cancel returns the dialog's original arguments rather than a result Bundle, so the
            // caller tells cancel from OK by the action id.
            sendDialogAction(id, getArguments());
        }
    }
}

/*
 * Asks for a product's marking code in a single-line text field, titled with the product name
 * passed in the arguments. OK copies the arguments, adds the typed text and hands the listener a
 * received result. The Cancel button and a cancel by back press or outside touch each hand it a
 * cancelled result carrying the arguments. The listener lives only in a field set by setListener,
 * so each answer is dropped while none is set.
 */
package marking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.marking.MarkingResult;
import app.marking.MarkingResultListener;

import com.mellelor.pos.R;

/**
 * Asks for the marking code of a marked product (typed, or scanned by a keyboard scanner into the
 * field). The code goes back to the listener with the dialog's arguments under arg_marking_code;
 * cancelling answers MarkingCancelled.
 */
public class MarkingDialog extends DialogFragment {

    private MarkingResultListener listener;

    public void setListener(MarkingResultListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments become an empty bundle, so the title lookup falls back to the
        // marking-code title and the OK copy still has a source.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        EditText input = new EditText(requireContext());
        input.setId(R.id.marking_code_input);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("arg_product_name", getString(R.string.marking_code_title)))
                .setView(input)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                    // A copy, so the code is added without changing the fragment's own arguments,
                    // which the cancel paths still pass on as they are.
                    Bundle result = new Bundle(args);
                    result.putString("arg_marking_code", input.getText().toString());
                    if (listener != null) {
                        listener.onResult(new MarkingResult.MarkingReceived(result));
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (listener != null) {
                        listener.onResult(new MarkingResult.MarkingCancelled(args));
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // onCancel runs for back press or a touch outside, not for the buttons, so each way of
        // closing reports exactly once.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onResult(new MarkingResult.MarkingCancelled(getArguments() != null ? getArguments() : new Bundle()));
        }
    }
}

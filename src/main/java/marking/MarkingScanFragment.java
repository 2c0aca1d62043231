package marking;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mellelor.pos.lib.R;

import app.dialog.TextInputDialog;
import app.marking.MarkingResult;
import app.marking.MarkingResultListener;

/**
 * Asks for the marking code of the product named in its args (arg_product_id,
 * arg_product_position), typed or sent by a scanner that types. OK hands the args with
 * arg_marking_code to the listener as MarkingReceived; Cancel, Back or a touch outside hand them
 * over as MarkingCancelled.
 */
public class MarkingScanFragment extends TextInputDialog {

    private MarkingResultListener resultListener;

    public void setResultListener(MarkingResultListener listener) {
        resultListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Bundle args = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        if (which == AlertDialog.BUTTON_POSITIVE) {
            EditText input = getDialog().findViewById(R.id.editText1);
            args.putString("arg_marking_code", input.getText().toString().trim());
            deliver(new MarkingResult.MarkingReceived(args));
        } else {
            deliver(new MarkingResult.MarkingCancelled(args));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        deliver(new MarkingResult.MarkingCancelled(getArguments() != null ? new Bundle(getArguments()) : new Bundle()));
    }

    private void deliver(MarkingResult result) {
        if (resultListener != null) {
            resultListener.onResult(result);
        }
    }
}

/*
 * Asks for one line of text in an AlertDialog prefilled with getMessage. OK sends the trimmed
 * input under arg_dialog_msg, and Cancel sends the original arguments. Both use the AlertDialog
 * button constant as the action id, not a view id.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.mellelor.pos.lib.R;
import com.google.android.material.textfield.TextInputEditText;

public class TextInputDialog extends DialogFragmentBase implements DialogInterface.OnClickListener {

    private TextInputEditText inputField;

    public static TextInputDialog newInstance(Bundle args) {
        TextInputDialog fragment = new TextInputDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Any other button value matches neither case and sends nothing.
        switch (i) {
            case AlertDialog.BUTTON_NEGATIVE:
                sendDialogAction(i, getArguments());
                break;
            case AlertDialog.BUTTON_POSITIVE:
                Bundle args = new Bundle();
                args.putString("arg_dialog_msg", inputField.getText().toString().trim());
                sendDialogAction(i, args);
                break;
        }
    }

    @NonNull
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_text_input, null, false);
        inputField = view.findViewById(R.id.editText1);
        // The prefill happens only on first creation; after a recreation the field's restored text
        // is kept instead of being overwritten.
        if (savedInstanceState == null) {
            inputField.setText(getMessage());
        }
        // Selecting everything makes the first keystroke replace the prefilled text.
        inputField.selectAll();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getTitle());
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}

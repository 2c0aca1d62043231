/*
 * Shows a two-button confirmation dialog from a custom layout, filling its title and message from
 * the base class, and reports the pressed button's id together with the fragment's arguments
 * through sendDialogAction before closing itself.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class ConfirmDialog2 extends DialogFragmentBase
{
    private void onConfirmClicked(View view)
    {
        // The arguments are passed back unchanged so the receiver can tell which request this
        // answer belongs to.
        sendDialogAction(R.id.btn_confirm, getArguments());
        dismiss();
    }

    private void onCancelClicked(View view)
    {
        sendDialogAction(R.id.btn_cancel, getArguments());
        dismiss();
    }

    public static ConfirmDialog2 newInstance(Bundle args)
    {
        ConfirmDialog2 dialog = new ConfirmDialog2();

        // Null args leave the fragment without arguments, so both click handlers later pass null
        // to sendDialogAction.
        if (args != null)
            dialog.setArguments(args);

        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A null parent is passed because AlertDialog supplies its own container once the view is
        // given to setView.
        @SuppressLint("InflateParams")
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_confirm2, null, false);

        // Set title
        ((TextView)view.findViewById(R.id.title)).setText(getTitle());

        // Message
        ((TextView)view.findViewById(R.id.message)).setText(getMessage());

        // Set cancel + confirm listeners
        view.findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClicked);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);

        // Create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        return builder.create();
    }
}

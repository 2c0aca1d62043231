/*
 * Shows a confirmation dialog with a custom layout inside an AlertDialog, with title and message
 * taken from the base class getters. Only the layout's confirm view gets a listener. Pressing it
 * sends the confirm action with the dialog's original arguments, then dismisses the dialog.
 */
package app.dialog;

import app.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class ConfirmDialog3 extends DialogFragmentBase {
  private void onConfirmClicked(View v) {
    this.sendDialogAction(R.id.action_confirm, this.getArguments());
    this.dismiss();
  }

  public static ConfirmDialog3 newInstance(Bundle args) {
    ConfirmDialog3 instance = new ConfirmDialog3();
    if (args != null) {
      instance.setArguments(args);
    }
    return instance;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    // Inflated with a null parent because AlertDialog.Builder.setView attaches the view to the
    // dialog itself.
    View content = inflater.inflate(R.layout.dialog_confirm3, null, false);

    TextView tv = content.findViewById(R.id.tvTitle);
    tv.setText(this.getTitle());
    tv = content.findViewById(R.id.action_msg);
    tv.setText(this.getMessage());

    // No other button in the layout is wired here, so the confirm view is the only one that sends
    // an action.
    content.findViewById(R.id.action_confirm).setOnClickListener(v -> onConfirmClicked(v));

    AlertDialog.Builder dbb = new AlertDialog.Builder(getContext());
    dbb.setView(content);
    return dbb.create();
  }
}

/*
 * Shows a title and message with confirm and decline buttons. Each button sends its view id,
 * btnPositive or btnNegative, with the fragment's arguments unchanged, and then dismisses.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

public class TwoChoiceDialog extends DialogFragmentBase {

	// Статический конструктор
	public static TwoChoiceDialog newInstance(final Bundle args) {
		final TwoChoiceDialog f = new TwoChoiceDialog();
		if(args != null) f.setArguments(args);
		return f;
	}


	/* Конструктор диалога */
	@NonNull @Override public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {

		// Needs an attached activity. No parent is passed because the dialog does not exist yet.
		final View content = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_two_choices, null, false);
		((TextView) content.findViewById(R.id.txtDialogTitle)).setText(getTitle());
		((TextView) content.findViewById(R.id.txtDialogMessage)).setText(getMessage());

		final TwoChoiceDialog self = this;
		content.findViewById(R.id.btnPositive)
				.setOnClickListener(v -> self.onConfirmClick(v)); // Пользователь нажал Подтвердить

		content.findViewById(R.id.btnNegative)
				.setOnClickListener(v -> self.onDeclineClick(v)); // Пользователь нажал Отклонить

		// The title, the message and both buttons live in the custom layout, not in the builder.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(content);
		return builder.create();
	}


	/* Закрыть диалог с подтверждением операции */
	private void onConfirmClick(final View view) {
		sendDialogAction(R.id.btnPositive, getArguments());
		dismiss();
	}


	/* Закрыть диалог с отклонением операции */
	private void onDeclineClick(final View view) {
		// Declining still passes the arguments, so the listener gets the same context for either
		// answer.
		sendDialogAction(R.id.btnNegative, getArguments());
		dismiss();
	}
}

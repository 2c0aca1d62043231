/*
 * Shows a list of tax lines in an alert dialog with only an OK button. onCreateDialog reads a
 * TaxAmount list from "arg_dialog_args", taking saved state over the arguments, and adds one
 * label/value row per entry. OK forwards the arguments through sendDialogAction.
 */
package app.dialog;

import com.mellelor.pos.R;
import app.model.TaxAmount;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import w0.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiptListDialog extends DialogFragmentBase implements DialogInterface.OnClickListener {

	/* Конструктор диалога */
	public static ReceiptListDialog newInstance(final Bundle args) {
		final ReceiptListDialog f = new ReceiptListDialog();
		f.setArguments(args);
		return f;
	}


	/* Обработчик нажатия на кнопку ОК */
	@Override public void onClick(final DialogInterface dialog, final int which) {

		// Пользователь нажал ОК
		if(which == DialogInterface.BUTTON_POSITIVE) {
			// The action code here is DialogInterface.BUTTON_POSITIVE (-1), not a view id as in
			// the other dialogs in this package.
			sendDialogAction(which, getArguments());
		}

	}


	/* Конструктор диалога */
	@NonNull @Override public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {

		// Заполнить список строк с суммами налогов
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.layout_receipt_menu, null, false);

		final LinearLayout elementsContainer = view.findViewById(R.id.pnlReceiptMenuElements);
		List<TaxAmount> receiptMenuElements = new ArrayList<>();
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		if (args != null){
			receiptMenuElements = (ArrayList<TaxAmount>) args.getSerializable("arg_dialog_args");
		}

		for (TaxAmount taxAmount : receiptMenuElements) {

			// Inflating against the container with attach set to false gives the row the
			// container's layout params; addView below then attaches it.
			final View element = inflater.inflate(R.layout.layout_row_weighted_item, elementsContainer, false);
			final TextView txtLabel = (TextView) element.findViewById(R.id.txtRowLabel);
			final TextView txtValue = (TextView) element.findViewById(R.id.txtRowValue);
			// The label is the tax name followed by its rate in parentheses, formatted with a "%"
			// suffix. The value column shows the formatted amount.
			txtLabel.setText(taxAmount.getLabel() + " (" + NumberUtils.formatNumber(taxAmount.getRate(), 2, "%" ) + ")");
			txtValue.setText(NumberUtils.formatDecimal(taxAmount.getAmount(), 2));
			elementsContainer.addView(element);
		}


		final AlertDialog.Builder db = new AlertDialog.Builder(getContext());
		db.setTitle(getTitle());
		db.setView(view);
		// This class is the listener, so OK lands in onClick, which ignores any other button code.
		db.setPositiveButton(android.R.string.ok, this);

		return db.create();
	}
}

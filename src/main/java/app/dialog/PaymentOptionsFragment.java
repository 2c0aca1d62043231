/*
 * Shows a list of payment choices and reports the one tapped. onCreate fills options from the
 * "arg_list" entry of the saved state, or of the arguments when there is no saved state.
 * onSaveInstanceState writes the list back under the same key, so a recreated fragment shows the
 * same rows. A tap dismisses and sends btnPositive with a copy of the arguments plus the chosen
 * PaymentChoice under "arg_object"; Cancel dismisses and sends btnCancel with an empty bundle.
 */
package app.dialog;

import com.mellelor.pos.R;
import app.model.Account;
import app.model.PaymentChoice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PaymentOptionsFragment extends DialogFragmentBase {

	private OptionAdapter adapter;
	/**
	 * The adapter is given this same list object, and this list is what onSaveInstanceState saves.
	 */
	private ArrayList options;

	/* Статический конструктор */
	public static PaymentOptionsFragment newInstance(final Bundle args) {
		final PaymentOptionsFragment f = new PaymentOptionsFragment();
		if (args != null) f.setArguments(args);
		return f;
	}


	/* Создание фрагмента */
	@Override public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		options = new ArrayList();
		// Saved state wins over the arguments, so a recreated fragment keeps the list it last
		// saved.
		Bundle args = savedState != null ? savedState : getArguments();

		if(args != null) {
			ArrayList source = (ArrayList) args.getSerializable("arg_list");
			// A missing or empty list leaves options empty, and the dialog shows no rows.
			if(source != null && !source.isEmpty()) options.addAll(source);
		}

		adapter = new OptionAdapter(getActivity(), options);
	}


	/* Заполнение фрагмента */
	@Nullable @Override public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedState) {
		return inflater.inflate(R.layout.layout_dialog_list_remove, container, false);
	}


	/* Сохранение рабочего состояния фрагмента */
	@Override public void onSaveInstanceState(final Bundle dest) {
		super.onSaveInstanceState(dest);
		dest.putSerializable("arg_list", options);
	}


	@Override public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final TextView txtDialogTitle = (TextView) view.findViewById(R.id.txtDialogTitle);
		txtDialogTitle.setText(R.string.payment_type);

		final ListView lstItems = (ListView) view.findViewById(R.id.lstItems);
		lstItems.setAdapter(adapter);
		lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {

				Bundle args = getArguments();
				if (args == null) args = new Bundle();
				// A new Bundle copied from the arguments, so adding "arg_object" does not change
				// the fragment's own arguments.
				Bundle extras = new Bundle(args);

				PaymentChoice paymentChoice = (PaymentChoice) parent.getItemAtPosition(position);
				extras.putSerializable("arg_object", paymentChoice);

				dismiss();
				sendDialogAction( R.id.btnPositive, extras);
			}
		});

		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				sendDialogAction(R.id.btnCancel, new Bundle());
			}
		});
	}


	/* Адаптер списка способов оплаты */
	private static class OptionAdapter extends ArrayAdapter {

		public OptionAdapter(final Context ctx, final List options) {
			super(ctx, R.layout.layout_element_selectable, options);
		}

		@NonNull @Override public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {

			final View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.layout_element_order_payment_option, parent, false);
			// A clickable row view would take the touch itself, and the ListView item click
			// listener would not fire.
			view.setClickable(false);

			final CheckedTextView text = view.findViewById(R.id.txtContent);
			final ImageView image = view.findViewById(R.id.imgIcon);

			PaymentChoice paymentChoice = (PaymentChoice) getItem(position);
			if(paymentChoice != null) {

				Account cashAccount = paymentChoice.getAccount();
				// A choice without an account shows "-" in place of a name.
				text.setText(cashAccount != null ? cashAccount.getName() : "-");
				text.setCheckMarkDrawable(null);

				String paymentMethod = paymentChoice.getPaymentMethod();
				// Two method values get their own icon, scaled to fit. Any other value gets the
				// generic icon, drawn centered without scaling.
				switch (paymentMethod){
					case "2can":
						image.setImageResource(R.drawable.ic_2can);
						image.setScaleType(ImageView.ScaleType.FIT_CENTER);
						break;
					case "pay-me":
						image.setImageResource(R.drawable.ic_pay_me);
						image.setScaleType(ImageView.ScaleType.FIT_CENTER);
						break;
					default:
						image.setImageResource(R.drawable.ic_payment);
						image.setScaleType(ImageView.ScaleType.CENTER);
						break;
				}
			} else {

				// A null item still renders, as the comment label with the generic icon.
				text.setText(R.string.comment);
				text.setCheckMarkDrawable(null);
				image.setImageResource(R.drawable.ic_payment);
				image.setScaleType(ImageView.ScaleType.CENTER);
			}

			return view;
		}
	}
}

/*
 * Collects a new customer's details in a two-tab form and hands them to the host activity as a
 * Bundle. onCreate loads the birthday from saved state or arguments, the cashier lock and the
 * cached discount percentages, and onViewCreated binds the views, so both run before any click
 * arrives. The percent buttons, the saving checkbox and the date field all change the discount and
 * birthday state that submitForm later reads. submitForm checks the name and the email, and only
 * when both pass does it send the ok action with every field and dismiss.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import w0.CacheManager;
import w0.EmailValidator;

public class CustomerFormDialog extends DialogFragmentBase implements 
	View.OnClickListener, DatePickerDialog.OnDateSetListener {
	// data
	private long birthdayMillis;
	/**
	 * Raw list of Double discount percentages from CacheManager; only the first five become
	 * buttons.
	 */
	private List percentages;
	/**
	 * Set from LibHelper.isCashier(); when true the discount field stays disabled, so only the
	 * percent buttons or the checkbox can fill it.
	 */
	private boolean discountLocked = false;
	// ui
	private TextInputEditText birthdayInput, discountInput;
	private TextView loyaltyNote;
	private TextInputEditText discountCardInput;
	private TextInputLayout nameLayout;
	private TextInputEditText nameInput;
	private TextInputEditText phoneInput;
	private TextInputLayout emailLayout;
	private TextInputEditText emailInput;
	private View bonusHint;
	private Spinner sexSpinner;
	private Spinner loyaltySpinner;
	// holders
	private DateFormat dateFormat;
	/**
	 * Holds the chosen birthday; submitForm reads it in seconds, so onCreate must set it before
	 * any submit.
	 */
	private Calendar calendar;
	/**
	 * Created in onCreate starting at 1 January 1970 (months are zero-based) and shown when the
	 * date field is clicked.
	 */
	private DatePickerDialog birthdayPicker;
	/**
	 * Flipped by hand in onClick; while checked the discount is forced to zero.
	 */
	private CheckedTextView savingCheck;

	/**
	 * Arguments are attached only when non-null; onCreate then reads arg_birthday from them, and
	 * the base class reads the id, title and message.
	 */
	public static CustomerFormDialog newInstance(Bundle args) {
		CustomerFormDialog instance = new CustomerFormDialog();
		if (args != null)
			instance.setArguments(args);
		return instance;
	}
	/**
	 * ALWAYS_VISIBLE asks the window to show the keyboard; it is called from onStart, once the
	 * dialog window exists.
	 */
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
	private void submitForm() {
		// Old errors are cleared first, so a fixed field loses its error on the next submit.
		nameLayout.setError(null);
		emailLayout.setError(null);
		Bundle args = new Bundle();
		// "Fio"
		String name = "";
		// Each input is trimmed, and a null Editable counts as empty.
		Editable s = nameInput.getText();
		if (s != null)
			name = s.toString().trim();
		// phone
		String phone = "";
		s = phoneInput.getText();
		if (s != null)
			phone = s.toString().trim();
		// email
		String email = "";
		s = emailInput.getText();
		if (s != null)
			email = s.toString().trim();
		// discount
		String discount = "";
		s = discountInput.getText();
		if (s != null)
			discount = s.toString().trim();
		// sex
		String sex;
		// Position 0 maps to "male" and any other position to "female".
		if (sexSpinner.getSelectedItemPosition() == 0)
			sex = "male";
		else
			sex = "female";
		// bonus program
		String loyaltyProgram;
		// Position 0 maps to "discount" and any other to "bonus", matching the spinner rules in
		// onViewCreated.
		if (loyaltySpinner.getSelectedItemPosition() == 0)
			loyaltyProgram = "discount";
		else
			loyaltyProgram = "bonus";
		// discount card
		String discountCard = "";
		s = discountCardInput.getText();
		if (s != null)
			discountCard = s.toString().trim();
		// validate
		if (name.isEmpty()) {
			// The name is required, while an empty email is allowed; a non-empty email must pass
			// EmailValidator, and only the first failing check is shown.
			nameLayout.setError(getString(R.string.err_name_required));
			nameInput.requestFocus();
		} else if (!email.isEmpty() && !EmailValidator.isValid(email)) {
			emailLayout.setError(getString(R.string.err_correct_email));
			emailInput.requestFocus();
		} else {
			// fill args
			args.putString("arg_name", name);
			args.putString("arg_phone", phone);
			args.putString("arg_email", email);
			args.putString("arg_sex", sex);
			args.putString("arg_discount_card", discountCard);
			args.putString("arg_loyalty_program", loyaltyProgram);
			// A discount of "15" is stored as 15; non-numeric text is logged and skipped, so
			// arg_discount is absent.
			if (!TextUtils.isEmpty(discount)) {
				try {
					int percent = Integer.parseInt(discount);
					args.putInt("arg_discount", percent);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			// saving discount flag
			args.putBoolean("arg_saving_discount", savingCheck.isChecked());
			// birthday unix timestamp
			long ts = calendar.getTimeInMillis() / 1000L;
			// Sent as whole seconds, so 86460000 ms becomes 86460; with no date picked the
			// calendar still holds birthdayMillis from onCreate, so 0 stays 0.
			args.putLong("arg_birthday", ts);
			// send result
			sendDialogAction(R.id.ok, args);
			// dismiss dialog
			dismiss();
		}
	}
	private void setupPercentButtons(View v) {
		// All five buttons start hidden, and one is shown again for each available percentage, up
		// to five.
		Button[] btn = new Button[5];
		btn[0] = v.findViewById(R.id.percent1);
		btn[1] = v.findViewById(R.id.percent2);
		btn[2] = v.findViewById(R.id.percent3);
		btn[3] = v.findViewById(R.id.percent4);
		btn[4] = v.findViewById(R.id.percent5);
		for (Button b: btn) b.setVisibility(View.GONE);
		int i;
		for (i=0; i<percentages.size() && i< 5; i++) {
			Double p = (Double) percentages.get(i);
			// Fractions are dropped, so 7.5 shows as "7%" and tags the button with 7, the value
			// onClick writes into the discount field.
			int discount = (int) Math.floor(p);
			StringBuilder pName = new StringBuilder();
			pName.append(discount);
			pName.append("%");
			btn[i].setText(pName.toString());
			btn[i].setOnClickListener(this);
			btn[i].setTag(R.id.tag_obj, discount);
			btn[i].setVisibility(View.VISIBLE);
		}
	}
	private void setupTabs(View v) {
		TabHost tabs = v.findViewById(android.R.id.tabhost);
		// setup() must come before addTab when the TabHost is inflated from a layout; each spec
		// shows an existing child view by its id.
		tabs.setup();
		TabHost.TabSpec spec = tabs.newTabSpec("tag1");
		spec.setContent(R.id.tab1);
		spec.setIndicator(getString(R.string.main));
		tabs.addTab(spec);
		spec = tabs.newTabSpec("tag2");
		spec.setContent(R.id.tab2);
		spec.setIndicator(getString(R.string.other_forms));
		tabs.addTab(spec);
		tabs.setCurrentTab(0);
	}
	@Override
	public void onClick(View v) {
		// A null view keeps id 0, which matches no case.
		int id = 0;
		if (v != null)
			id = v.getId();
		switch (id) {
			case R.id.cbEventsType:
				// The state is flipped here by hand; when checked, the discount is forced to "0"
				// and the field is locked.
				savingCheck.setChecked(!savingCheck.isChecked());
				if (savingCheck.isChecked()) {
					discountInput.setText(String.valueOf(0));
					discountInput.setEnabled(false);
				} else {
					// Re-enabled only for non-cashiers; clearing and then requesting focus puts
					// focus back on the discount field.
					if (!discountLocked)
						discountInput.setEnabled(true);
					discountInput.clearFocus();
					discountInput.requestFocus();
				}
				break;
			case R.id.percent1:
			case R.id.percent2:
			case R.id.percent3:
			case R.id.percent4:
			case R.id.percent5:
				// Picking a preset turns saving off and writes the button's integer tag, such as
				// "10", even into a disabled field.
				savingCheck.setChecked(false);
				if (!discountLocked)
					discountInput.setEnabled(true);
				discountInput.setText(String.valueOf(v.getTag(R.id.tag_obj)));
				discountInput.clearFocus();
				discountInput.requestFocus();
				break;
			case R.id.ok:
				submitForm();
				break;
			case R.id.cancel:
				Bundle args = new Bundle();
				// Cancel sends an empty Bundle, while ok carries the whole form.
				sendDialogAction(id, args);
				dismiss();
				break;
			case R.id.et_date:
				// The date field is not focusable, so a click is the only way to open the picker.
				birthdayPicker.show();
				break;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		FragmentActivity act = getActivity();
		// The picker needs the activity as its context, so a detached fragment fails here.
		if (act == null) {
			throw new NullPointerException("act == null");
		} else {
			// Saved state is used in preference to the arguments; both use the arg_birthday key.
			if (savedInstanceState == null)
				savedInstanceState = getArguments();
			// args
			if (savedInstanceState != null)
				birthdayMillis = savedInstanceState.getLong("arg_birthday", 0L);
			// pref
			discountLocked = LibHelper.isCashier();
			// holders
			birthdayPicker = new DatePickerDialog(
				act, this, 1970, 0, 1);
			DatePicker dp = birthdayPicker.getDatePicker();
			// Hides the calendar view so only the spinners show, and sets the earliest date the
			// picker allows.
			dp.setCalendarViewShown(false);
			dp.setMinDate(-2208999600000L);
			calendar = Calendar.getInstance();
			// clear() resets every field before the millis are applied; with birthdayMillis 0 the
			// calendar sits at the epoch.
			calendar.clear();
			calendar.setTimeInMillis(birthdayMillis);
			dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			// data
			CacheManager.init(LibApp.getInstance(), LibHelper.getClient());
			percentages = CacheManager.getDiscounts();
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_form, container, false);
	}
	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// Sets 00:01:00 on the chosen day; the month arrives zero-based from the picker, so March
		// is 2.
		calendar.set(year, month, day, 0, 1, 0);
		birthdayMillis = calendar.getTimeInMillis();
		birthdayInput.setText(dateFormat.format(calendar.getTime()));
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the argument key, so onCreate restores it the same way it reads arguments.
		outState.putLong("arg_birthday", birthdayMillis);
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
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// title
		TextView title = view.findViewById(R.id.dialog_title);
		title.setText(R.string.new_customer);
		// ok button
		View btnOk = view.findViewById(R.id.ok);
		btnOk.setOnClickListener(this);
		// cancel button
		View btnCancel = view.findViewById(R.id.cancel);
		btnCancel.setOnClickListener(this);
		// tabs
		setupTabs(view);
		// percentage
		setupPercentButtons(view);
		// Looked up after the percent buttons are wired; they only use it later, when clicked.
		discountInput = view.findViewById(R.id.et_discount_amount);
		bonusHint = view.findViewById(R.id.ll_events_hint);
		// For cashiers the field is read-only, and the hint is hidden when there are no presets to
		// pick.
		if (discountLocked) {
			discountInput.setEnabled(false);
			if (percentages == null || percentages.size() <= 0)
				bonusHint.setVisibility(View.GONE);
		}
		// checkbox
		savingCheck = view.findViewById(R.id.cbEventsType);
		savingCheck.setChecked(false);
		savingCheck.setOnClickListener(this);
		// main fields
		nameLayout = view.findViewById(R.id.nameLayout);
		nameInput = view.findViewById(R.id.et_fio);
		phoneInput = view.findViewById(R.id.et_phone);
		emailLayout = view.findViewById(R.id.emailLayout);
		emailInput = view.findViewById(R.id.et_email);
		discountCardInput = view.findViewById(R.id.et_card_number);
		// birthday
		birthdayInput = view.findViewById(R.id.et_date);
		birthdayInput.setFocusable(false);
		birthdayInput.setOnClickListener(this);
		// Shows the restored date, or leaves the field empty when no birthday is set.
		if (birthdayMillis != 0)
			birthdayInput.setText(dateFormat.format(calendar.getTime()));
		else
			birthdayInput.setText("");
		// sex
		sexSpinner = view.findViewById(R.id.sex_spinner);
		// bonus programs
		loyaltySpinner = view.findViewById(R.id.events_spinner);
		// Preselects bonus when LibHelper.getBonusEnabled() is true, otherwise discount.
		loyaltySpinner.setSelection(LibHelper.getBonusEnabled() ? 1:0);
		loyaltySpinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView,
										   View view, int i, long l) {
					// Choosing bonus while bonus is enabled hides the saving check and the hint;
					// while it is disabled, the note is shown and the selection goes back to
					// discount.
					if (i == 1) {
						// programm = bonus
						if (LibHelper.getBonusEnabled()) {
							savingCheck.setVisibility(View.GONE);
							bonusHint.setVisibility(View.GONE);
						} else {
							loyaltyNote.setVisibility(View.VISIBLE);
							loyaltySpinner.setSelection(0);
						}
					} else {
						// On discount the check reappears, and the hint returns unless a cashier
						// has no presets, the same test used when the view was set up.
						savingCheck.setVisibility(View.VISIBLE);
						if (!discountLocked || (percentages != null && percentages.size() > 0))
							bonusHint.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});
		// The note starts hidden and appears only when bonus is chosen while it is disabled.
		loyaltyNote = view.findViewById(R.id.loyalty_note);
		if (loyaltyNote != null)
			loyaltyNote.setVisibility(View.GONE);
		nameInput.clearFocus();
		nameInput.requestFocus();
	}
}

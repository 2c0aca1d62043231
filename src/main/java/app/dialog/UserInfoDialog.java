/*
 * Shows the figures of a Shift as a text summary with open-shift, close-shift and dismiss actions,
 * each reported through sendDialogAction with its button id. onCreate takes the Shift and role
 * from saved state or arguments, and onSaveInstanceState writes them back. Without a Shift the
 * dialog dismisses itself at once and reports btnDismiss. onCreateView builds the summary from the
 * Shift's getters, or returns the view with only its title when there is no Shift.
 */
package app.dialog;

import k0.Logger2;
import app.model.Shift;
import w0.NumberUtils;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.R;

import java.text.DateFormat;

public class UserInfoDialog extends DialogFragmentBase implements View.OnClickListener {

    private String role;
    private Shift user;

    public static UserInfoDialog newInstance(Bundle args) {
        UserInfoDialog fragment = new UserInfoDialog();
        // The dialog cannot be cancelled, so back presses and outside taps do not close it; only
        // the buttons or the missing-Shift path do.
        fragment.setCancelable(false);
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onClick(View view) {
        int viewId = view != null ? view.getId() : 0;
        if (viewId == R.id.btnOpenShift) {
            dismiss();
            sendDialogAction(viewId, new Bundle());
        } else if (viewId == R.id.btnCloseShift) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("arg_object", user);
            sendDialogAction(viewId, bundle);
        } else if (viewId == R.id.btnDismiss) {
            dismiss();
            sendDialogAction(viewId, new Bundle());
        } else {
            // Unknown ids, including the 0 used for a null view, are only logged.
            Logger2.logWarning("default: " + viewId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            user = (Shift) savedInstanceState.getSerializable("arg_object");
            // Bundle.getString returns the default for a missing or null value, so role is never
            // null once a bundle exists. If there is no bundle, role stays null, but user is null
            // too, so onCreateView returns before the switch on role.
            role = savedInstanceState.getString("arg_role", "");
        }

        // A missing Shift ends the dialog at once and reports btnDismiss, the same action the
        // dismiss button sends.
        if (user == null) {
            dismiss();
            sendDialogAction(R.id.btnDismiss, new Bundle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_user_info, container, false);
        Resources resources = LibApp.getAppResources();
        // Both the opened and the closed timestamps use a long date with a short time in the
        // default locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);

        final TextView text = view.findViewById(R.id.txtTitle);
        text.setText(R.string.menu_user_info);
        if (user == null) {
            return view;
        }

        // The role label is looked up but not shown.
        switch (role) {
            case "owner":
                resources.getString(R.string.menu_owner);
                break;
            case "manager":
                resources.getString(R.string.manager);
                break;
            case "cashier":
            default:
                resources.getString(R.string.cashier);
                break;
        }

        // Each entry is "label: value" followed by a newline. The close time may be
        // null and then show "-".
        String info = "";

        info += resources.getString(R.string.user_opened) + ": " + dateFormat.format(user.getOpenedAt()) + "\n";
        info += resources.getString(R.string.user_initial_amount) + ": " + NumberUtils.formatPrice(user.getMoneyStart()) + "\n";
        info += resources.getString(R.string.user_deposit) + ": " + NumberUtils.formatPrice(user.getCashIncome()) + "\n";
        info += resources.getString(R.string.user_cash_expense) + ": " + NumberUtils.formatPrice(user.getCashExpenses()) + "\n";
        info += resources.getString(R.string.user_returns) + ": " + NumberUtils.formatPrice(user.getCashReturns()) + "\n";
        info += resources.getString(R.string.user_card_income) + ": " + NumberUtils.formatPrice(user.getCardIncome()) + "\n";
        info += resources.getString(R.string.user_card_expense) + ": " + NumberUtils.formatPrice(user.getCardExpenses()) + "\n";
        info += resources.getString(R.string.user_card_returns) + ": " + NumberUtils.formatPrice(user.getCardReturns()) + "\n";
        info += resources.getString(R.string.user_total_sales) + ": " + NumberUtils.formatPrice(user.getTotal()) + "\n";
        // Counts are appended as plain integers, while money amounts go through formatPrice.
        info += resources.getString(R.string.receipts) + ": " + user.getSaleCount() + "\n";
        info += resources.getString(R.string.returns) + ": " + user.getRefundCount() + "\n";
        info += resources.getString(R.string.sales) + ": " + user.getSaleCount() + "\n";
        info += resources.getString(R.string.user_tips) + ": " + NumberUtils.formatPrice(user.getTipAmount()) + "\n";
        info += resources.getString(R.string.user_cash_balance) + ": " + NumberUtils.formatPrice(user.getCashBalance()) + "\n";
        info += resources.getString(R.string.user_cash_left) + ": " + NumberUtils.formatPrice(user.getCashBalance()) + "\n";
        info += resources.getString(R.string.user_total_discount) + ": " + NumberUtils.formatPrice(user.getDiscountAmount()) + "\n";
        info += resources.getString(R.string.user_closed) + ": " + (user.getClosedAt() != null ? dateFormat.format(user.getClosedAt()) : "-") + "\n";

        final TextView info2 = view.findViewById(R.id.txtInfo);
        info2.setText(info);

        Button button = view.findViewById(R.id.btnOpenShift);
        button.setOnClickListener(this);
        view.findViewById(R.id.btnCloseShift).setOnClickListener(this);
        button = view.findViewById(R.id.btnDismiss);
        button.setOnClickListener(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("arg_role", role);
        // The Shift is written only when present, and role is written as it stands.
        if (user != null) {
            outState.putSerializable("arg_object", user);
        }
    }

}

/*
 * Lets the user spend part of a client's bonus balance as a discount on a document. onCreate reads
 * the client and the document from saved state or the arguments and derives the cap maxDiscount.
 * onCreateDialog shows the client, fills the input with that cap, and clamps and reformats the
 * input on every edit while refreshing the preview. The positive button runs applyDiscount. It
 * turns the entered amount into money through the redemption rate, writes discount, total, balance
 * and loyalty discount into the document, and returns it under "arg_doc" with the confirm id.
 */
package app.dialog;

import app.model.Client;
import app.model.Document;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.textfield.TextInputEditText;

import w0.NumberUtils;

public class DiscountDialog extends DialogFragmentBase {

    private Client client;
    private Document invoice;

    private double invoiceTotal;
    private double paidAmount;
    private double balanceDue;
    private double discountPercent;

    /**
     * Upper bound for the entered value, in the units of the client's bonus balance. It is set
     * once in onCreate and used both by the clamp in getDiscountValue and by the text watcher.
     */
    private double maxDiscount = 0;
    private TextView clientNameView;
    private TextView creditLimitView;
    private TextView amountView;
    private TextView discountTotalView;
    private TextInputEditText discountInput;

    public static DiscountDialog newInstance(@Nullable Bundle args) {
        DiscountDialog f = new DiscountDialog();

        if(args != null)
            f.setArguments(args);

        return f;
    }

    /**
     * Shows the clamped entry next to the money it is worth: entry times the redemption rate over
     * 100, rounded to 2 places. With rate 5 and entry 10 the money is 0.50.
     */
    private void updateDiscountText() {
        double actual = getDiscountValue();

        double amount = LibHelper.getBonusRedemptionRate() * actual / 100.0;

        amount = NumberUtils.round(amount, 2);

        String msg = getString(R.string.fmt_discount, NumberUtils.formatNumber(actual, 2, null), NumberUtils.formatPrice(amount));

        discountTotalView.setText(msg);
    }

    /**
     * Reads the input field rather than a stored value, so it always follows the current text.
     * Empty or unparseable text gives 0 through parseDouble's default; the result is then clamped
     * to 0..maxDiscount and rounded to 2 places. An entry of 12.345 with cap 10 gives 10.
     */
    private double getDiscountValue() {
        double discount = 0;

        Editable e = discountInput.getText();

        String text = e != null ? e.toString().trim() : null;

        discount = NumberUtils.parseDouble(text, 0);

        discount = Math.max(Math.min(discount, maxDiscount), 0);
        discount = NumberUtils.round(discount, 2);

        return discount;
    }

    /**
     * Uses the same formula as updateDiscountText, so the preview and the applied total agree.
     * With total 500, rate 5 and entry 10, the money is 0.50 and the new total is 499.50.
     */
    private double computeNewTotal() {
        double amount = getDiscountValue();

        double rate = LibHelper.getBonusRedemptionRate();

        double discount = amount * rate / 100.0;

        discount = NumberUtils.round(discount, 2);

        double newTotal = invoiceTotal - discount;

        newTotal = NumberUtils.round(newTotal, 2);

        return newTotal;
    }

    /**
     * Only the positive button reaches this. Balance is paid minus the new total: with 100 paid
     * and a new total of 499.50 it is -399.50.
     */
    private void applyDiscount(DialogInterface dialog, int which) {
        double newTotal = computeNewTotal();
        invoice.setDiscount(getDiscountValue());
        invoice.setTotal(newTotal);
        invoice.setBalance(paidAmount - newTotal);
        // The money the points pay, which recalculate keeps off the lines' sum.
        invoice.setLoyaltyDiscount(NumberUtils.round(invoiceTotal - newTotal, 2));
        // Runs after the four setters, so it works from the values just written.
        invoice.recalculate();
        Bundle args = getArguments();

        if(args == null)
            args = new Bundle();

        args.putSerializable("arg_doc", invoice);

        // When arguments exist, the result bundle is that same bundle, so its "arg_doc" entry is
        // overwritten with the updated document.
        dismiss();

        sendDialogAction(R.id.action_confirm, args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back and outside touches do not close the dialog; only its two buttons do.
        setCancelable(false);

        LibApp.getAppResources().getString(R.string.def_invoice_type);

        // With no saved state this is the first creation, so the keys are read from the arguments;
        // after recreation the copies saved in onSaveInstanceState are used.
        if(savedInstanceState == null)
            savedInstanceState = getArguments();

        if(savedInstanceState != null) {
            client = (Client) savedInstanceState.getSerializable("arg_client");
            invoice = (Document) savedInstanceState.getSerializable("arg_doc");
        }

        // Both "arg_client" and "arg_doc" must be present. The total and the paid amount are
        // rounded to 2 places before the cap is derived from them.
        invoiceTotal = NumberUtils.round(invoice.getTotal(), 2);
        paidAmount = NumberUtils.round(invoice.getPaidAmount(), 2);
        balanceDue = NumberUtils.round(invoiceTotal - paidAmount, 2);
        // The cap is the smaller of this value and the client's bonus balance, floored at 0. With
        // factor 0.1, total 500 and rate 5 this gives 10.
        discountPercent = LibHelper.getBonusMaxRate() * invoiceTotal / LibHelper.getBonusRedemptionRate();
        // A negative bonus balance gives a cap of 0 through the floor on the next line.
        maxDiscount = Math.min(discountPercent, client.getBonusBalance());
        maxDiscount = Math.max(maxDiscount, 0);
        maxDiscount = NumberUtils.round(maxDiscount, 2);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context ctx = getContext();

        if(ctx == null)
            throw new NullPointerException("ctx == null");

        Resources res = LibApp.getAppResources();

        View content = View.inflate(ctx, R.layout.dialog_discount, null);

        clientNameView = content.findViewById(R.id.client_name);
        creditLimitView = content.findViewById(R.id.credit_limit);
        amountView = content.findViewById(R.id.amount);
        discountInput = content.findViewById(R.id.discount_input);

        discountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                double value = NumberUtils.parseDouble(text, 0);
                String formatted = NumberUtils.formatNumber(value, 2, false);

                // An entry above the cap is replaced by the cap itself. setText runs this watcher
                // again, and that nested pass sees a value not above the cap.
                if(value > maxDiscount) {
                    discountInput.setText(NumberUtils.formatNumber(maxDiscount, 2, false));
                    discountInput.selectAll();
                }
                else if(text.isEmpty() || (text.contains(".") && text.substring(text.indexOf(".")).length() > 3)) {
                    discountInput.setText(formatted);
                    discountInput.selectAll();
                }

                // Runs on every edit, including the nested passes caused by setText above.
                updateDiscountText();
            }
        });

        // Looked up before the first setText below, because the watcher that call fires writes to
        // this view.
        discountTotalView = content.findViewById(R.id.discount_total);

        clientNameView.setText(client.getName());
        creditLimitView.setText(res.getString(R.string.fmt_credit_limit, NumberUtils.formatNumber(client.getCreditLimit(), 2, false)));
        amountView.setText(NumberUtils.formatNumber(maxDiscount, 2, false));
        discountInput.setText(NumberUtils.formatNumber(maxDiscount, 2, false));
        discountInput.selectAll();

        updateDiscountText();

        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);

        bld.setCancelable(false)
                .setView(content)
                .setNegativeButton(R.string.lbl_close, null)
                .setPositiveButton(R.string.lbl_apply, this::applyDiscount);

        return bld.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved under the keys onCreate reads, so a recreated dialog takes these before the
        // arguments. The document is not modified until apply.
        outState.putSerializable("arg_client", client);
        outState.putSerializable("arg_doc", invoice);
        super.onSaveInstanceState(outState);
    }
}

/*
 * Dialog fragment for entering a discount on a total, either as a percentage or as a money amount,
 * using an on-screen keypad and up to five preset percentage buttons. Keypad taps in onClick edit
 * one of two text buffers, percentText or amountText, chosen by discountType; refreshDisplay then
 * clamps that buffer and recomputes the other from totalAmount. onCreate reads the texts, total
 * and mode from saved state or arguments, and onSaveInstanceState writes them back under the same
 * keys. Confirming, or tapping a preset, passes the type plus percent and money rounded to two
 * decimals to sendDialogAction.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import java.util.Collections;
import java.util.List;

import w0.CacheManager;
import w0.NumberUtils;

public class DiscountDialog2 extends DialogFragmentBase implements View.OnClickListener {

    /**
     * Active input mode, held as one of the two selector view ids, action_set_discount_via_percent
     * or action_set_discount_via_money; the switches in setDiscountType and refreshDisplay, and
     * the digit branch of onClick, do nothing for any other value.
     */
    private int discountType;
    /**
     * Sum the discount is taken from. It is 0 when no arguments supply it, and then refreshDisplay
     * clamps any money input to 0 and shows 0 percent.
     */
    private double totalAmount;
    private TextView percentLabel;
    private TextView amountLabel;
    /**
     * Raw keypad text of the two inputs, kept as strings so partial money entries such as "12."
     * survive between taps.
     */
    private String percentText;
    private String amountText;
    /**
     * Preset percentages from CacheManager, sorted ascending in onCreate; elements must be Double,
     * because setupPresetButtons casts each one to double.
     */
    private List discountPercents;
    /**
     * When true, the next digit replaces the active buffer instead of appending to it; it is set
     * on every mode change and cleared by the first digit, comma or side backspace.
     */
    private boolean replaceInput = true;
    private ImageView amountSelector;
    private ImageView percentSelector;
    private View amountBackspace;
    private View percentBackspace;

    /**
     * Adds the result to the dialog's own arguments bundle when there is one, so the caller also
     * gets back what it passed in; unparsable text counts as 0, and both values are rounded to two
     * decimals before sending.
     */
    private void returnResult(int navBtnId) {
        Bundle bundle = getArguments();
        if (null == bundle) {
            bundle = new Bundle();
        }
        bundle.putInt("arg_dialog_discount_type", discountType);
        bundle.putDouble("arg_dialog_percent",
                NumberUtils.round(NumberUtils.parseDouble(percentText, 0), 2));
        bundle.putDouble("arg_dialog_money",
                NumberUtils.round(NumberUtils.parseDouble(amountText, 0), 2));
        dismiss();
        sendDialogAction(navBtnId, bundle);
    }

    /**
     * Hides all five preset buttons, then shows one per preset; because the list is sorted, only
     * the five smallest presets appear. Label and tag use the floored value, so 12.5 becomes "12%"
     * with tag 12, which onClick reads back under R.id.spinner_push.
     */
    private void setupPresetButtons(View dialogView) {
        final Button[] presetButtons = {
                dialogView.findViewById(R.id.button1),
                dialogView.findViewById(R.id.button2),
                dialogView.findViewById(R.id.button3),
                dialogView.findViewById(R.id.button4),
                dialogView.findViewById(R.id.button5)
        };

        for (Button button : presetButtons) {
            button.setVisibility(View.GONE);
        }

        for (int i = 0; i < discountPercents.size() && i < presetButtons.length; i++) {
            int percent = (int) Math.floor((double) discountPercents.get(i));

            presetButtons[i].setText(percent + "%");
            presetButtons[i].setOnClickListener(this);
            presetButtons[i].setTag(R.id.spinner_push, percent);
            presetButtons[i].setVisibility(View.VISIBLE);
        }
    }

    public static DiscountDialog2 newInstance(Bundle bundle) {
        DiscountDialog2 dlg = new DiscountDialog2();
        if (null != bundle) {
            dlg.setArguments(bundle);
        }
        return dlg;
    }

    /**
     * Switching mode re-arms replaceInput, so the first digit typed afterwards starts a fresh
     * value; only views change here and the texts stay as they are. Without a context the mode
     * still changes but the highlight does not.
     */
    private void setDiscountType(int type) {
        discountType = type;
        replaceInput = true;
        Context ctx = getContext();
        if (null != ctx) {
            switch (discountType) {
                case R.id.action_set_discount_via_percent:
                    percentBackspace.setVisibility(View.VISIBLE);
                    amountBackspace.setVisibility(View.INVISIBLE);
                    percentLabel.setTextColor(ContextCompat.getColor(ctx, R.color.navbar_item_color));
                    amountLabel.setTextColor(ContextCompat.getColor(ctx, R.color.silver));
                    amountSelector.setColorFilter(ContextCompat.getColor(ctx, R.color.silver));
                    percentSelector.setColorFilter(ContextCompat.getColor(ctx, R.color.selector_active));
                    break;
                case R.id.action_set_discount_via_money:
                    percentBackspace.setVisibility(View.INVISIBLE);
                    amountBackspace.setVisibility(View.VISIBLE);
                    percentLabel.setTextColor(ContextCompat.getColor(ctx, R.color.silver));
                    amountLabel.setTextColor(ContextCompat.getColor(ctx, R.color.navbar_item_color));
                    amountSelector.setColorFilter(ContextCompat.getColor(ctx, R.color.selector_active));
                    percentSelector.setColorFilter(ContextCompat.getColor(ctx, R.color.silver));
                    break;
            }
        }
    }

    // Clamps the edited value and recalculates the other one from the total
    private void refreshDisplay() {
        double amount;
        double percent;
        // The buffer being edited decides the direction of conversion; in this branch percent
        // holds the money amount before it is converted. Example with total 200: "250" is clamped
        // to the total and gives 100 percent, and "50" gives 50 * 100 / 200 = 25 percent. A zero
        // total gives 0 instead of dividing by zero.
        switch (discountType) {
            case R.id.action_set_discount_via_money:
                amount = NumberUtils.parseDouble(amountText, 0);
                if (amount > totalAmount) {
                    amountText = NumberUtils.formatNumber(totalAmount, 2, true);
                    percent = totalAmount;
                } else if (amount < 0) {
                    percent = 0;
                    amountText = "0";
                } else {
                    percent = amount;
                }
                percentText = NumberUtils.formatNumber(NumberUtils.round(
                        totalAmount != 0 ? percent * 100 / totalAmount : 0, 2), 2, true);
                break;
            // Example with total 200: "15" gives amount 200 * 15 / 100 = 30, and "150" is clamped
            // to "100", which gives the whole 200.
            case R.id.action_set_discount_via_percent:
                percent = NumberUtils.parseDouble(percentText, 0);
                if (percent > 100) {
                    amount = 100;
                    percentText = "100";
                } else if (percent < 0) {
                    amount = 0;
                    percentText = "0";
                } else {
                    amount = percent;
                }

                amountText = NumberUtils.formatNumber(
                        NumberUtils.round(totalAmount * amount / 100, 2), 2, true);
                break;
        }
        // Runs in every mode, so both labels must already be bound; onCreateView calls this only
        // after finding them.
        percentLabel.setText(percentText + " %");
        amountLabel.setText(amountText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A single handler for every clickable view in the dialog, dispatched on view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button1:
            case R.id.button2:
            case R.id.button3:
            case R.id.button4:
            case R.id.button5:
                // A preset tap switches to percent mode, takes the floored preset as the text,
                // fills in the amount and confirms at once, as if the positive button had been
                // pressed.
                setDiscountType(R.id.action_set_discount_via_percent);
                percentText = String.valueOf(view.getTag(R.id.spinner_push));

                refreshDisplay();
                returnResult(R.id.button_positive);
                break;
            case R.id.action_set_discount_via_percent:
            case R.id.action_set_discount_via_money:
                setDiscountType(view.getId());
                break;
            case R.id.dlg_discount_node_percent_backspace:
                // Trims the last character, and a single remaining character turns both inputs to
                // "0". Clearing replaceInput makes the next digit append, so "12.5" trimmed to
                // "12." followed by "7" gives "12.7".
                replaceInput = false;
                if (percentText.length() > 1) {
                    percentText = percentText.substring(0, percentText.length() - 1);
                } else {
                    percentText = "0";
                    amountText = "0";
                }
                refreshDisplay();
                break;
            case R.id.dlg_discount_node_amount_backspace:
                replaceInput = false;
                if (amountText.length() > 1) {
                    amountText = amountText.substring(0, amountText.length() - 1);
                } else {
                    percentText = "0";
                    amountText = "0";
                }
                refreshDisplay();
                break;
            // Clears both inputs but leaves replaceInput unchanged.
            case R.id.dlg_discount_node_backspace:
                percentText = "0";
                amountText = "0";
                refreshDisplay();
                break;
            case R.id.dlg_discount_percent_title:
                setDiscountType(R.id.action_set_discount_via_percent);
                break;
            case R.id.dlg_discount_amount_title:
                setDiscountType(R.id.action_set_discount_via_money);
                break;
            case R.id.dlg_discount_node_comma:
                // Only money input accepts a decimal point, and only one, so percent input stays a
                // whole number.
                if (discountType == R.id.action_set_discount_via_money
                        && !amountText.contains(".")) {
                    replaceInput = false;
                    amountText += ".";
                    refreshDisplay();
                }
                break;
            case R.id.dlg_discount_node_1:
            case R.id.dlg_discount_node_2:
            case R.id.dlg_discount_node_3:
            case R.id.dlg_discount_node_4:
            case R.id.dlg_discount_node_5:
            case R.id.dlg_discount_node_6:
            case R.id.dlg_discount_node_7:
            case R.id.dlg_discount_node_8:
            case R.id.dlg_discount_node_9:
            case R.id.dlg_discount_node_0:
                switch (discountType) {
                    case R.id.action_set_discount_via_money:
                        // Digit views carry their digit as the view tag. A lone "0" is replaced
                        // rather than extended, so no leading zeros build up.
                        if (replaceInput || amountText.equals("0")) {
                            replaceInput = false;
                            amountText = String.valueOf(view.getTag());
                        } else {
                            // at most two decimal places
                            int dotPos = amountText.indexOf(".");
                            // Example: "12.3" has dotPos 2 and one decimal after it, so "4" gives
                            // "12.34"; any further digit is dropped.
                            if (dotPos < 0 || amountText
                                    .substring(dotPos).length() - 1 < 2) {
                                amountText += view.getTag();
                            }
                        }
                        refreshDisplay();
                        break;
                    case R.id.action_set_discount_via_percent:
                        if (replaceInput) {
                            replaceInput = false;
                            percentText = String.valueOf(view.getTag());
                        } else {
                            // At most three characters are accepted and a fourth digit is ignored;
                            // refreshDisplay then clamps values such as "999" to "100".
                            if (percentText.length() < 3) {
                                if (percentText.equals("0")) {
                                    percentText = String.valueOf(view.getTag());
                                } else {
                                    percentText += view.getTag();
                                }
                            }
                        }
                        refreshDisplay();
                        break;
                }
                break;
            case R.id.button_positive:
                returnResult(view.getId());
                break;
            case R.id.button_negative:
                // Cancel reports an empty bundle, so no discount values reach the caller.
                sendDialogAction(view.getId(), new Bundle());
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is initialised before the presets are read, and the sort works in place on the
        // list CacheManager returns.
        CacheManager.init(LibApp.getInstance(), LibHelper.getClient());
        discountPercents = CacheManager.getDiscounts();
        Collections.sort(discountPercents);

        discountType = R.id.action_set_discount_via_percent;
        percentText = "0";
        amountText = "0";
        // Saved state takes precedence over arguments so that typed text survives recreation.
        // Percent and money are read as strings and the total as a double; missing keys fall back
        // to "0", 0 and percent mode.
        Bundle args = savedInstanceState;
        if (null == args) {
            args = getArguments();
        }
        if (null != args) {
            percentText = args.getString("arg_dialog_percent", "0");
            amountText = args.getString("arg_dialog_money", "0");
            totalAmount = args.getDouble("arg_dialog_total", 0);
            discountType = args.getInt("arg_dialog_discount_type", R.id.action_set_discount_via_percent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_dlg_discount_layout, container, false);

        TextView title = dialogView.findViewById(R.id.dlg_title);
        title.setText(getTitle());

        percentBackspace = dialogView.findViewById(R.id.dlg_discount_node_percent_backspace);
        percentBackspace.setOnClickListener(this);
        amountBackspace = dialogView.findViewById(R.id.dlg_discount_node_amount_backspace);
        amountBackspace.setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_comma).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_1).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_2).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_3).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_4).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_5).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_6).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_7).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_8).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_9).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_0).setOnClickListener(this);
        dialogView.findViewById(R.id.dlg_discount_node_backspace).setOnClickListener(this);

        amountSelector = dialogView.findViewById(R.id.action_set_discount_via_money);
        amountSelector.setOnClickListener(this);
        percentSelector = dialogView.findViewById(R.id.action_set_discount_via_percent);
        percentSelector.setOnClickListener(this);
        // With no presets, the whole preset row is hidden.
        if (null == discountPercents || discountPercents.size() <= 0) {
            View discountPercentList = dialogView.findViewById(R.id.dlg_discount_percent_list);
            discountPercentList.setVisibility(View.GONE);
        }
        Button positiveBtn = dialogView.findViewById(R.id.button_positive);
        Button negativeBtn = dialogView.findViewById(R.id.button_negative);
        positiveBtn.setOnClickListener(this);
        negativeBtn.setOnClickListener(this);

        percentLabel = dialogView.findViewById(R.id.dlg_discount_percent_title);
        percentLabel.setOnClickListener(this);
        amountLabel = dialogView.findViewById(R.id.dlg_discount_amount_title);
        amountLabel.setOnClickListener(this);

        // Order matters here: the labels must be bound before refreshDisplay normalises the
        // restored texts for the current mode, and setDiscountType then applies that mode's
        // highlight.
        refreshDisplay();
        setupPresetButtons(dialogView);
        setDiscountType(discountType);

        return dialogView;
    }

    /**
     * Stores the same keys onCreate reads. replaceInput is not saved, so after recreation the next
     * digit replaces the text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("arg_dialog_percent", percentText);
        outState.putString("arg_dialog_money", amountText);
        outState.putDouble("arg_dialog_total", totalAmount);
        outState.putInt("arg_dialog_discount_type", discountType);
        super.onSaveInstanceState(outState);
    }
}

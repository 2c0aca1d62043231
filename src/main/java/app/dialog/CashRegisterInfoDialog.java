/*
 * Shows a read-only summary of a cash register session (store name, register name and formatted
 * starting cash) in an AlertDialog and reports how it was closed through sendDialogAction.
 * onCreate loads the three values from saved state or, on first creation, from the fragment
 * arguments. onSaveInstanceState writes them back under the same keys, so the keys in both methods
 * must stay in step. onCreateDialog fills the inflated labels from those fields, so it relies on
 * onCreate having run first.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mellelor.pos.lib.R;

import w0.NumberUtils;

public class CashRegisterInfoDialog extends DialogFragmentBase implements View.OnClickListener {

    private String storeName;
    private TextView storeLabel;
    private String registerName;
    private TextView registerLabel;
    private String startMoneyText;
    private double startMoney;
    private TextView moneyLabel;

    /**
     * Passing null leaves the fragment without arguments, so onCreate finds no bundle and the
     * fields stay unset.
     */
    public static CashRegisterInfoDialog newInstance(Bundle args) {
        CashRegisterInfoDialog fragment = new CashRegisterInfoDialog();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // A null view maps to id 0, which matches no button, so the click does nothing.
        int viewId = view != null ? view.getId() : 0;
        if (viewId == R.id.btnCashRegisterClose) {
            dismiss();
            // The receiver gets back the same Bundle the dialog was created with.
            sendDialogAction(viewId, getArguments());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the values come from the saved state; otherwise they come from the
        // launch arguments under the same keys.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            storeName = savedInstanceState.getString("arg_store", "");
            registerName = savedInstanceState.getString("arg_register", "");
            startMoney = savedInstanceState.getDouble("arg_money_start", 0.0);
            // Only the raw double is saved, so the formatted text is rebuilt here on every
            // restore.
            startMoneyText = NumberUtils.formatPrice(startMoney);
        }
    }

    @NonNull
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_cash_register_info, null, false);
        view.findViewById(R.id.btnCashRegisterClose).setOnClickListener(this);
        storeLabel = view.findViewById(R.id.txtStoreLabel);
        storeLabel.setText(getString(R.string.store_x, storeName));
        registerLabel = view.findViewById(R.id.txtRegister);
        registerLabel.setText(getString(R.string.cash_register_x, registerName));
        moneyLabel = view.findViewById(R.id.txtMoney);
        moneyLabel.setText(getString(R.string.initial_amount_x, startMoneyText));
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getTitle());
        builder.setView(view);
        // This button reports btnConfirm, while the layout's close button reports
        // btnCashRegisterClose, so a listener can tell which way the dialog was closed.
        builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                sendDialogAction(R.id.btnConfirm, getArguments());
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("arg_store", storeName);
        outState.putString("arg_register", registerName);
        outState.putDouble("arg_money_start", startMoney);
        super.onSaveInstanceState(outState);
    }

}

/*
 * Shows a single-choice list of registers read from the serializable ArrayList under
 * "arg_registers". Tapping a row closes the dialog and sends a btn_continue action whose bundle
 * holds that element under "arg_register". The list comes from saved state first, then the
 * arguments, and falls back to empty. It is written back on save, so it survives recreation. Each
 * row shows an OrderItem's name and the name of its store from CacheManager.
 */
package app.dialog;

import app.R;
import app.model.OrderItem;

import w0.CacheManager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RegisterListDialog extends DialogFragmentBase {

    /**
     * A raw list whose elements must be OrderItem objects for the adapter, and Serializable to be
     * put into the result bundle.
     */
    private ArrayList registers;

    public static RegisterListDialog newInstance(Bundle args) {
        final RegisterListDialog registerDialog= new RegisterListDialog();
        registerDialog.setArguments(args);

        return registerDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments, so after recreation the list comes from
        // onSaveInstanceState.
        Bundle bundle= savedInstanceState;
        if(bundle == null) {
            bundle= getArguments();
        }

        if(bundle != null) {
            registers= (ArrayList) bundle.getSerializable("arg_registers");
        }

        if(registers == null) {
            registers= new ArrayList();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.title_registerlist);


        final RegisterAdapter regAdapter= new RegisterAdapter(getContext(), registers);

        // -1 leaves no row checked at first. One tap selects a row and finishes the dialog,
        // without needing a positive button.
        builder.setSingleChoiceItems(regAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new bundle is built, so only the chosen register is sent and the fragment's
                // arguments are not passed on.
                final Bundle args= new Bundle();

                args.putSerializable("arg_register", (Serializable) registers.get(which));


                dismiss();
                sendDialogAction(R.id.btn_continue, args);

            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("arg_registers", registers);

        super.onSaveInstanceState(outState);
    }

    private class RegisterAdapter extends ArrayAdapter {

        private LayoutInflater inflater;

        public RegisterAdapter(Context ctx, List res) {
            super(ctx, R.layout.list_subtitle_item, res);

            inflater= (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if(convertView == null) {
                convertView= inflater.inflate(R.layout.list_subtitle_item, parent, false);
            }

            // Each element is cast to OrderItem, so any other type in the list would throw here.
            final OrderItem orderItem = (OrderItem) getItem(position);

            final TextView lb1 = convertView.findViewById(R.id.line1);
            final TextView lb2 = convertView.findViewById(R.id.line2);

            if(orderItem != null) {
                lb1.setText(orderItem.getName());
                lb2.setText(CacheManager.getStoreNameById(orderItem.getStoreId()));
            }
            else {
                lb1.setText(R.string.unknown);
                lb2.setText(R.string.unknown);
            }

            return convertView;
        }
    }
}

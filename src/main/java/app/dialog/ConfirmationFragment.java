/*
 * Confirmation dialog with its own layout that shows the inherited title and message. It wires its
 * cancel, confirm and close buttons to the fragment itself as click listener, so each press is
 * handled by the listener the parent type provides, which tells them apart by view id.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mellelor.pos.lib.R;

public class ConfirmationFragment extends ExtraButtonDialog {

    public static ConfirmationFragment newInstance(Bundle args) {
        ConfirmationFragment fragment = new ConfirmationFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_confirmation, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView text = view.findViewById(R.id.txtTitle);
        text.setText(getTitle());
        text = view.findViewById(R.id.txtInfo);
        text.setText(getMessage());

        view.findViewById(R.id.btnCancel).setOnClickListener(this);

        // The confirm and close labels are set in code, overriding whatever the layout gives those
        // buttons.
        Button button = view.findViewById(R.id.btnConfirm);
        button.setText(R.string.title_confirmation);
        button.setOnClickListener(this);

        button = view.findViewById(R.id.btnClose);
        button.setText(R.string.close);
        button.setOnClickListener(this);
    }

}

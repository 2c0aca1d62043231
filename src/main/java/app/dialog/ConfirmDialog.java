/*
 * Shows a confirmation dialog with a title, a message and three buttons: cancel, continue and
 * mark-as-reported. The title and message come from getters in the base class. Every button sends
 * its clicks to the listener this class inherits, so the reaction to each press lives in the
 * superclass.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmDialog extends ExtraButtonDialog {

    /**
     * Arguments are attached only when non-null, so passing null leaves the fragment with no
     * arguments Bundle at all.
     */
    public static ConfirmDialog newInstance(Bundle args) {
        ConfirmDialog frag = new ConfirmDialog();
        if (args != null) frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tv = view.findViewById(R.id.dialogTitle);
        tv.setText(getTitle());
        tv = view.findViewById(R.id.dialogMessage);
        tv.setText(getMessage());

        view.findViewById(R.id.dialogCancelBtn).setOnClickListener(this);

        Button btn = view.findViewById(R.id.dialogOkBtn);
        btn.setText(R.string.continueB);
        btn.setOnClickListener(this);

        btn = view.findViewById(R.id.dialogNeutralBtn);
        btn.setText(R.string.markAsReported);
        btn.setOnClickListener(this);
    }
}

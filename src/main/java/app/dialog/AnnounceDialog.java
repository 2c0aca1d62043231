/*
 * A dialog fragment that shows a fixed title and one close button. newInstance attaches any
 * arguments given, and a click on close passes those same arguments back with the close id through
 * sendDialogAction, then dismisses.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelor.pos.R;

public class AnnounceDialog extends DialogFragmentBase
        implements View.OnClickListener {

    public static AnnounceDialog newInstance(Bundle args) {
        AnnounceDialog f = new AnnounceDialog();

        if (args != null)
            f.setArguments(args);

        return f;
    }

    @Override
    public void onClick(View v) {
        // Only the close button has this listener, so the id sent is fixed rather than read from
        // v.
        sendDialogAction(R.id.btn_close, getArguments());
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_announce, container, false);

        TextView titleText = rootView.findViewById(R.id.title);
        titleText.setText(R.string.title_message);

        View closeBtn = rootView.findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(this);

        return rootView;
    }
}

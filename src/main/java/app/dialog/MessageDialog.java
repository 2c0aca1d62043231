/*
 * Shows a title, a message and ok and cancel buttons in a fragment dialog; a press on either
 * button sends the pressed view's id to the host with the original arguments and dismisses.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageDialog extends DialogFragmentBase implements 
	View.OnClickListener {
    public static MessageDialog newInstance(Bundle args) {
    	MessageDialog instance = new MessageDialog();
    	if (args != null)
    		instance.setArguments(args);
    	return instance;
    }
    // implement View.OnClickListener
    @Override
	public void onClick(View view) {
		// A null view reports 0.
		int id = 0;
		if (view != null)
			id = view.getId();
		sendDialogAction(id, getArguments());
		dismiss();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_message,
			container, false);
		TextView text = v.findViewById(R.id.dialog_title);
		text.setText(getTitle());
		text = v.findViewById(R.id.dialog_message);
		text.setText(getMessage());
		View btn = v.findViewById(R.id.ok);
		btn.setOnClickListener(this);
		btn = v.findViewById(R.id.cancel);
		btn.setOnClickListener(this);
		return v;
	}
}

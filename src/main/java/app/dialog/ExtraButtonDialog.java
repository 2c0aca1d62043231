/*
 * Works like MessageDialog but with its own layout and a third button; all three buttons use
 * MessageDialog's click handler, which reports the pressed view's id and dismisses.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ExtraButtonDialog extends MessageDialog { 
    public static ExtraButtonDialog newInstance2(Bundle args) {
		ExtraButtonDialog instance = new ExtraButtonDialog();
    	if (args != null)
    		instance.setArguments(args);
    	return instance;
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_message_info,
			container, false);
		// title text
		TextView text = v.findViewById(R.id.dialog_title);
		text.setText(getTitle());
		// message text
		text = v.findViewById(R.id.dialog_message);
		text.setText(getMessage());
		// ok button
		View btn = v.findViewById(R.id.ok);
		btn.setOnClickListener(this);
        // extra button
		btn = v.findViewById(R.id.btn_ok);
		btn.setOnClickListener(this);
		// cancel button
		btn = v.findViewById(R.id.cancel);
		btn.setOnClickListener(this);
		return v;
	}
}

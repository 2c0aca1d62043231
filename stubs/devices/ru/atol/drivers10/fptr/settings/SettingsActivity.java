/*
 * Stand-in for the vendor's ATOL Driver 10 settings screen (ru.atol.drivers10.fptr.settings),
 * which no registry serves. It shows the connection settings given in the DEVICE_SETTINGS extra
 * as editable JSON text and returns them, as edited, in the same extra.
 */
package ru.atol.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SettingsActivity extends Activity {

	private static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText settings = new EditText(this);
		settings.setText(getIntent().getStringExtra(DEVICE_SETTINGS));
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		done.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra(DEVICE_SETTINGS, settings.getText().toString()));
			finish();
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(settings);
		layout.addView(done);
		setContentView(layout);
	}
}

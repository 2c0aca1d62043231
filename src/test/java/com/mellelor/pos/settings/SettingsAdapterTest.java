/*
 * Builds a SettingsAdapter over a header, a switch row and an action row, and checks each view
 * type by creating and binding its holder inside a plain FrameLayout, with no activity. The switch
 * row is bound again after its click to show that the unchecked state survives a rebind. The
 * action row's click must reach the listener passed to the adapter, here a list that records each
 * tapped item.
 */
package com.mellelor.pos.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;
import M0.SettingsAction;
import M0.SettingsHeader;
import M0.SettingsSwitch;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    @Test
    public void aSwitchRowKeepsItsStateInItsPreferenceAndAnActionRowTapReachesTheScreen() {
        // The true argument is the default shown when pref_empty_qty holds nothing. The first
        // isChecked check relies on that preference being unset when the test starts.
        SettingsSwitch emptyQty = new SettingsSwitch(R.string.display_empty_qty, true, "pref_empty_qty");
        SettingsAction language = new SettingsAction(R.string.language, "English");
        List<SettingsItem> tapped = new ArrayList<>();
        SettingsAdapter adapter = new SettingsAdapter(
                Arrays.asList(new SettingsHeader(R.string.general_settings), emptyQty, language), tapped::add);
        // Any ViewGroup works as the parent; it only provides the context and layout params for
        // inflation.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        SettingsAdapter.BaseViewHolder header = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(header, 0);
        assertEquals("General", ((TextView) header.itemView.findViewById(R.id.headerText)).getText().toString());

        SettingsAdapter.CheckBoxViewHolder row =
                (SettingsAdapter.CheckBoxViewHolder) adapter.onCreateViewHolder(parent, adapter.getItemViewType(1));
        adapter.onBindViewHolder(row, 1);
        assertTrue(row.checkBox.isChecked());
        row.checkBox.performClick();
        // Reading with a default of true means the assertion passes only if false was actually
        // written.
        assertFalse(LibApp.getPreferences().getBoolean("pref_empty_qty", true));
        adapter.onBindViewHolder(row, 1);
        assertFalse(row.checkBox.isChecked());

        SettingsAdapter.BaseViewHolder action = adapter.onCreateViewHolder(parent, adapter.getItemViewType(2));
        adapter.onBindViewHolder(action, 2);
        action.itemView.performClick();
        // Only the action row may be recorded; the header bind and the switch click must not reach
        // the listener.
        assertEquals(Arrays.asList((SettingsItem) language), tapped);
    }
}

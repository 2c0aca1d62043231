package M0;

import com.mellelor.pos.settings.SettingsItem;

/** Told which settings row was tapped. */
public interface SettingsSelectionListener {
    void onItemSelected(SettingsItem item);
}

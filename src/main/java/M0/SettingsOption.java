package M0;

import com.mellelor.pos.settings.SettingsItem;

/** A row that only shows its title and opens something when tapped. */
public class SettingsOption extends SettingsItem {

    public SettingsOption(int titleResId) {
        setTitleResId(titleResId);
    }

    @Override
    public SettingsItemType getType() {
        return SettingsItemType.SimpleTextItem;
    }
}

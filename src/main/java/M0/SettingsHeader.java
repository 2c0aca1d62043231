package M0;

import com.mellelor.pos.settings.SettingsItem;

/** A section title in the settings list. */
public class SettingsHeader extends SettingsItem {

    public SettingsHeader(int titleResId) {
        setTitleResId(titleResId);
    }

    @Override
    public SettingsItemType getType() {
        return SettingsItemType.Header;
    }
}

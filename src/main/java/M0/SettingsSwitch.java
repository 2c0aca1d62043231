/*
 * An on/off settings row whose state lives only in the app's shared preferences under its key;
 * nothing is cached, so every read and write goes straight to them.
 */
package M0;

import android.content.SharedPreferences;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.settings.SettingsItem;

/** An on/off row kept in the boolean preference under its key. */
public class SettingsSwitch extends SettingsItem {

    private final boolean defaultValue;
    private final String preferenceKey;

    public SettingsSwitch(int titleResId, boolean defaultValue, String preferenceKey) {
        this(titleResId, defaultValue, preferenceKey, true);
    }

    public SettingsSwitch(int titleResId, boolean defaultValue, String preferenceKey, boolean visible) {
        setTitleResId(titleResId);
        setVisible(visible);
        this.defaultValue = defaultValue;
        this.preferenceKey = preferenceKey;
    }

    @Override
    public SettingsItemType getType() {
        return SettingsItemType.CheckBox;
    }

    public boolean isChecked() {
        // Read fresh on each call; when the preferences are unavailable the row shows its default.
        SharedPreferences preferences = LibApp.getPreferences();
        return preferences != null ? preferences.getBoolean(preferenceKey, defaultValue) : defaultValue;
    }

    public void setChecked(boolean checked) {
        SharedPreferences preferences = LibApp.getPreferences();
        // Without preferences the change is dropped; apply writes in the background, and the next
        // isChecked already sees the new value.
        if (preferences != null) {
            preferences.edit().putBoolean(preferenceKey, checked).apply();
        }
    }
}

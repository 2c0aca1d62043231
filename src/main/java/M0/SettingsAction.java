package M0;

import com.mellelor.pos.settings.SettingsItem;

/**
 * A row that opens a choice when tapped. With a value it shows that value: a String (the current
 * choice's name) or an Integer (a string resource id) kept in the preference under its key, whose
 * value is the default.
 */
public class SettingsAction extends SettingsItem {

    private final Object value;
    private final String preferenceKey;

    /** The value is an int preference under the key, default value. */
    public SettingsAction(int titleResId, String preferenceKey, int value) {
        this(titleResId, 0, preferenceKey, value, true);
    }

    public SettingsAction(int titleResId, int summaryResId, String value) {
        this(titleResId, summaryResId, null, value, true);
    }

    public SettingsAction(int titleResId, String value, boolean visible) {
        this(titleResId, 0, null, value, visible);
    }

    public SettingsAction(int titleResId, String value) {
        this(titleResId, 0, null, value, true);
    }

    public SettingsAction(int titleResId) {
        this(titleResId, 0, null, null, true);
    }

    private SettingsAction(int titleResId, int summaryResId, String preferenceKey, Object value, boolean visible) {
        setTitleResId(titleResId);
        setSummaryResId(summaryResId);
        setVisible(visible);
        this.preferenceKey = preferenceKey;
        this.value = value;
    }

    @Override
    public SettingsItemType getType() {
        return SettingsItemType.ComposeTextItem;
    }

    /** Whether the row shows a value. */
    public boolean isPreference() {
        return value != null;
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public Object getValue() {
        return value;
    }
}

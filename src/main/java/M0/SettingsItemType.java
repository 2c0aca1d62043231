package M0;

/** The kind of a settings row; its ordinal is the row's view type in SettingsAdapter. */
public enum SettingsItemType {
    ComposeTextItem,
    CheckBox,
    SimpleTextItem,
    Header
}

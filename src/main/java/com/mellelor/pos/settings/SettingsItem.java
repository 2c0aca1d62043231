/*
 * Base for one settings row: a title resource, an optional summary resource and a visibility flag
 * that starts true. Subclasses set these through the protected setters, and getType picks the
 * adapter's view holder.
 */
package com.mellelor.pos.settings;

import M0.SettingsItemType;

public abstract class SettingsItem {

    private int titleResId;
    private int summaryResId;
    private boolean visible = true;

    public abstract SettingsItemType getType();

    public final int getTitleResId() {
        return titleResId;
    }
    public boolean hasSummary() {
        // The default summary id of 0 counts as no summary.
        return getSummaryResId() > 0;
    }

    public final int getSummary() {
        return getSummaryResId();
    }

    protected int getSummaryResId() {
        return summaryResId;
    }

    protected final void setTitleResId(int id) {
        titleResId = id;
    }

    protected void setSummaryResId(int id) {
        summaryResId = id;
    }

    protected final void setVisible(boolean visible) {
        this.visible = visible;
    }

    protected final boolean isVisible() {
        return visible;
    }
}

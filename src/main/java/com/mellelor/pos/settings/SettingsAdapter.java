/*
 * Renders settings rows in a RecyclerView and uses each item's SettingsItemType ordinal as the
 * view type. getItemViewType and onCreateViewHolder convert between the two. Four holder kinds
 * bind headers, switch rows, value rows and plain rows. Value and plain rows pass the tapped item
 * to the SettingsSelectionListener, while switch rows write the new state into their
 * SettingsSwitch item. The list is replaced through setItems, and the caller must then notify the
 * adapter.
 */
package com.mellelor.pos.settings;

import M0.SettingsAction;
import M0.SettingsItemType;
import M0.SettingsSelectionListener;
import M0.SettingsSwitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter {

    /**
     * Passed to the clickable holders in onCreateViewHolder; header and switch holders are created
     * without it.
     */
    private final SettingsSelectionListener listener;
    final String className = SettingsAdapter.class.getName();
    /**
     * Set from the parent in onCreateViewHolder and used only for the log line in bindViewHolder.
     * Binding therefore relies on a holder having been created first, which RecyclerView does.
     */
    private android.content.Context context;
    /**
     * Holds SettingsItem objects without a type parameter, so every read casts back to
     * SettingsItem.
     */
    private ArrayList items;

    public SettingsAdapter(List<SettingsItem> items, SettingsSelectionListener listener) {
        // The constructor copies the caller's list, so later changes to that list do not reach the
        // adapter.
        this.items = new ArrayList<>(items);
        this.listener = listener;
    }

    /**
     * Updates only the in-memory SettingsSwitch item with the new checked state.
     */
    private static void onCheckChanged(SettingsItem settingsItem, CompoundButton buttonView, boolean isChecked) {
        SettingsSwitch item = (SettingsSwitch) settingsItem;
        item.setChecked(isChecked);
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        BaseViewHolder holder = null;

        View view;

        // Reverses getItemViewType, so a view type is valid only if it is an ordinal of
        // SettingsItemType.
        switch (SettingsItemType.values()[viewType]) {
            case ComposeTextItem:
                view = inflater.inflate(R.layout.action_item, parent, false);
                holder = new ComposeTextViewHolder(view, listener);
                break;
            case CheckBox:
                view = inflater.inflate(R.layout.layout_switch_item, parent, false);
                holder = new CheckBoxViewHolder(view);
                break;
            case SimpleTextItem:
                view = inflater.inflate(R.layout.action_item, parent, false);
                holder = new SimpleTextViewHolder(view, listener);
                break;
            case Header:
                view = inflater.inflate(R.layout.header_item, parent, false);
                holder = new HeaderViewHolder(view);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + viewType);
        }
        return holder;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        SettingsItem items = (SettingsItem) this.items.get(position);
        Log.d(className, "onBindViewHolder: " + context.getString(items.getTitleResId()));
        holder.bind(items);
    }

    /**
     * Stores the given list itself, with no copy and no notification. The caller must call
     * notifyDataSetChanged afterwards, as refreshItems does.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        SettingsItem item = (SettingsItem) items.get(position);
        // The ordinal returned here is mapped back to the enum in onCreateViewHolder.
        return item.getType().ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a BaseViewHolder, so the cast holds.
        bindViewHolder((BaseViewHolder) holder, position);
    }

    public abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Null for holders created without a listener; the plain-text holder checks for null
         * before using it.
         */
        SettingsSelectionListener listener;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(SettingsItem settings);

        public void setListener(SettingsSelectionListener listener) {
            this.listener = listener;
        }
    }

    public static class CheckBoxViewHolder extends BaseViewHolder {

        public TextView titleView;
        public TextView summaryView;
        public CheckBox checkBox;

        public CheckBoxViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            summaryView = itemView.findViewById(R.id.summary);
            checkBox = itemView.findViewById(R.id.checkbox);
        }

        @Override
        public void bind(SettingsItem settings) {

            SettingsSwitch item = (SettingsSwitch) settings;
            titleView.setText(settings.getTitleResId());
            if (item.hasSummary()) {
                summaryView.setVisibility(View.VISIBLE);
                summaryView.setText(settings.getSummary());
            } else {
                summaryView.setVisibility(View.GONE);
            }

            // The old listener is removed before setChecked. Otherwise a recycled holder would
            // report the new row's state into the previous row's item.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(item.isChecked());
            checkBox.setClickable(true);
            checkBox.setOnCheckedChangeListener((b, isChecked) -> onCheckChanged(settings, b, isChecked));
        }
    }

    public static class ComposeTextViewHolder extends BaseViewHolder {

        TextView titleView;
        TextView summaryView;
        Context context;

        public ComposeTextViewHolder(@NonNull View itemView, SettingsSelectionListener listener) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            summaryView = itemView.findViewById(R.id.summary);
            summaryView.setVisibility(View.GONE);
            this.context = itemView.getContext();
            setListener(listener);
        }

        private void onItemClick(SettingsAction item, View v) {
            listener.onItemSelected(item);
        }

        @Override
        public void bind(SettingsItem settings) {
            SettingsAction item = (SettingsAction) settings;
            // For preference rows, the title and summary resources are format strings that take
            // the row's current value as their argument.
            if (item.isPreference()) {
                SharedPreferences preference = LibApp.getPreferences();
                if (item.getValue() instanceof String) {
                    String value;
                    String key = item.getPreferenceKey();
                    // Without a key, the item's own value is used. With a key, the stored string
                    // is used, and the item's value is the default.
                    if (key == null) {
                        value = (String) item.getValue();
                    } else {
                        value = preference.getString(item.getPreferenceKey(), (String) item.getValue());
                    }

                    // For example, a title such as "Mode: %s" with value "On" shows "Mode: On".
                    titleView.setText(context.getString(item.getTitleResId(), value));
                    if (item.hasSummary()) {
                        summaryView.setVisibility(View.VISIBLE);
                        summaryView.setText(context.getString(item.getSummary(), value));
                    } else {
                        summaryView.setVisibility(View.GONE);
                    }
                } else if (item.getValue() instanceof Integer) {
                    Integer value;
                    String key = item.getPreferenceKey();
                    if (key == null) {
                        value = (Integer) item.getValue();
                    } else {
                        // The stored int is a string resource id, as written by
                        // onCatalogOptionSelected under the item's key. After Grid is chosen, for
                        // example, the title is formatted with the appearance_grid text.
                        value = preference.getInt(key, (int) item.getValue());
                    }

                    // The value must be a valid string resource id, or getString throws. A
                    // preference row whose value is neither a String nor an Integer gets no text
                    // from this method.
                    String selected = context.getResources().getString(value.intValue());
                    titleView.setText(context.getString(item.getTitleResId(), selected));
                    if (item.hasSummary()) {
                        summaryView.setVisibility(View.VISIBLE);
                        summaryView.setText(context.getString(item.getSummary(), selected));
                    } else {
                        summaryView.setVisibility(View.GONE);
                    }
                }
            } else {
                titleView.setText(item.getTitleResId());
                if (item.hasSummary()) {
                    summaryView.setVisibility(View.VISIBLE);
                    summaryView.setText(item.getSummary());
                } else {
                    summaryView.setVisibility(View.GONE);
                }
            }

            itemView.setClickable(true);
            // A tap sends the bound item, so the listener always receives the row currently shown.
            itemView.setOnClickListener((v) -> onItemClick(item, v));
        }
    }

    public static class SimpleTextViewHolder extends BaseViewHolder {

        public TextView titleView;
        public TextView summaryView;

        public SimpleTextViewHolder(@NonNull View itemView, SettingsSelectionListener listener) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            summaryView = itemView.findViewById(R.id.summary);
            // Plain rows show only the title; the summary hidden here is never shown again.
            summaryView.setVisibility(View.GONE);
            setListener(listener);
        }

        private void onItemClick(SettingsItem settings, View v) {
            // A tap with no listener set does nothing.
            if (listener != null) {
                listener.onItemSelected(settings);
            }
        }

        @Override
        public void bind(SettingsItem settings) {
            titleView.setText(settings.getTitleResId());
            itemView.setClickable(true);
            itemView.setOnClickListener((v) -> onItemClick(settings, v));
        }
    }

    public static class HeaderViewHolder extends BaseViewHolder {

        public TextView titleView;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.headerText);
            titleView.setClickable(false);
        }

        @Override
        public void bind(SettingsItem settings) {
            titleView.setText(settings.getTitleResId());
            // The visibility follows the item's flag, although buildSettingsItems already drops
            // rows that are not visible.
            titleView.setVisibility(settings.isVisible() ? View.VISIBLE : View.GONE);
        }
    }
}

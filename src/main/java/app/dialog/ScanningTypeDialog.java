/*
 * Shows a bottom sheet listing every MobileServices value, with the currently saved one in bold.
 * Tapping a row saves that value's ordinal under pref_scanning_type and dismisses the sheet. The
 * saved choice is read again each time a row is bound, and when nothing is saved the default from
 * ScanningDefaults applies. Because the ordinal is what gets stored, reordering the enum constants
 * changes which value an existing saved number refers to.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellelor.pos.lib.LibApp;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import util.ArrayUtils;

public final class ScanningTypeDialog extends BaseDialogSheet {
    /**
     * Assigned only in buildDialog and not read within this class.
     */
    private ListView listView;

    @Override
    protected Dialog buildDialog() {
        // requireContext throws if the fragment is not attached, so no null check is needed.
        Context ctx = requireContext();
        BottomSheetDialog dialog = new BottomSheetDialog(ctx);
        ctx = requireContext();
        ListView list = new ListView(ctx);
        Context adapterContext = requireContext();
        list.setAdapter(new ScanningTypeAdapter(adapterContext));
        list.setBackgroundResource(2131230854);
        list.setDivider(null);
        listView = list;
        dialog.setContentView(list);
        return dialog;
    }

    /**
     * No backing list is passed to the super constructor; getCount and getItem read the enum
     * values directly instead.
     */
    public final class ScanningTypeAdapter extends ArrayAdapter<MobileServices> {

        public ScanningTypeAdapter(Context context) {
            super(context, 2131558513);
        }

        @Override
        public MobileServices getItem(int position) {
            return (MobileServices) ArrayUtils.getOrNull(MobileServices.values(), position);
        }

        @Override
        public int getCount() {
            return MobileServices.values().length;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(2131558513, parent, false);
            }

            MobileServices[] scanningTypes = MobileServices.values();
            SharedPreferences prefs = LibApp.getPreferences();
            // The selected scanning type is stored as the enum ordinal
            MobileServices selected = scanningTypes[prefs != null ? prefs.getInt("pref_scanning_type", ScanningDefaults.getDefaultType().ordinal()) : ScanningDefaults.getDefaultType().ordinal()];
            final MobileServices item = this.getItem(position);
            // A null item leaves the row's text and style as they were.
            if (item != null) {
                TextView text = (TextView) convertView.findViewById(2131363290);
                if (text != null) {
                    text.setText(item.name());
                }

                if (item == selected) {
                    if (text != null) {
                        // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL. Both branches set a
                        // style because a recycled row may still carry another row's bold.
                        text.setTypeface(null, 1);
                    }
                } else if (text != null) {
                    text.setTypeface(null, 0);
                }
            }

            final ScanningTypeDialog dialog = ScanningTypeDialog.this;
            // A new listener is attached on every bind and captures this position's item, so a
            // recycled row acts on its current item.
            convertView.setOnClickListener(new View.OnClickListener() {
                private void saveScanningType(MobileServices type, ScanningTypeDialog owner, View v) {
                    // A null type saves nothing and keeps the sheet open. With preferences
                    // missing, the sheet closes without saving.
                    if (type != null) {
                        SharedPreferences prefs = LibApp.getPreferences();
                        if (prefs != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null) {
                                SharedPreferences.Editor updated = editor.putInt("pref_scanning_type", type.ordinal());
                                if (updated != null) {
                                    // apply writes in the background, so the next bind through
                                    // getView already reads the new value from memory.
                                    updated.apply();
                                }
                            }
                        }

                        owner.dismiss();
                    }

                }

                @Override
                public void onClick(View it) {
                    saveScanningType(item, dialog, it);
                }
            });
            return convertView;
        }
    }
}

/*
 * Bottom-sheet dialog that lists the app's languages, marks the one in use with a check, and
 * reports the user's pick. Entries come from the dlg_lang_choices string array in the form
 * "code:display name". LanguageAdapter shows the name and compares the code with the current
 * language. A tap on a different code sends the positive event with arg_app_language; a tap on the
 * same code sends the neutral event; either way the dialog is then dismissed.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

public class LanguageDialog extends BaseDialogSheet {
    /**
     * Rows reuse the recycled view, whose layout root must be a TextView because it is cast
     * directly.
     */
    private static class LanguageAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private String currentLanguage;

        LanguageAdapter(Context ctx, String[] objects, String currentLanguage) {
            super(ctx, R.layout.item_dialog_lang, objects);
            this.currentLanguage = currentLanguage;
            inflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Items are "code:display name"
        @Override
        public View getView(int position, View cView, ViewGroup parent) {
            String displayedVal;
            String currentLang;
            // Example: "en:English" shows "English" and compares "en", ignoring case, with the
            // current language; a null item shows empty text and no check.
            try {
                displayedVal = Objects.requireNonNull((String) getItem(position)).split(":")[1];
                currentLang = Objects.requireNonNull((String) getItem(position)).split(":")[0];
            } catch (NullPointerException ignore) {
                displayedVal = "";
                currentLang = "";
            }
            View view = cView;
            if (null == view) {
                view = inflater.inflate(R.layout.item_dialog_lang, parent, false);
            }
            TextView tv = (TextView) view;
            tv.setText(displayedVal);
            if (currentLang.equalsIgnoreCase(currentLanguage)) {
                Drawable drawable = LibHelper.getVectorDrawable(tv.getContext(), R.drawable.ic_check);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return view;
        }
    }

    private void onLanguageSelected(String currentLanguage, AdapterView parent, View cView,
                                    int position, long id) {
        String itemDisplayedVal = (String) parent
                .getItemAtPosition(position);
        // Only the code part decides the outcome; the neutral event carries an empty bundle, so
        // the caller can tell that no change was chosen.
        String itemLang = itemDisplayedVal.split(":")[0];
        Bundle args = new Bundle();
        if (!itemLang.equalsIgnoreCase(currentLanguage)) {
            args.putString("arg_app_language", itemLang);
            sendDialogEvent(R.id.button_positive, args);
        } else {
            sendDialogEvent(R.id.button_neutral, args);
        }
        dismiss();
    }

    public static LanguageDialog newInstance(Bundle bundle) {
        LanguageDialog dlg = new LanguageDialog();
        if (null != bundle) {
            dlg.setArguments(bundle);
        }
        return dlg;
    }

    @Override
    protected Dialog buildDialog() {
        Context ctx = getContext();
        if (ctx == null)
            throw new NullPointerException("ctx == null");
        Resources rs = getResources();
        // Rows are marked against whatever LibHelper.getAppLanguage resolves from the
        // configuration locale's language code.
        String currentLanguage = LibHelper.getAppLanguage(rs.getConfiguration().locale.getLanguage());
        String[] languages = rs.getStringArray(R.array.dlg_lang_choices);
        View view = View.inflate(ctx, R.layout.dialog_sheet_layout, null);
        ListView list = view.findViewById(R.id.dialog_sheet_list);
        ArrayAdapter adapter = new LanguageAdapter(getActivity(), languages, currentLanguage);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, cView, position, id)
                -> onLanguageSelected(currentLanguage, parent, cView, position, id));
        BottomSheetDialog dialog = new BottomSheetDialog(ctx);
        dialog.setContentView(view);
        // The bottom-sheet container is the content view's parent, which exists only after
        // setContentView. Skipping the collapsed state and using the full screen height as peek
        // height opens the sheet fully expanded.
        BottomSheetBehavior
                .from((View) view
                        .getParent()).setSkipCollapsed(true);
        BottomSheetBehavior.from(((View) view.getParent()))
                .setPeekHeight(LibApp.getAppResources().getDisplayMetrics().heightPixels);
        return dialog;
    }
}

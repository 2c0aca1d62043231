/*
 * Shows the list of card-payment terminals in a bottom sheet and reports the one the user taps.
 * buildDialog fills a ListView from Formatter.getTerminals() through TerminalAdapter. A tap in
 * onTerminalSelected takes the terminal key, sends it to the DialogHandler through sendDialogEvent
 * and closes the sheet. Each terminal string is colon-separated: field 0 is the key and field 3 is
 * the status flag.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import w0.Formatter;
import init.AppInitializer;

//region | DESCRIPTION
/**
 * Выбор терминала оплаты банковскими картами
 */
//endregion

public class CashlessTerminalDialog extends BaseDialogSheet
{
    /**
     * Raw ArrayAdapter over colon-separated terminal strings; getView casts each item back to
     * String. A row is a plain TextView carrying the terminal name and an optional error icon.
     */
    private static class TerminalAdapter extends ArrayAdapter {

        private android.view.LayoutInflater inflater;

        TerminalAdapter(Context ctx, String[] objects) {
            super(ctx, R.layout.terminal_item, objects);
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        @SuppressWarnings("all")
        public View getView(int position, View recycled, ViewGroup parent) {
            // Field 0 is the key that Formatter.getTerminalName turns into the shown label. An
            // item with fewer than four colon-separated fields makes the index-3 split below throw
            // ArrayIndexOutOfBoundsException.
            final String key = ((String) getItem(position)).split(":")[0];
            final String value = Formatter.getTerminalName(key);
            final String status = ((String) getItem(position)).split(":")[3];
            View result = null;
            // Recycled rows are reused as they are. This is safe only because both the text and
            // the end drawable are set on every call below, so nothing left over from a previous
            // item survives.
            if (recycled == null) {
                result = inflater.inflate(R.layout.terminal_item, parent, false);
            } else {
                result = recycled;
            }
            // The terminal_item layout must have a TextView as its root view, or this cast fails.
            final TextView tv = (TextView) result;
            tv.setText(value);
            // A status field of "1" puts the error drawable on the right edge of the row. Any
            // other value clears all four drawables, which also resets a recycled row.
            if (status.equalsIgnoreCase("1")) {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getErrorDrawable(), null);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            return result;
        }
    }

    private void onTerminalSelected(AdapterView<?> parent, View v, int position, long id)
    {
        // Rebuilds the key from the clicked item the same way getView does, so the handler gets
        // the raw key rather than the display name.
        String terminalKey = ((String) parent.getItemAtPosition(position)).split(":")[0];
        Bundle data = new Bundle();
        data.putString("arg_cashless_terminal", terminalKey);
        // The same action value that LoyaltyDiscountDialog and UdsCodeDialog send on their confirm
        // paths. The handler receives it together with this dialog's dialogId.
        sendDialogEvent(2131362207, data);
        dismiss();
    }

    /**
     * A null args leaves arguments unset, so BaseDialogSheet.onCreate finds no data and dialogId
     * stays 0.
     */
    public static CashlessTerminalDialog newInstance(Bundle args)
    {
        CashlessTerminalDialog result = new CashlessTerminalDialog();

        if (args != null)
            result.setArguments(args);

        return result;
    }

    @Override
    protected Dialog buildDialog()
    {
        Context ctx = getContext();
        if (ctx == null) throw new NullPointerException("ctx == null");

        View view = View.inflate(ctx, R.layout.dlg_devices, null);
        ListView listView = view.findViewById(R.id.list);
        // getActivity() is the adapter context, but the content view is inflated with
        // getContext(). The result then passes through applyStyle in the base class, which looks
        // up R.id.container in the dialog window.
        listView.setAdapter(new TerminalAdapter(getActivity(),  Formatter.getTerminals()));
        listView.setOnItemClickListener(this::onTerminalSelected);
        // Create a basic dialog using the predefined view
        BottomSheetDialog result = new BottomSheetDialog(ctx);
        result.setContentView(view);
        // Must come after setContentView: the content view's parent is the sheet frame, which only
        // exists once the view is placed in the dialog. skipCollapsed makes a downward drag hide
        // the sheet instead of stopping at a collapsed height.
        BottomSheetBehavior.from((View) view.getParent())
                .setSkipCollapsed(true);
        AppInitializer.initialize();

        return result ;
    }

}

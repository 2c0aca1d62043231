/*
 * Lets the user pick a cashless account for the current register from a bottom sheet list.
 * buildAccountItems keeps the cached accounts that appear in the register's account map and are
 * active and not archived. It encodes each kept account as "id:name" after a fixed first entry
 * whose id part is empty. AccountAdapter splits those strings back for display and puts a check
 * icon on the row whose category matches the terminal value from the arguments. A tap sends the
 * raw encoded string back as btnConfirm and closes the sheet.
 */
package app.dialog;

import app.model.Account;
import app.model.OrderItem;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import w0.CacheManager;
import w0.Formatter;

public class CashlessAccountDialog extends BaseDialogSheet {

    /**
     * Renders an encoded item as its name plus the text Formatter.getAccountCode gives for its id,
     * with a check drawable only on the selected row.
     */
    private static class AccountAdapter extends ArrayAdapter<String> {

        private final String selectedAccount;
        private LayoutInflater inflater;

        AccountAdapter(Context context, String[] accounts, String account) {
            super(context, R.layout.list_item_currency_option, accounts);
            selectedAccount = account;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The name is everything after the first colon and the id is everything before it. For
            // example, "12:Main:A" gives name "Main:A" and id "12", while the leading entry gives
            // an empty id.
            String text = getItem(position).split(":", 2)[1];
            String cat =  getItem(position).split(":")[0];
            String desc =  Formatter.getAccountCode(cat);
            // Recycled rows keep their old drawable, so both branches below must set it to avoid a
            // stale check mark on a reused row.
            View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_currency_option, parent, false);
            TextView label = (TextView) view;
            label.setText(text + (desc.isEmpty() ? "" : " - "  + desc));
            if (Formatter.getCategory(cat).equalsIgnoreCase(selectedAccount)) {
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getVectorDrawable(label.getContext(), R.drawable.ic_check), null);
            } else {
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            return view;
        }

    }

    private String terminal;

    public static CashlessAccountDialog newInstance(Bundle args) {
        CashlessAccountDialog fragment = new CashlessAccountDialog();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }
    /**
     * Sends the whole encoded string, id and name, under arg_cashless_account. For the leading
     * entry the id part is empty. The event is sent before the sheet is dismissed.
     */
    private void onAccountSelected(AdapterView adapterView, View view, int which, long l) {
        Bundle args = new Bundle();
        args.putString("arg_cashless_account", (String) adapterView.getItemAtPosition(which));
        sendDialogEvent(R.id.btnConfirm, args);
        dismiss();
    }
    @NonNull
    @Override
    protected Dialog buildDialog() {
        Context ctx = getContext();
        // Nothing can be inflated without a context, so the method fails at once.
        if (ctx == null) {
            throw new NullPointerException("ctx == null");
        }
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments terminal stays null, and equalsIgnoreCase(null) is false, so no
            // row gets the check mark.
            terminal = (String) args.getSerializable("arg_cashless_terminal");
        }

        Log.v("TAG", "account >> "+ Formatter.getSummary() );
        @SuppressLint("InflateParams")
        View view = View.inflate(ctx, R.layout.dialog_cashless_account, null);
        ListView accountList = view.findViewById(R.id.accountList);
        accountList.setAdapter(new AccountAdapter(getActivity(),  buildAccountItems(), terminal));
        accountList.setOnItemClickListener((adapterView, view1, i, l) ->
                onAccountSelected(adapterView, view1, i, l));
        BottomSheetDialog dialog = new BottomSheetDialog(ctx);
        dialog.setContentView(view);
        // After setContentView the content view's parent is the sheet container. Skipping the
        // collapsed state makes a downward drag close the sheet instead of half-hiding it.
        BottomSheetBehavior.from((View) view.getParent()).setSkipCollapsed(true);
        return dialog;
    }

    public String[] buildAccountItems() {
        List<Account> listAcconts = CacheManager.getAccounts();
        List<Account> tempListAcconts = new ArrayList<>();
        Log.d("TEST","listAcconts >> "+ listAcconts);
        if (listAcconts!=null){
            Log.d("TEST","listAcconts.size() >> "+ listAcconts.size());
        }
        // A null or empty cache gives an empty array, without even the leading entry.
        if (listAcconts == null || listAcconts.isEmpty()) {
            return new String[0];
        }
        String[] items;
        OrderItem registerItem = CacheManager.getRegister(LibHelper.getRegisterId());
        HashMap<String, String> registerAccounts;
        // If the register is not cached or has no account map, no account qualifies and the result
        // holds only the leading entry.
        if (registerItem != null) {
            registerAccounts = registerItem.getAccountMap();
            if (registerAccounts != null && !registerAccounts.isEmpty()) {
                for (Account account : listAcconts) {
                    if (registerAccounts.containsKey(account.getId()) && account.isActive() && !account.isArchived()) {
                        tempListAcconts.add(account);
                    }
                }
            }
        }
        // The size is the number of matches plus one for the fixed first entry; for example, 5
        // cached accounts of which 2 qualify give 3 items.
        items = new String[tempListAcconts.size() + 1];
        items[0] = ":Очистить";
        int i = 1;
        for (Account account : tempListAcconts) {
            items[i++] = account.getId() + ":" + account.getName();
        }
        return items;
    }

}

/*
 * Keeps a set of ticked account ids in a bottom sheet list and stores that set when the sheet
 * closes. buildDialog loads the stored set into the static selectedAccounts field and fills the
 * adapter with "id:name" strings from listAccounts. It routes each row tap, by the id in the row's
 * tag, to toggleAccount, which flips that id and refills the adapter's own set so the checkmarks
 * redraw. listAccounts keeps cached accounts that are active, not archived and marked true in the
 * current register's allowed map.
 */
package app.dialog;

import com.mellelor.pos.R;
import app.model.Account;
import app.model.CashAccount;
import app.model.OrderItem;

import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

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

import w0.CacheManager;
import w0.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountPickerSheet extends BaseDialogSheet {

    /**
     * Ids of ticked accounts, compared with the row tags. The field is static, so every instance
     * shares it, and each buildDialog call replaces it with the stored selection.
     */
    private static Set selectedAccounts = new HashSet();
    /**
     * Created in buildDialog. toggleAccount uses it, so toggleAccount must not be called before
     * the dialog is built.
     */
    private AccountAdapter adapter;

    public static AccountPickerSheet newInstance(final Bundle args) {
        final AccountPickerSheet f = new AccountPickerSheet();
        if (args != null) f.setArguments(args);
        return f;
    }


    /**
     * The selection is saved whenever the fragment is destroyed. The positive event is sent when
     * the sheet goes away, but not when it is only recreated for a configuration change. There is
     * no separate confirm step.
     */
    @Override public void onDestroy() {

        ApiClient.saveSelectedAccounts(selectedAccounts);
        // A missing activity counts as the sheet going away, so the event is still sent. Only a
        // live activity that is changing configuration holds the event back.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            sendDialogEvent(R.id.btnPositive, new Bundle());
        }
        super.onDestroy();
    }


    @Override protected Dialog buildDialog() {
        final Context ctx = getContext();
        if(ctx == null) throw new NullPointerException("ctx == null");

        final Bundle args = getArguments();
        selectedAccounts = ApiClient.getSelectedAccounts();

        final View root = View.inflate(ctx, R.layout.layout_sheet_tags_selector, null);
        final ListView lstTags = root.findViewById(R.id.lstTags);

        // The adapter keeps its own copy of the set, and later changes reach it only through
        // updateSelection.
        adapter = new AccountAdapter(getActivity(), listAccounts(), selectedAccounts);
        lstTags.setAdapter(adapter);

        final AccountPickerSheet self = this;
        lstTags.setOnItemClickListener((parent, view, position, id) ->
                self.onAccountItemClick(parent, view, position, id));

        final BottomSheetDialog dlg = new BottomSheetDialog(ctx);
        dlg.setContentView(root);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);

        // Valid only after setContentView, which places root inside the dialog's sheet container;
        // BottomSheetBehavior.from needs that container.
        final View parent = (View) root.getParent();
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        // Dragging down from expanded hides the sheet directly instead of stopping at the
        // collapsed height.
        behavior.setSkipCollapsed(true);

        return dlg;
    }


    private void onAccountItemClick(final AdapterView parent, final View view, final int position, final long id) {
        // Добавить/убрать счёт из списка отмеченных
        final String tag = (String) view.getTag();
        toggleAccount(tag);
    }


    /**
     * Flips one id. With {"7"}, toggling "7" gives {} and toggling "9" gives {"7","9"}. The
     * adapter then takes a fresh copy and redraws.
     */
    public void toggleAccount(final String tag) {
        if(selectedAccounts.contains(tag)) selectedAccounts.remove(tag);
        else selectedAccounts.add(tag);
        adapter.updateSelection(selectedAccounts);
    }


    /* Вернуть список активных счетов, разрешённых для текущей кассы, в виде "id:название" */
    @NonNull public String[] listAccounts() {


        final List accounts = CacheManager.getAccounts();
        List<Account> allowedCashAccountsForUser = new ArrayList<>();

        Log.d( "TEST", "listAcconts >> " + accounts);

        if(accounts != null){
            Log.d( "TEST", "listAcconts.size() >> " + accounts.size());
        }

        // A null or empty cache returns an empty array without looking up the register.
        if(accounts != null && !accounts.isEmpty()) {
            List<Account> result = new ArrayList<>();

            String register_id = LibHelper.getRegisterId();

            OrderItem register = CacheManager.getRegister(register_id);

            // With no register, or with a null or empty allowed map, the filter loop never runs
            // and the result is an empty array.
            if(register != null) {

                HashMap<String, Boolean> allowedAccounts = register.getAllowedAccounts();

                if(allowedAccounts != null && !allowedAccounts.isEmpty()){

                    // Фильтрация счетов
                    for (Account acc : (List<Account>) accounts) {

                        // An account is allowed only if its entry has the value true.
                        boolean accountIdAllowedForUser = Boolean.TRUE.equals(allowedAccounts.get(acc.getId()));

                        // For example, id "7" mapped to true, active and not archived is kept. Id
                        // "8", missing from the map or mapped to false, is dropped.
                        if( accountIdAllowedForUser && acc.isActive() && !acc.isArchived()){
                            allowedCashAccountsForUser.add(acc);
                        }
                    }

                }


            }

            // Скопировать массив строковых идентификаторов счетов
            final String[] r = new String[allowedCashAccountsForUser.size()];
            int i = 0;
            for (final Account acc : allowedCashAccountsForUser) {
                // Items are "id:name". For example, id "7" and name "Cash" give "7:Cash". getView
                // splits at the first ':' and shows the rest as the name.
                r[i++] = acc.getId() + ":" + acc.getName();
            }
            return r;
        }
        return new String[]{};

    }
    /* Адаптер для отображения списка счетов */
    private static class AccountAdapter  extends ArrayAdapter {

        private LayoutInflater inflater;
        /**
         * The adapter's own set of ticked ids, separate from the sheet's set. updateSelection
         * refills it in place rather than replacing it.
         */
        private static Set checkedAccounts;

        AccountAdapter(final Context ctx, final String[] accounts, final Set checkedAccounts) {
            super(ctx, R.layout.layout_element_tag_check, accounts);
            this.checkedAccounts = new HashSet(checkedAccounts); // Скопировать набор отмеченных счетов
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        /**
         * Clears and refills the adapter's set, then notifyDataSetChanged makes the list call
         * getView again for the visible rows.
         */
        public void updateSelection(final Set checkedAccounts) {
            this.checkedAccounts.clear();
            this.checkedAccounts.addAll(checkedAccounts);
            notifyDataSetChanged();
        }

        @Override public View getView(final int position, final View convertView, final ViewGroup parent) {

            // Limit 2 keeps any later colons in the name, while the id is the text before the
            // first colon, so "7:Cash:Front" gives name "Cash:Front" and id "7". listAccounts
            // always inserts a colon, so index 1 exists.
            final String account_name = ((String) getItem(position)).split(":", 2)[1];
            final String account_id = ((String) getItem(position)).split(":")[0];

            final String acc_code = Formatter.getAccountCode(account_id);

            final View element = convertView != null ? convertView :
                    inflater.inflate(R.layout.layout_element_tag_check, parent, false);

            final TextView txt = (TextView) element;
            // An empty account code shows just the name. Otherwise name "Cash" with code "C1"
            // reads "Cash - C1".
            txt.setText(  account_name +
                    (acc_code.isEmpty() ? "" : " - " + acc_code));
            final boolean checked = checkedAccounts.contains(account_id);
            if(checked) {
                txt.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getVectorDrawable(txt.getContext(), R.drawable.ic_check), null);
            } else {
                // Clearing the drawable matters because a recycled row may still carry a checkmark
                // from another account.
                txt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // onAccountItemClick reads this tag to know which id to toggle.
            element.setTag(account_id);
            return element;
        }
    }

}

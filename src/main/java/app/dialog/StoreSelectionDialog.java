/*
 * Lets the user choose one store from a list, full screen on phones, and reports the result
 * through sendDialogAction. The stores come from the arg_list value of the saved state or the
 * arguments. The row whose id matches the pref_store_id preference starts checked, otherwise the
 * first row does. The overridden dismiss reports the checked row, so a row tap and the auto-close
 * for a single store both return a choice. The close button and onCancel report btnCancel instead.
 */
package app.dialog;

import app.model.Store;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.R;

import java.util.ArrayList;
import java.util.List;

public class StoreSelectionDialog extends DialogFragmentBase {

    /**
     * Only the store name is set here; getView does not change the row's checked state.
     */
    private static class StoreAdapter extends ArrayAdapter<Store> {

        private LayoutInflater inflater;

        public StoreAdapter(Context context, @NonNull List<Store> stores) {
            super(context, R.layout.list_item_checked_text2, stores);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            Store item = getItem(position);
            String label = item.getName();
            View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_checked_text2, parent, false);
            CheckedTextView label2 = (CheckedTextView) view;
            label2.setText(label);

            return view;
        }

    }

    /**
     * Holds Store objects and is saved whole in onSaveInstanceState, so the list survives
     * recreation.
     */
    private ArrayList stores;
    private ListView storeList;
    private StoreAdapter adapter;

    /**
     * Reads the checked row at dismissal time. A checked store is sent under arg_object with
     * btnConfirm. With no list or no checked row, btnCancel is sent with an empty bundle.
     */
    private void returnSelectedStore() {
        Bundle bundle = new Bundle();
        if (storeList != null) {
            int position = storeList.getCheckedItemPosition();
            if (position != AdapterView.INVALID_POSITION) {
                bundle.putSerializable("arg_object", (Store) storeList.getItemAtPosition(position));
                sendDialogAction(R.id.btnConfirm, bundle);
            } else {
                sendDialogAction(R.id.btnCancel, bundle);
            }
        } else {
            sendDialogAction(R.id.btnCancel, bundle);
        }
    }

    public static StoreSelectionDialog newInstance(Bundle args) {
        StoreSelectionDialog fragment = new StoreSelectionDialog();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Every call to this dismiss reports a result first. Paths that report their own result must
     * call super.dismiss instead, or two results are sent.
     */
    @Override
    public void dismiss() {
        returnSelectedStore();

        super.dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String storeId = LibApp.getPreferences().getString("pref_store_id", "");
        // With no saved store id and exactly one store, the dialog closes at once. onCreateView
        // already checked row 0, so that single store is reported as the choice.
        if (storeId.isEmpty() && adapter.getCount() == 1) {
            dismiss();
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        sendDialogAction(R.id.btnCancel, new Bundle());

        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built over this same list object, so the stores added below are what it
        // shows.
        stores = new ArrayList<Store>();

        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            ArrayList list = (ArrayList) savedInstanceState.getSerializable("arg_list");

            // A missing or empty list leaves the adapter empty, and then no row is ever checked.
            if (list != null && list.size() > 0) {
                stores.addAll(list);
            }
        }

        adapter = new StoreAdapter(getActivity(), stores);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_stores, container, false);

        final TextView text = view.findViewById(R.id.txtTitle);
        text.setText(R.string.title_store_selection);

        final View close = view.findViewById(R.id.btnCancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing is not a choice: it reports btnCancel, not the checked row.
                sendDialogAction(R.id.btnCancel, new Bundle());
                // Calling super.dismiss bypasses the override, which would otherwise also report
                // the checked row as a confirm right after the cancel.
                StoreSelectionDialog.super.dismiss();
            }
        });

        storeList = view.findViewById(R.id.list);
        storeList.setAdapter(adapter);
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The overridden dismiss reports whichever row is checked at this point.
                dismiss();
            }
        });

        int count = adapter.getCount();
        // Row 0 is the fallback, and a matching preference id below overrides it. For example,
        // with store ids A, B and C and a saved id of B, row 1 ends up checked.
        if (count > 0) {
            storeList.setItemChecked(0, true);
        }

        String storeId = LibApp.getPreferences().getString("pref_store_id", "");
        if (!storeId.isEmpty()) {
            for(int i = 0; i < count; i++) {
                Store store = adapter.getItem(i);
                if (store.getId().equals(storeId)) {
                    storeList.setItemChecked(i, true);
                    break;
                }
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("arg_list", stores);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!LibHelper.isTablet()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                // The dialog window exists by onStart, so the full-screen size is applied here.
                // Tablets keep the default dialog size.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

}

/*
 * Shows a dialog listing cashboxes loaded from the server and passes the tapped one to
 * ApiClient.selectCashbox before notifying the caller. The fragment's cashboxes list is the same
 * object the adapter wraps: onCreate builds the adapter, onCreateDialog starts the load, and the
 * response callback refills the list and asks the adapter to redraw. So the adapter must exist
 * before the response arrives, which holds because onCreate runs before onCreateDialog. Choosing a
 * row dismisses the dialog and sends action 2131362207 with the fragment's arguments unchanged.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.VolleyApiClient;

import java.util.ArrayList;
import java.util.List;

import k0.Logger2;

import org.json.JSONArray;
import org.json.JSONObject;

import w0.ErrorReporter;

public class CashboxListDialog extends DialogFragmentBase {
    /**
     * Holds JSONObject rows, shared by reference with cashboxAdapter, so changes here appear after
     * notifyDataSetChanged.
     */
    private ArrayList cashboxes = new ArrayList();
    private CashboxListDialog.CashboxAdapter cashboxAdapter;

    public CashboxListDialog() {
    }

    /**
     * which is the tapped row's position, and it indexes cashboxes directly because the adapter
     * shows that same list in order.
     */
    private void onCashboxSelected(DialogInterface dialog, int which) {
        JSONObject data = (JSONObject) this.cashboxes.get(which);
        ApiClient.selectCashbox(data);
        this.dismiss();
        this.sendDialogAction(2131362207, this.getArguments());
    }

    public static CashboxListDialog newInstance(Bundle arg) {
        CashboxListDialog fragment = new CashboxListDialog();
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = this.getContext();
        if (ctx == null) {
            throw new NullPointerException("context == null");
        } else {
            // The adapter starts empty, since no load has run yet.
            this.cashboxAdapter = new CashboxAdapter(ctx, this.cashboxes);
            this.cashboxAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = this.getContext();
        if (ctx == null) {
            throw new NullPointerException("ctx == null");
        } else {
            // The progress view stays visible until either the success or the error callback hides
            // it.
            View view = View.inflate(ctx, 2131558625, (ViewGroup) null);
            View progress = view.findViewById(2131363058);
            progress.setVisibility(View.VISIBLE);
            ApiClient.loadCashboxes("DlgWebkassakzCashboxes", new VolleyApiClient.ApiCallback() {
                public void onCashboxesLoaded(JSONObject obj) {
                    progress.setVisibility(View.GONE);
                    // Clearing first means a reply without Data or List, or with an empty List,
                    // leaves an empty dialog rather than old rows.
                    CashboxListDialog.this.cashboxes.clear();
                    if (obj != null) {
                        JSONObject data = obj.optJSONObject("Data");
                        if (data != null) {
                            JSONArray list = data.optJSONArray("List");
                            if (list != null && list.length() > 0) {
                                int count = list.length();

                                // Entries that are not objects are skipped, so
                                // {"Data":{"List":[{..},5,{..}]}} yields two rows, at positions 0
                                // and 1.
                                for (int i = 0; i < count; ++i) {
                                    JSONObject item = list.optJSONObject(i);
                                    if (item != null) {
                                        CashboxListDialog.this.cashboxes.add(item);
                                    }
                                }
                            }
                        }
                    }

                    CashboxListDialog.this.cashboxAdapter.notifyDataSetChanged();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    progress.setVisibility(View.GONE);
                    // On failure the list is left as it was; only the spinner is hidden and the
                    // error logged and reported.
                    Logger2.logError(error);
                    ErrorReporter.report(error);
                }

                @Override
                public void onResponse(JSONObject response) {
                    // Every successful response goes through onCashboxesLoaded, which accepts a
                    // null body and treats it as no cashboxes.
                    this.onCashboxesLoaded((JSONObject) response);
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setTitle(2131953047);
            builder.setView(view);
            // Checked item -1 means no row starts selected, and a tap both selects and closes
            // through onCashboxSelected.
            builder.setSingleChoiceItems(this.cashboxAdapter, -1, (dialog, which) -> {
                this.onCashboxSelected(dialog, which);
            });
            // With a null listener the button only closes the dialog, so no action is sent back.
            builder.setNegativeButton(2131952210, (DialogInterface.OnClickListener) null);
            return builder.create();
        }
    }

    private class CashboxAdapter extends ArrayAdapter {
        private LayoutInflater inflater;

        CashboxAdapter(Context context, List cashboxes) {
            super(context, 2131558515, cashboxes);
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; both text fields are overwritten below, so no stale
            // text survives.
            if (convertView == null) {
                convertView = this.inflater.inflate(2131558515, parent, false);
            }

            JSONObject item = (JSONObject) this.getItem(position);
            TextView name = (TextView) convertView.findViewById(2131363290);
            TextView tin = (TextView) convertView.findViewById(2131363291);
            if (item != null) {
                name.setText(item.optString("Name", ""));
                tin.setText(item.optString("Description", ""));
            } else {
                // A null item shows the same placeholder string in both fields.
                name.setText(2131952974);
                tin.setText(2131952974);
            }

            return convertView;
        }
    }
}

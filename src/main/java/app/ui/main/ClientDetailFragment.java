/*
 * Shows one client's details and keeps that client in a field, so it is not lost before the view
 * exists or when the fragment is recreated. onCreateView inflates the layout, takes the client
 * from saved state or else from the arguments, and draws it through showClient.
 * onSaveInstanceState writes the client back under the same "arg_object" key.
 */
package app.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.Client;

import com.mellelor.pos.R;

import w0.NumberUtils;

/**
 * Shows one client: name, code, phones, e-mails, balance and discount. The client comes from
 * "arg_object", or later from showClient (ClientSearchFragment's side pane).
 */
public class ClientDetailFragment extends BaseFragment {
    private Client client;
    private View rootView;

    public static ClientDetailFragment newInstance(Bundle args) {
        ClientDetailFragment fragment = new ClientDetailFragment();
        if (args != null) fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_client_detail, parent, false);
        // Saved state is read before the arguments, so after recreation the client last passed to
        // showClient comes back, not the one the fragment was first given.
        Bundle data = savedInstanceState != null ? savedInstanceState : getArguments();
        // A client already set by an earlier showClient call is kept and not replaced by the
        // bundle's.
        if (client == null && data != null) client = (Client) data.getSerializable("arg_object");
        showClient(client);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null client is not written, so a recreated fragment falls back to its arguments.
        if (client != null) outState.putSerializable("arg_object", client);
    }

    /** Shows the client once the view exists; until then it is kept for onCreateView. */
    public void showClient(Client client) {
        this.client = client;
        // A null client leaves any text already shown unchanged.
        if (rootView == null || client == null) return;
        ((TextView) rootView.findViewById(R.id.client_detail_name)).setText(client.getName());
        ((TextView) rootView.findViewById(R.id.client_detail_code)).setText(client.getCode());
        ((TextView) rootView.findViewById(R.id.client_detail_phone)).setText(TextUtils.join(", ", client.getPhones()));
        ((TextView) rootView.findViewById(R.id.client_detail_email)).setText(TextUtils.join(", ", client.getEmails()));
        ((TextView) rootView.findViewById(R.id.client_detail_balance)).setText(
                getString(R.string.client_balance) + ": " + NumberUtils.formatAmount(client.getBalance()));
        ((TextView) rootView.findViewById(R.id.client_detail_discount)).setText(
                getString(R.string.title_input_discount) + ": " + NumberUtils.formatNumber(client.getDiscount(), 2, "%"));
    }
}

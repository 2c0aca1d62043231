/*
 * Shows clients with a positive balance in a searchable list and opens the details of the one
 * tapped. Each resume reloads the full list from the server through loadClients, which clears the
 * adapter, shows the refresh spinner and hands parsed clients to ClientAdapter.setClients. Text
 * typed in the search box refilters the adapter's kept list locally without another request.
 * Tapping a row goes through PaymentClickListener to selectClient, which either fills an embedded
 * ClientDetailFragment when the layout has a detail container or starts ActDetail with the client.
 */
package app.ui.main;

import app.model.Client;
import app.model.DetailObject;
import w0.CacheManager;
import w0.ErrorReporter;
import w0.NumberUtils;
import k0.Logger2;
import init.AppInitializer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.mellelor.pos.ActDetail;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientSearchFragment extends BaseFragment {
    /**
     * Passed as the request tag to VolleyApiClient.getClientsWithDebt.
     */
    private static final String TAG = "f";

    private RecyclerView clientList;
    private LinearLayout detailContainer;
    private EditText searchField;
    private SwipeRefreshLayout refreshLayout;

    private ClientAdapter clientAdapter;
    private LinearLayoutManager layoutManager;
    /**
     * Non-null only in layouts with a detail container; showDetail uses it to choose between the
     * embedded pane and a new activity.
     */
    private ClientDetailFragment detailFragment;

    /**
     * Last client chosen through selectClient; set to null when the tapped position is not in the
     * filtered list.
     */
    private Client selectedClient;

    /**
     * With null args no arguments are set, so BaseFragment.onCreate leaves fragmentId at 0.
     */
    public static ClientSearchFragment newInstance(Bundle args) {
        ClientSearchFragment f = new ClientSearchFragment();
        if (args != null) f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //
        CacheManager.init(LibApp.getContext(), LibHelper.getClient());
        // Runs after CacheManager.init on the line above; the ic_products bitmap decoded next
        // becomes AppInitializer's default image.
        AppInitializer.initialize();
        final Resources res = getResources();
        Bitmap imgDefaultIcon = BitmapFactory.decodeResource(res, R.drawable.ic_products);
        AppInitializer.setDefaultImage(imgDefaultIcon);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fr_client_search, parent, false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CacheManager.resetCaches();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from ActDetail shows fresh balances;
        // AppInitializer.refresh also runs in onStart, so a normal start calls it twice.
        this.loadClients();
        AppInitializer.refresh();

    }

    @Override
    public void onStart() {
        super.onStart();
        AppInitializer.refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //
        clientAdapter = new ClientAdapter(getContext());
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        clientList = (RecyclerView) view.findViewById(R.id.list);
        clientList.setLayoutManager(layoutManager);
        clientList.setItemAnimator(new DefaultItemAnimator());
        clientList.setAdapter(clientAdapter);
        // public_container is hidden below only in the two-pane layout and is shown again by
        // selectClient.
        detailContainer = (LinearLayout) view.findViewById(R.id.public_container);
        // with a detail container in the layout the selected client is shown in an embedded fragment
        final View innerContainer = view.findViewById(R.id.detail_container);
        if (innerContainer != null) {
            // The embedded fragment starts with an empty Bundle and receives clients later through
            // showClient.
            detailFragment = ClientDetailFragment.newInstance(new Bundle());
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null)
                fragmentManager.beginTransaction().replace(R.id.detail_container, detailFragment).commit();
            detailContainer.setVisibility(View.INVISIBLE);
        }
        //
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Pulling to refresh runs the same loadClients path as onResume.
        refreshLayout.setOnRefreshListener(() -> refresh());
        //
        final ImageButton clearSearchBtn = (ImageButton) view.findViewById(R.id.btn_reset);
        clearSearchBtn.setOnClickListener(v -> clearSearch(v));
        // Captured by the TextWatcher below, which swaps it with the clear button depending on
        // whether the query is empty.
        final View searchIcon = view.findViewById(R.id.ic_search);
        //
        searchField = (EditText) view.findViewById(R.id.search_box);
        // Clearing and then requesting focus leaves the search box focused when the view is
        // created.
        searchField.clearFocus();
        searchField.requestFocus();
        //
        searchField.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
        //
        searchField.setOnKeyListener((v, i, keyEvent) -> onSearchKey(v, i, keyEvent));
        //
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed, so a query of only spaces counts as empty: the search icon
                // returns, the clear button hides and the filter gets null.
                final String searchedTxt = editable.toString().trim();
                Log.v("SEARCH", "query>>" + searchedTxt + "   lenght>>" + searchedTxt.length());
                if (searchedTxt.isEmpty()) {
                    searchIcon.setVisibility(View.VISIBLE);
                    clearSearchBtn.setVisibility(View.GONE);
                    clientAdapter.filter(null);
                } else {
                    searchIcon.setVisibility(View.GONE);
                    clearSearchBtn.setVisibility(View.VISIBLE);
                    if (searchedTxt.length() >= 1) {
                        clientAdapter.filter(searchedTxt);
                    } else {
                        clientAdapter.filter(null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

    }

    /**
     * Keeps two lists: allClients holds every loaded client with a positive balance, and
     * filteredClients holds the subset matching the current query, which is what the list shows.
     * Its selectedClient only drives row highlighting and is separate from the fragment's field of
     * the same name.
     */
    private class ClientAdapter extends RecyclerView.Adapter {

        public ClientAdapter(Context ctx) {
            context = ctx;
            resources = ctx.getResources();
            inflater = LayoutInflater.from(ctx);
            allClients = new ArrayList<>();
            filteredClients = new ArrayList<>();
            clickListener = new PaymentClickListener();
            // A blank placeholder until select replaces it; rows compare against it with
            // Client.equals.
            selectedClient = new Client();
            // These are color resource ids, passed to setBackgroundResource when binding.
            selectedBg = R.color.accountBlue;
            normalBg = R.color.white;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ClientViewHolder itemHolder = (ClientViewHolder) holder;
            // Rows bind from filteredClients, and getClient reads the same list, so positions line
            // up with getItemCount.
            itemHolder.bind(filteredClients.get(position), position);
            final Client currentClient = getClient(position);
            // Row backgrounds are recomputed on every bind, which is why select refreshes the
            // whole list.
            boolean fbSelected = (currentClient.equals(selectedClient));
            itemHolder.rootView.setBackgroundResource(fbSelected ? selectedBg : normalBg);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.item_client, parent, false);
            final ClientViewHolder holder = new ClientViewHolder(view);
            // One shared listener serves all rows; each row's position is read back from its tag
            // on click.
            holder.setClickListener(clickListener);
            return holder;
        }

        public Client getClient(int position) {
            // An out-of-range position, such as the -1 fallback from the click handler, returns
            // null and triggers a full rebind, so callers must handle null.
            if ((position < 0) || (position >= filteredClients.size())) {
                notifyDataSetChanged();
                return null;
            } else {
                return filteredClients.get(position);
            }
        }

        /**
         * Rebuilds both lists from a fresh load, dropping clients whose balance is not above zero
         * and applying the current search text. For example, balances 150.0, 0.0 and -20.0 keep
         * only the first client. Passing false for foNotify leaves the list unrefreshed.
         */
        public void setClients(ArrayList<Client> clients, boolean foNotify) {
            allClients.clear();
            filteredClients.clear();
            final String query = getQuery();
            for (Client client : clients) {
                if (client.getBalance() > 0.0) {
                    allClients.add(client);
                    if (client.matches(query)) filteredClients.add(client);
                }
            }
            if (foNotify) notifyDataSetChanged();
        }

        /**
         * Refilters only allClients, so a search never needs a reload; the query arrives trimmed,
         * or null from the TextWatcher when the box is empty.
         */
        public void filter(String query) {
            filteredClients.clear();
            for (Client client : allClients) {
                if (client.matches(query)) filteredClients.add(client);
            }
            notifyDataSetChanged();
        }

        /**
         * Stores the client for highlighting and rebinds every row so the previous highlight is
         * cleared.
         */
        public void select(Client client) {
            selectedClient = client;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return filteredClients.size();
        }

        private final ArrayList<Client> allClients;
        private final ArrayList<Client> filteredClients;

        private  Client selectedClient;

        private PaymentClickListener clickListener;

        private Context context;
        private Resources resources;
        private LayoutInflater inflater;
        private int selectedBg = 0, normalBg = 0;

        public class ClientViewHolder extends RecyclerView.ViewHolder  {
            private TextView initialsView;
            private TextView nameView;
            private TextView balanceView;
            private View rootView;
            private View checkView;

            public ClientViewHolder(View itemView) 
            {
                super(itemView);
                rootView = itemView.findViewById(R.id.root);
                rootView.setTag(R.id.payment, this);
                checkView = itemView.findViewById(R.id.actionCheck);
                initialsView = (TextView) itemView.findViewById(R.id.initials);
                nameView = (TextView) itemView.findViewById(R.id.clientName);
                balanceView = (TextView) itemView.findViewById(R.id.clientBalance);
            }

            public void bind(Client client, int position) {
                // Initials come from at most the first two space-separated parts of the trimmed
                // name. For example, anna maria smith splits into anna and maria smith, giving AM;
                // bob gives B; an empty name gives none. Locale.ROOT keeps the upper-casing the
                // same whatever the device language.
                String[] items = client.getName().trim().split(" ", 2);
                String initials = "";
                for (String item : items) {
                    if (!TextUtils.isEmpty(item)) {
                        initials += item.toUpperCase(Locale.ROOT).charAt(0);
                    }
                }
                initialsView.setText(initials);
                nameView.setText(client.getName());
                balanceView.setText(LibApp.getAppResources().getString(R.string.client_balance) + ": " + NumberUtils.formatAmount(client.getBalance()));
                //
                rootView.setTag(R.id.position, position);
                rootView.setTag(R.id.param_id, client.getId());
            }

            public void setClickListener(View.OnClickListener listener) {
                rootView.setOnClickListener(listener);
            }

        }

        /** Handles clicks on the list items */
        private class PaymentClickListener implements View.OnClickListener {

            private void onItemSelected(int position) {
                selectClient(position);
                Log.v("PanelPayment", "Click on payment ROOT");
            }

            private void onEditAction(int position) {
            }

            @Override
            public void onClick(View v) {
                // A null view maps to id 0 and falls to the default branch.
                final int id = (v != null) ? v.getId() : 0;
                switch (id) {
                    case R.id.root:
                        // The tag is turned into a string and parsed with -1 as the fallback
                        // passed in; selectClient treats that as no selection through getClient's
                        // null result.
                        onItemSelected(NumberUtils.parseInt(String.valueOf(v.getTag(R.id.position)), -1));
                        break;
                    case 2131361976:
                        onEditAction(NumberUtils.parseInt(String.valueOf(v.getTag(R.id.position)), -1));
                        break;
                    default:
                }
            }

        }

    }

    /**
     * Runs for the keyboard search action or Enter; returning true consumes the event, while false
     * lets the field handle it normally.
     */
    private boolean onSearchAction(TextView tv, int actionId, KeyEvent ke) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (ke != null && ke.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                {
                    searchField.clearFocus();
                    searchField.requestFocus();
                    // Filters with the trimmed text from getQuery, which is an empty string rather
                    // than null when the box is blank.
                    this.clientAdapter.filter(getQuery());
                    return true;
                }
        return false;
    }

    public void refresh() {
        this.loadClients();
    }

    private void clearSearch(View view) {
        // Setting null text empties the box, which fires the TextWatcher and restores the full
        // list.
        searchField.setText(null);
    }

    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        Log.v("SEARCH", "key>>" + keyCode + "   event>>" + event);
        // F1..F12 append a group separator character to the query
        if (((keyCode >= KeyEvent.KEYCODE_F1) && (keyCode <= KeyEvent.KEYCODE_F12)))
        {
            // Only key release appends the character; key down is consumed, so each press adds it
            // once.
            final int kAction = event.getAction();
            if (KeyEvent.ACTION_DOWN == kAction)
            {
                return true;
            } else if  (KeyEvent.ACTION_UP == kAction)
            {
                Editable txtEdit = searchField.getText();
                if (txtEdit != null) {
                    txtEdit.append('\u001d');
                    //
                    String txtField = txtEdit.toString();
                    // Writing the text back resets the cursor, so the selection is then moved to
                    // the end; both the append and setText fire the TextWatcher.
                    searchField.setText(txtField);
                    searchField.setSelection(txtField.length());
                }
            }

            // Function keys are consumed for any key action, so they never reach the field's
            // default handling.
            return true;
        }
        return false;
    }

    private void loadClients() {
        //
        clientAdapter.setClients(new ArrayList<>(), true);
        // The list was just emptied, so it stays empty if the call fails or the response has no
        // data array; the spinner runs until either callback stops it.
        setRefreshing(true);
        VolleyApiClient.getClientsWithDebt(TAG, 0, 500, new VolleyApiClient.ApiCallback() {
                    public void handleResponse(JSONObject response) {
                        setRefreshing(false);
                        Log.v("CHECKBOX", "Response >> " + response.toString());
                        // A missing or false status counts as a failure and goes to ErrorReporter
                        // without touching the list.
                        if (!response.optBoolean("status", false)) {
                            ErrorReporter.report(response);
                        } else {
                            final ArrayList<Client> acts = new ArrayList<>();
                            final JSONArray items = response.optJSONArray("data");
                            if (items != null) {
                                for (int i = 0, count = items.length(); i < count; i++) {
                                    final JSONObject item = items.optJSONObject(i);
                                    // Entries that Client.fromJson turns into null are skipped.
                                    final Client client = Client.fromJson(item);
                                    if (client != null) {
                                        acts.add(client);
                                    }
                                }
                                // setClients applies the positive-balance rule and the current
                                // search text to the parsed list.
                                clientAdapter.setClients(acts, true);
                            }
                        }

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the spinner stops, the error is logged and the list stays
                        // empty.
                        setRefreshing(false);
                        Logger2.logError("Error for [POST] \"" + String.format(Locale.US, VolleyApiClient.documentsSearchUrl, LibHelper.getClient(), 0, 100) + "\" msg: " + error.getMessage());
                        Logger2.printException(error);
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        handleResponse((JSONObject) response);
                    }

                });
    }

    private void selectClient(int position) {
        final Client selectedClient = clientAdapter.getClient(position);
        this.selectedClient = selectedClient;
        // The field is assigned before the null check, so an invalid position clears the previous
        // selection while the adapter's highlight stays.
        if(selectedClient == null) return;
        showDetail(selectedClient);
        clientAdapter.select(selectedClient);
        // Reveals the detail pane hidden in onViewCreated; in the one-pane layout showDetail has
        // already started ActDetail.
        if (detailContainer != null) detailContainer.setVisibility(View.VISIBLE);
    }

    private void showDetail(Client client) {
            if (detailFragment != null) {
                detailFragment.showClient(client);
            } else {
                // Without an embedded pane the client is wrapped in a DetailObject and passed to
                // ActDetail under arg_object; nothing happens if the fragment has no activity.
                DetailObject detailEntry = new DetailObject(DetailObject.Type.CLIENT, client);
                final FragmentActivity a = getActivity();
                if (a != null) {
                    final Intent i = new Intent(a, ActDetail.class);
                    i.putExtra("arg_object", detailEntry);
                    final Bundle b = new Bundle();
                    ContextCompat.startActivity(a, i, b);
                }
            }
    }

    private void setRefreshing(final boolean refreshing) {
        if(refreshLayout != null) this.refreshLayout.setRefreshing(refreshing);
    }

    private String getQuery() {
        // Returns an empty string until onViewCreated assigns the field.
        return (this.searchField == null) ? "" : this.searchField.getText().toString().trim();
    }
}

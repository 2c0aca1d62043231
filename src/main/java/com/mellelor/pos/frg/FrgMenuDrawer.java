/*
 * Builds the main screen's navigation drawer. It is a ListView with a profile header, a version
 * footer and one row per entry of the drawers string array, placed in the activity's DrawerLayout.
 * onAttach keeps the host as a MenuHandler along with its Resources, and onCreateView inflates the
 * list with its header and footer. onActivityCreated then connects the adapter and the
 * ActionBarDrawerToggle, and on a fresh start it selects the orders entry. A tapped row sends its
 * resource id to the MenuHandler, closes the drawer and logs an analytics event. MenuAdapter reads
 * app-wide status when it builds each row, and refreshMenu makes the rows and the profile header
 * read that status again.
 */
package com.mellelor.pos.frg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.mellelor.pos.ActMain;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.ApiClient;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import app.ui.main.BaseFragment;

import k0.Logger2;
import analytics.Analytics;
import tracking.AnalyticsClient;
import sync.SyncState;
import online.OnlineState;
import init.AppInitializer;
import printer.PrinterState;
import credentials.CredentialStore;

import app.ui.base.MenuHandler;

import w0.AppState;
import w0.CacheManager;
import w0.SessionState;

public class FrgMenuDrawer extends BaseFragment {
    /**
     * Used as the log tag, and also as the Volley request tag that refreshProfile passes to
     * loadSquareImage and onStop passes to cancelRequests.
     */
    private static final String LOG_TAG = "FrgMenuDrawer";

    /**
     * The host Context, cast in onAttach; every menu selection is forwarded to it.
     */
    private MenuHandler menuHandler;
    private ImageView avatarView;
    private TextView avatarInitial;
    /**
     * The drawer panel found in the activity layout; closeDrawer, openDrawer and isDrawerOpen all
     * act on this view, not on the list.
     */
    private View drawerContainer;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView listView;
    /**
     * Created in onActivityCreated, so it stays null until then; refreshMenu checks for that.
     */
    private MenuAdapter adapter;
    /**
     * Header button whose text is set from LibHelper.getName() in addHeader and set again in
     * refreshMenu.
     */
    private Button actionButton;
    /**
     * Set in onAttach and used by selectMenuItem to map a menu id back to its entry name and
     * label.
     */
    private Resources resources;

    /**
     * Resets the avatar to the initial-letter placeholder and then, if a picture path is stored,
     * starts an async load that replaces it.
     */
    private void refreshProfile() {
        // Both views are created in addHeader, so a call made before onCreateView returns here
        // without doing anything.
        if (avatarInitial == null || avatarView == null) {
            return;
        }

        Resources res = LibApp.getAppResources();
        SharedPreferences sp = LibApp.getPreferences();
        if (sp == null) return;

        String displayName = sp.getString("pref_name", "");
        // Clears any earlier avatar first, so a failed or missing picture leaves the initial
        // visible instead of an old image. For example, a stored name starting with M shows "M",
        // and with an empty name the text stays blank.
        avatarView.setImageBitmap(null);
        avatarInitial.setText(null);
        avatarInitial.setVisibility(View.VISIBLE);
        if (!displayName.isEmpty()) {
            avatarInitial.setText(String.valueOf(displayName.charAt(0)));
        }
        String imagePath = sp.getString("pref_pic", "");
        // Without a stored picture path no request is made, and the header keeps only the initial.
        if (!TextUtils.isEmpty(imagePath)) {
            // The image is requested as a square whose side is the header picture dimension in
            // pixels, so it matches the avatar slot.
            int size = res.getDimensionPixelSize(R.dimen.drawer_header_user_pic);
            VolleyApiClient.loadSquareImage(LOG_TAG, imagePath, size, new AvatarLoadCallback(
                avatarInitial,
                avatarView
            ));
        }
    }

    /**
     * Adds a non-selectable footer showing the app version, formatted into the
     * txt_drawer_footer_version string.
     */
    private void addFooter(LayoutInflater inflater) {
        Resources res = LibApp.getAppResources();
        View view = inflater.inflate(R.layout.drawer_footer, listView, false);
        TextView tv = view.findViewById(R.id.drawer_footer_version);
        tv.setText(res.getString(R.string.txt_drawer_footer_version, LibApp.getVersion()));
        // The false argument makes the footer unclickable, so it never reaches onItemClicked.
        listView.addFooterView(view, null, false);
    }

    /**
     * Inflates the profile header, keeps its avatar views and action button for later refreshes,
     * and adds it as a non-selectable header row.
     */
    private void addHeader(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.drawer_header, listView, false);
        avatarView = view.findViewById(R.id.header_profile_imageview_avatar);
        avatarInitial = view.findViewById(R.id.header_profile_textview_initial);

        actionButton = view.findViewById(R.id.header_btn_action);
        actionButton.setText(LibHelper.getName());

        listView.addHeaderView(view, null, false);
    }

    /**
     * Posted from onActivityCreated so it runs after the drawer has been laid out. It syncs the
     * toggle's indicator with the drawer's real state, then closes the drawer.
     */
    private void syncDrawerState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
            closeDrawer();
        }
    }

    /**
     * ListView gives the id from the adapter's getItemId, which is a resource id resolved from the
     * row's menu key, so it can be passed straight to selectMenuItem.
     */
    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        selectMenuItem((int) id);
    }

    /**
     * Hands the id to the MenuHandler first and closes the drawer, so a failure in the analytics
     * lookup below cannot block navigation.
     */
    private void selectMenuItem(int menuItemId) {
        menuHandler.onActionSelected(menuItemId);
        closeDrawer();

        // add analytics
        try {
            Context ctx = getContext();
            // Turns the id back into its resource entry name. For example, R.id.menu_my_orders
            // gives "menu_my_orders", and the event becomes "papp_click_menu_menu_my_orders".
            String key = resources.getResourceEntryName(menuItemId);
            String name = "";
            if (ctx != null) {
                // Looks up a string resource with the same entry name to use as the readable
                // label. If there is no Context, the label stays an empty string.
                int id = resources.getIdentifier(key, "string", ctx.getPackageName());
                name = resources.getString(id);
            }
            // The parameter key is the literal text "$name"; Java does not interpolate it.
            Analytics.logEvent("papp_click_menu_" + key, "$name", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // Fails at once with a clear message if the fragment is not attached, because every step
        // below needs the activity.
        if (activity == null) throw new NullPointerException("activity == null");

        // These views belong to the activity layout, not this fragment, so they can only be found
        // once the activity has been created.
        drawerContainer = activity.findViewById(R.id.left_drawer);
        drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerLayout.setFocusableInTouchMode(false);

        // The adapter takes the menu keys from the drawers array. It is set here rather than in
        // onCreateView because it needs the activity, while listView already exists from
        // onCreateView.
        adapter = new MenuAdapter(
            activity,
            activity.getResources().getStringArray(R.array.drawers)
        );
        listView.setAdapter(adapter);

        drawerToggle = new ActionBarDrawerToggle(
            activity,
            drawerLayout,
            R.string.drawer_open,
            R.string.drawer_close
        );

        // Posting defers the sync and close until after the current layout pass, when the drawer's
        // open state is known.
        drawerLayout.post(this::syncDrawerState);
        refreshProfile();
        // Registered as a listener so the toggle's indicator follows the drawer as it opens and
        // closes.
        drawerLayout.addDrawerListener(drawerToggle);

        // Needed so the toggle receives home-button presses through onOptionsItemSelected.
        setHasOptionsMenu(true);

        // Only on a fresh creation; after a state restore the host keeps whatever was selected
        // before.
        if (savedInstanceState == null) {
            selectMenuItem(R.id.menu_my_orders);
        }

    }

    /**
     * Requires the host Context to implement MenuHandler, and keeps its Resources for the
     * analytics lookup.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            menuHandler = (MenuHandler) context;
        } catch (ClassCastException e) {
            // Rethrows with a message naming the host, so a wrongly wired activity fails at attach
            // time rather than on the first click.
            throw new ClassCastException(context + " должен реализовывать интерфейс" +
                                             " MenuHandler");
        }
        resources = context.getResources();
    }

    /**
     * Passes the new configuration on so the drawer indicator redraws. drawerToggle is only set in
     * onActivityCreated, so this relies on that having run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The fragment's root view is the ListView itself. Header and footer are added here, before
     * any adapter is set in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(
            R.layout.fragment_menu_drawer,
            container,
            false
        );

        listView.setOnItemClickListener(this::onItemClicked);

        addHeader(inflater);
        addFooter(inflater);

        return listView;
    }

    /**
     * The toggle consumes the home-button press to open or close the drawer; any other item falls
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) ||
               super.onOptionsItemSelected(item);
    }

    /**
     * Cancels requests under this fragment's tag, so an avatar load that is still pending is
     * stopped while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        VolleyApiClient.cancelRequests(LOG_TAG);
    }

    /**
     * Scrolls the list back to the top before closing, so the next opening starts at the header.
     * Both views must already be set up by onCreateView and onActivityCreated.
     */
    public void closeDrawer() {
        listView.smoothScrollToPosition(0);
        drawerLayout.closeDrawer(drawerContainer);
    }

    /**
     * Returns false before onActivityCreated has run, when drawerLayout is still null.
     */
    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
    }

    /**
     * Like closeDrawer, it resets the scroll position first so the drawer always opens showing the
     * header.
     */
    public void openDrawer() {
        Log.d(LOG_TAG, "openDrawer: ");
        listView.smoothScrollToPosition(0);
        drawerLayout.openDrawer(drawerContainer);
    }

    /**
     * Rebuilds every row and the header from current state. notifyDataSetChanged makes getView run
     * again, which re-reads each status source, and the name and avatar are reloaded.
     */
    public void refreshMenu() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (actionButton != null) {
            actionButton.setText(LibHelper.getName());
        }

        refreshProfile();
    }

    /**
     * Volley callback for the avatar. It handles at most one result, because each path clears its
     * view references after use, so later callbacks change nothing.
     */
    private static class AvatarLoadCallback implements VolleyApiClient.BitmapCallback {
        private TextView placeholderText;
        private ImageView imageTarget;

        AvatarLoadCallback(
                TextView placeholderText,
                ImageView imageTarget
        ) {
            this.placeholderText = placeholderText;
            this.imageTarget = imageTarget;
        }

        // Drops the view references so a finished request does not keep them alive
        private void clearRefs() {
            placeholderText = null;
            imageTarget = null;
        }

        /**
         * Shows the loaded bitmap and hides the initial placeholder, but only while both views are
         * still held.
         */
        public void showBitmap(Bitmap bitmap) {
            if (placeholderText != null && imageTarget != null) {
                imageTarget.setImageBitmap(bitmap);
                placeholderText.setVisibility(View.GONE);
            }
            clearRefs();
        }

        @Override
        public void onResponse(Object response) {
            // The response is cast to Bitmap, so the loader must deliver a Bitmap here.
            showBitmap((Bitmap) response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger2.logError(error);
            if (placeholderText != null && imageTarget != null) {
                imageTarget.setImageBitmap(null);
                placeholderText.setVisibility(View.VISIBLE);
            }
            clearRefs();
        }
    }

    /**
     * Turns each menu key into a row. The key is resolved to an id resource, which picks the row
     * layout and becomes the item id, and to a string resource, which becomes the label.
     */
    private static class MenuAdapter extends ArrayAdapter {
        private Context context;
        private int[] viewTypeIds;
        private int[] labelIds;
        private LayoutInflater inflater;

        MenuAdapter(
                Context context,
                String[] menuItemKeys
        ) {

            // The keys are also given to ArrayAdapter, so getCount comes from the key array and
            // matches the lengths of viewTypeIds and labelIds.
            super(context, android.R.layout.simple_list_item_1, menuItemKeys);
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            CacheManager.init(context, LibHelper.getClient());
            resolveResourceIds(context, menuItemKeys);
        }

        /**
         * Fills two parallel arrays indexed by list position. getIdentifier returns 0 when no
         * resource of that name and type exists, so a key with no id resource lands in getView's
         * default branch.
         */
        private void resolveResourceIds(Context context, String[] menuItemKeys) {
            Resources resources = context.getResources();
            String packageName = context.getPackageName();
            int count = menuItemKeys.length;
            viewTypeIds = new int[count];
            labelIds = new int[count];

            for (int i = 0; i < count; i++) {
                String key = menuItemKeys[i];
                viewTypeIds[i] = resources.getIdentifier(key, "id", packageName);
                labelIds[i] = resources.getIdentifier(key, "string", packageName);
            }
        }

        /**
         * Plain row with the progress bar and status icon hidden. Its highlight shows when
         * AppState is active or settings are flagged for highlighting.
         */
        private View createNormalItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_item, parent, false);

            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            View itemProgressView = view.findViewById(R.id.drawer_item_progressbar);
            View itemStatusViewView = view.findViewById(R.id.drawer_item_statusview);

            itemProgressView.setVisibility(View.GONE);
            itemStatusViewView.setVisibility(View.GONE);

            TextView tv = view.findViewById(R.id.drawer_item_title);
            tv.setText(label);

            if (AppState.isActive() || LibHelper.isSettingsHighlighted()) {
                itemHighlightView.setVisibility(View.VISIBLE);
            } else {
                itemHighlightView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Section header row: a single TextView with the key's label.
         */
        private View createTitleItem(int label, ViewGroup parent) {
            TextView view = (TextView) inflater.inflate(
                R.layout.drawer_title_item,
                parent,
                false
            );
            view.setText(label);
            return view;
        }

        /**
         * The highlight is hidden when condition is true and shown when it is false; getView
         * passes true.
         */
        private View createToggleItem(int label, ViewGroup parent, Boolean condition) {
            View view = inflater.inflate(R.layout.drawer_toggle_item, parent, false);

            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            titleView.setText(label);

            if (condition) {
                itemHighlightView.setVisibility(View.GONE);
            } else {
                itemHighlightView.setVisibility(View.VISIBLE);
            }

            return view;
        }

        /**
         * Uses the fixed-order title string in place of the key's label, which is ignored.
         */
        private View createFixedTitleItem(int label, ViewGroup parent) {
            TextView view = (TextView) inflater.inflate(
                R.layout.drawer_title_item,
                parent,
                false
            );
            view.setText(R.string.txt_drawer_fixed_order);
            return view;
        }

        /**
         * Row with only a title: no highlight, progress bar or status icon.
         */
        private View createPlainItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_plain_item, parent, false);
            TextView tv = view.findViewById(R.id.drawer_item_title);
            tv.setText(label);
            return view;
        }

        /**
         * The progress bar is shown and then hidden in both branches, so the row always ends with
         * the status icon. The Z-POS terminal row: online or offline follows CredentialStore.hasCredentials.
         */
        private View createSyncStatusItem(int label, ViewGroup parent) {
            // The highlight shows when credentials are present, or when LibHelper asks for the
            // credentials row to be highlighted even without them.
            View view = inflater.inflate(R.layout.drawer_item, parent, false);
            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusImg = view.findViewById(R.id.drawer_item_statusview);

            titleView.setText(label);
            progressBar.setVisibility(View.VISIBLE);
            statusImg.setVisibility(View.GONE);

            if (CredentialStore.hasCredentials()) {
                progressBar.setVisibility(View.GONE);
                statusImg.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.ic_online_24dp);
            } else {
                progressBar.setVisibility(View.GONE);
                statusImg.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.ic_offline_24dp);
            }

            if (CredentialStore.hasCredentials() || LibHelper.isCredentialsHighlighted()) {
                itemHighlightView.setVisibility(View.VISIBLE);
            } else {
                itemHighlightView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Device row: the icon and the highlight follow OnlineState.isOnline, and the highlight
         * can also be forced by LibHelper.isOnlineHighlighted.
         */
        private View createDeviceStatusItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_item, parent, false);

            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusView = view.findViewById(R.id.drawer_item_statusview);

            // Starts in the loading state like the other status rows; both branches below then
            // replace it with a final icon.
            titleView.setText(label);
            progressBar.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);

            if (OnlineState.isOnline()) {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_online_24dp);
            } else {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_offline_24dp);
            }

            if (OnlineState.isOnline() || LibHelper.isOnlineHighlighted()) {
                itemHighlightView.setVisibility(View.VISIBLE);
            } else {
                itemHighlightView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * The sync row: the icon and highlight follow SyncState.isSynced.
         */
        private View createPrinterStatusItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_item, parent, false);

            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusView = view.findViewById(R.id.drawer_item_statusview);

            titleView.setText(label);
            progressBar.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);

            if (SyncState.isSynced()) {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_online_24dp);
            } else {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_offline_24dp);
            }

            if (SyncState.isSynced() || LibHelper.isSyncHighlighted()) {
                itemHighlightView.setVisibility(View.VISIBLE);
            } else {
                itemHighlightView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Connection row. The icon follows whether a session exists, and a session id of -1 counts
         * as no session. The highlight starts hidden and each branch decides whether to show it.
         */
        private View createConnectionStatusItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_item, parent, false);

            View highlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusView = view.findViewById(R.id.drawer_item_statusview);

            highlightView.setVisibility(View.GONE);
            titleView.setText(label);
            progressBar.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);

            // For example, session id 12 gives the online icon with the highlight shown, while -1
            // falls through to the offline checks below.
            if (SessionState.getSessionId() != -1) {
                statusView.setImageResource(R.drawable.ic_online_24dp);
                highlightView.setVisibility(View.VISIBLE);
            } else {
                statusView.setImageResource(R.drawable.ic_offline_24dp);
                // With the API enabled, only AppInitializer decides the highlight and
                // isOnlineHighlighted is not consulted; only with the API disabled does that flag
                // apply.
                if (LibHelper.isApiEnabled()) {
                    if (AppInitializer.getInstance().isInitialized()) {
                        highlightView.setVisibility(View.VISIBLE);
                    }
                } else if (LibHelper.isOnlineHighlighted()) {
                    highlightView.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        /**
         * Settings row whose highlight follows LibHelper.isSettingsHighlighted alone.
         */
        private View createSettingItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_settings_item, parent, false);

            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView tv = view.findViewById(R.id.drawer_item_title);
            tv.setText(label);

            itemHighlightView.setVisibility(
                LibHelper.isSettingsHighlighted() ?
                    View.VISIBLE :
                    View.GONE
            );

            return view;
        }

        /**
         * Row drawn with the link-item layout and only a title.
         */
        private View createLinkItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_link_item, parent, false);
            TextView tv = view.findViewById(R.id.drawer_item_title);
            tv.setText(label);
            return view;
        }

        /**
         * Row with a count bubble for open documents.
         */
        private View createBadgeItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_badge_item, parent, false);
            TextView tv = view.findViewById(R.id.drawer_item_title);
            tv.setText(label);

            // Casts the adapter's Context to ActMain, so this row only works when the adapter was
            // built with that activity.
            int openDocs = ((ActMain) context).getOpenDocumentCount();

            View numBubble = view.findViewById(R.id.drawer_item_numbubble);
            TextView numTextView = view.findViewById(R.id.drawer_item_numtext);

            // The number is always set, but the bubble only appears when it is above zero: 0 hides
            // it and 3 shows "3".
            numTextView.setText(String.valueOf(openDocs));
            if (openDocs > 0) {
                numBubble.setVisibility(View.VISIBLE);
            } else {
                numBubble.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Leaves the spinner showing with no status icon, and the highlight keeps whatever the
         * drawer_item layout sets.
         */
        private View createLoadingItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_item, parent, false);
            TextView tv = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusImg = view.findViewById(R.id.drawer_item_statusview);

            tv.setText(label);
            progressBar.setVisibility(View.VISIBLE);
            statusImg.setVisibility(View.GONE);

            return view;
        }

        /**
         * An empty string from LibHelper.getNetworkInfo() shows the offline icon and anything else
         * shows online. The highlight is not changed.
         */
        private View createNetworkStatusItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_item, parent, false);

            TextView titleView = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusView = view.findViewById(R.id.drawer_item_statusview);

            titleView.setText(label);
            progressBar.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);

            if (LibHelper.getNetworkInfo().isEmpty()) {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_offline_24dp);

            } else {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_online_24dp);
            }

            return view;
        }

        /**
         * Preference row whose highlight and status icon come from two boolean SharedPreferences
         * keys provided by LibHelper, each false when missing.
         */
        private View createPreferenceItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_preference_item, parent, false);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            titleView.setText(label);

            View itemHighlightView = view.findViewById(R.id.drawer_preference_item_highlight);
            View itemStatusView = view.findViewById(R.id.drawer_preference_item_updated);
            itemStatusView.setVisibility(View.GONE);

            // The status icon is found inside the highlight view, so hiding the highlight hides
            // the icon as well.
            ImageView statusImg = itemHighlightView.findViewById(R.id.drawer_preference_item_status);

            SharedPreferences sp = LibApp.getPreferences();

            // If no preferences are available, the highlight and icon keep whatever the inflated
            // layout sets.
            if (sp != null) {

                if (sp.getBoolean(LibHelper.getPrefHighlightKey(),
                                  false
                )
                ) {
                    itemHighlightView.setVisibility(View.VISIBLE);
                } else {
                    itemHighlightView.setVisibility(View.GONE);
                }

                if (sp.getBoolean(LibHelper.getPrefStatusKey(),
                                  false
                )
                ) {
                    statusImg.setImageResource(R.drawable.ic_online_24dp);
                } else {
                    statusImg.setImageResource(R.drawable.ic_offline_24dp);
                }

            }

            return view;
        }

        /**
         * The icon follows ApiClient.isConnected, but the highlight follows only
         * LibHelper.isApiEnabled, so an enabled but disconnected API shows a highlighted offline
         * row.
         */
        private View createOnlineItem(int label, ViewGroup parent) {
            View view = inflater.inflate(R.layout.drawer_item, parent, false);

            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusView = view.findViewById(R.id.drawer_item_statusview);

            titleView.setText(label);
            progressBar.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);

            if (ApiClient.isConnected()) {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_online_24dp);
            } else {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_offline_24dp);
            }

            itemHighlightView.setVisibility(LibHelper.isApiEnabled() ? View.VISIBLE : View.GONE);

            return view;
        }

        /**
         * Printer row whose status icon follows PrinterState.isConnected.
         */
        private View createZPosItem(int label, ViewGroup parent) {
            Log.d(LOG_TAG, "initZPosView: ");
            View view = inflater.inflate(R.layout.drawer_item, parent, false);

            View itemHighlightView = view.findViewById(R.id.drawer_item_highlight);
            TextView titleView = view.findViewById(R.id.drawer_item_title);
            ProgressBar progressBar = view.findViewById(R.id.drawer_item_progressbar);
            ImageView statusView = view.findViewById(R.id.drawer_item_statusview);

            titleView.setText(label);
            progressBar.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);

            if (PrinterState.isConnected()) {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_online_24dp);
            } else {
                progressBar.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(R.drawable.ic_offline_24dp);
            }

            // Highlighted when the printer is connected. Without a connection, all four must hold:
            // the app is initialized, analytics is not disabled, the API is enabled and Z-POS is
            // enabled.
            if (PrinterState.isConnected() || (AppInitializer.getInstance().isInitialized() &&
                                         !AnalyticsClient
                                              .getInstance()
                                              .isDisabled() &&
                                         LibHelper.isApiEnabled() &&
                                         LibHelper.isZPosEnabled())) {
                itemHighlightView.setVisibility(View.VISIBLE);
            } else {
                itemHighlightView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Returns the id resource resolved for the row's key, so a click hands that resource id to
         * selectMenuItem.
         */
        @Override
        public long getItemId(int position) {
            return viewTypeIds[position];
        }

        /**
         * Rows are inflated fresh on every call and convertView is not reused, so each status read
         * here reflects the state at the moment the list is drawn.
         */
        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent
        ) {

            // The row's id resource is what chooses the layout in the switch below.
            int viewType = viewTypeIds[position];
            int label = labelIds[position];

            View view;
            switch (viewType) {
                case R.id.menu_primary_action: {
                    view = createNormalItem(label, parent);
                    break;
                }
                case R.id.menu_dashboard:
                case R.id.menu_categories:
                case R.id.menu_cart:
                    view = createPlainItem(label, parent);
                    break;
                case R.id.menu_title:
                    view = createTitleItem(label, parent);
                    break;
                // Each status row shows the state its action toggles: the sync row SyncState, the
                // printer row PrinterState, the Z-POS terminal row the terminal's credentials.
                case R.id.menu_connectivity_status:
                    view = createPrinterStatusItem(label, parent);
                    break;
                case R.id.menu_printer_status:
                    view = createZPosItem(label, parent);
                    break;
                case R.id.menu_device_status:
                    view = createDeviceStatusItem(label, parent);
                    break;
                case R.id.menu_conn_status:
                    view = createConnectionStatusItem(label, parent);
                    break;
                case R.id.menu_settings:
                    view = createSettingItem(label, parent);
                    break;
                case R.id.menu_menu_toggle: {
                    // In device mode 5 this entry becomes a toggle row with its highlight hidden;
                    // in any other mode it is a link row.
                    if (DeviceMode.getMode() == 5) {
                        view = createToggleItem(label, parent, true);
                    } else {
                        view = createLinkItem(label, parent);
                    }
                    break;
                }
                case R.id.menu_my_orders:
                    view = createBadgeItem(label, parent);
                    break;
                case R.id.menu_loader:
                    view = createLoadingItem(label, parent);
                    break;
                // The fixed-order title is used only when the app makes fixed order available and
                // LibHelper has it enabled; otherwise it is a normal title.
                case R.id.menu_title_order:
                    if (LibApp.isFixedOrderAvailable() && LibHelper.isFixedOrderEnabled()) {
                        view = createFixedTitleItem(label, parent);
                    } else {
                        view = createTitleItem(label, parent);
                    }
                    break;
                case R.id.menu_network_status:
                    view = createNetworkStatusItem(label, parent);
                    break;
                case R.id.menu_general_preferences:
                case R.id.menu_branch_preferences:
                    view = createPreferenceItem(label, parent);
                    break;
                case R.id.menu_online: {
                    view = createOnlineItem(label, parent);
                    break;
                }
                case R.id.menu_zpos: {
                    view = createSyncStatusItem(label, parent);
                    break;
                }
                // Any key without a matching case, including one whose id resolved to 0, is drawn
                // as a section title.
                default:
                    view = createTitleItem(label, parent);
                    break;
            }

            return view;
        }
    }
}

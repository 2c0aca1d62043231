/*
 * Lets the user choose or create the bank-type account that carries the "pay-me" tag, and stores
 * whether that choice should be remembered. The dialog fragment owns a ViewSwitcher whose next
 * view holds a three-page ViewFlipper wizard driven by TerminalsPagerController. Page one is
 * TerminalListController, which downloads accounts, renders a selectable list and, on Next,
 * creates or updates the tagged account on the server. It reports the outcome through
 * SelectionListener, and only a successful result moves the wizard forward. Every network request
 * here carries the "DlgTerminalsSettings" tag, which onStop uses to cancel them.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import app.model.Account;
import types.PaymentType;
import types.PaymentTypeInfo;
import w0.CacheManager;
import w0.DeviceInfo;
import w0.ErrorReporter;
import k0.Logger2;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminalsSettingsDialog extends DialogFragmentBase implements View.OnClickListener {
    /**
     * Built in onViewCreated, so onStart and onClick depend on the view having been created first.
     */
    private TerminalsPagerController pager;

    /**
     * The secondary button gets a click listener but is set to GONE during view setup.
     */
    private View primaryButton, secondaryButton;
    /**
     * The remember switch starts from the stored preference and is written back only when the
     * confirm button is pressed.
     */
    private SwitchCompat rememberSwitch, experimentalSwitch;

    /**
     * Its first child is the intro view; showNext moves to the view that holds the wizard panel.
     */
    private ViewSwitcher switcher;

    /**
     * Empty or null unless the arguments or saved state supply the key read in onCreate.
     */
    private String showMode; //show dialog with a given mode

    /**
     * The args bundle is attached as given, so a null bundle leaves the fragment without
     * arguments.
     */
    public static TerminalsSettingsDialog newInstance(Bundle args) {
        TerminalsSettingsDialog fragment = new TerminalsSettingsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null view maps to id 0, which matches no case, so nothing happens.
     */
    @Override
    public void onClick(View view) {
        //click listener for all buttons

        int btnId = view != null ? view.getId() : 0;

        switch (btnId) {
            case R.id.dlg_terminals_settings_btn_primary: {
                // When the remember switch is on, this press only turns it off and the current
                // view stays; otherwise the switcher slides forward and the wizard panel is
                // revealed.
                if (rememberSwitch.isChecked()) {
                    rememberSwitch.setChecked(false);
                }
                else {
                    // Animations are set right before showNext so this move slides right-to-left;
                    // the "pay-me" jump in onViewCreated runs before anything is set here.
                    switcher.setInAnimation(getContext(), R.anim.slide_in_from_right);
                    switcher.setOutAnimation(getContext(), R.anim.slide_out_to_left);
                    switcher.showNext();

                    // Making the panel visible also resets the wizard to page 0 and refreshes its
                    // buttons and indicators.
                    pager.setPanelVisibility(View.VISIBLE);
                }
            } break;

            case R.id.dlg_terminals_settings_btn_experimental: {
                // Mirrors the primary button: a checked switch is simply turned off, an unchecked
                // one only shows a short toast.
                if (experimentalSwitch.isChecked()) {
                    experimentalSwitch.setChecked(false);
                }
                else {
                    LibHelper.showToast(getContext(),"Для Тукана ещё не сделано!" ,Toast.LENGTH_SHORT);
                    return;
                }
            } break;

            case R.id.dlg_terminals_settings_btn_cancel: {
                // The action still reports the arguments given at creation, so the caller can
                // match the cancel to its request.
                dismiss();
                sendDialogAction(btnId, getArguments());
            } break;

            // Only this button persists the remember switch; cancel leaves the stored value as it
            // was.
            case R.id.btn_confirm:{
                //set state
                SharedPreferences settings = LibApp.getPreferences();
                // apply writes asynchronously; the same key is read back in onViewCreated to set
                // the switch's initial state.
                settings.edit().putBoolean(LibHelper.getPaymeKey(), rememberSwitch.isChecked()).apply();

                dismiss();
                sendDialogAction(btnId, getArguments());
            }
            break;

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation there is no saved state, so the mode comes from the arguments bundle.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }

        // When both bundles are null, showMode stays null, which TextUtils.isEmpty later treats
        // the same as empty.
        if (savedInstanceState != null) {
            showMode = savedInstanceState.getString (
                    "com.mellelor.pos.dlg.DlgTerminalsSettings.KEY_SHOW_TERMINAL_SETTINGS", ""
            );
        }

    }

    /**
     * Inflated with attachToRoot false because the dialog machinery adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_fragment_terminals_settings2, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        //ensure full screen for phones
        if (!LibHelper.isTablet()) {
            // On phones the window is stretched to fill the screen in both directions; tablets
            // keep the default dialog size.
            Dialog dialog = getDialog();
            if (dialog != null) {
                int width = ViewGroup.LayoutParams.MATCH_PARENT;
                int height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setLayout(width, height);
            }
        }

        // pager was created in onViewCreated, which the fragment lifecycle runs before onStart.
        pager.onShown();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Every request in this file uses this tag, so pending list loads, saves and tag-removal
        // updates are all cancelled together.
        VolleyApiClient.cancelRequests("DlgTerminalsSettings");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The pager's constructor immediately starts downloading the account list through
        // TerminalListController.
        pager = new TerminalsPagerController(this.getActivity(), view);
        // The pager calls these after page changes; here they deliberately do nothing.
        pager.setPageListener(new TerminalsPagerController.PageListener() {
            @Override
            public void onPageSelected(int page) {
                //nothing to do here
            }

            @Override
            public void onPageReturned(int page) {
                //nothing to do here
            }
        });

        switcher = view.findViewById(R.id.dlg_terminals_settings_switcher);

        // Only the "pay-me" mode changes the start view, skipping the intro and opening straight
        // on the wizard view; any other value leaves the first view.
        if (!TextUtils.isEmpty(showMode)) {
            switch (showMode) {

                case "pay-me": {
                    switcher.showNext();
                }
                break;

            }
        }

        //set text for title
        ((TextView) view.findViewById(R.id.title)).setText (
                R.string.text_payme_title
        );

        //set cancel and confirm listeners
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.dlg_terminals_settings_btn_cancel).setOnClickListener(this);

        rememberSwitch = (SwitchCompat) view.findViewById(R.id.remember_switch);

        //get remember switch
        SharedPreferences settings = LibApp.getPreferences();
        // Defaults to off when the preference has never been stored.
        rememberSwitch.setChecked(settings.getBoolean(LibHelper.getPaymeKey(), false));

        experimentalSwitch = (SwitchCompat) view.findViewById(R.id.experimental_switch);


        //views for primary + secondary buttons
        primaryButton = view.findViewById(R.id.dlg_terminals_settings_btn_primary);
        primaryButton.setOnClickListener(this);

        secondaryButton = view.findViewById(R.id.dlg_terminals_settings_btn_experimental);
        secondaryButton.setOnClickListener(this);
        //change visibility of secondary button
        secondaryButton.setVisibility(View.GONE);
    }


    /**
     * Drives a three-page ViewFlipper with back/next buttons and one indicator per page. Page 0 is
     * the account list, page 1 a spinner plus a shortcut to Bluetooth settings, page 2 name and
     * number inputs. Page changes always go through goForward, goBack or showPage, followed by
     * refreshButtons and refreshIndicators so the navigation state matches the displayed child.
     */
    private static class TerminalsPagerController implements
            View.OnClickListener,
            AdapterView.OnItemSelectedListener
    {
        /**
         * Used for strings, toasts, animations and starting the settings activity.
         */
        private Activity activity;

        /**
         * panel is toggled by setPanelVisibility; hiddenPanel is forced to GONE in the
         * constructor.
         */
        private View panel, hiddenPanel;

        private Button backButton, nextButton;
        private ViewFlipper flipper;
        private ImageView[] indicators;

        private TerminalListController terminalController;
        private Spinner spinner;
        private TextInputEditText nameInput, numberInput;
        private TextInputLayout nameLayout, numberLayout;
        /**
         * May be null; every call site checks before notifying.
         */
        private PageListener listener;
        /**
         * Null until the spinner first reports a selection; page 1 refuses to advance while it is
         * empty.
         */
        private String selectedItem;
        /**
         * Clears both errors first, then flags only the first empty trimmed field and moves focus
         * to it. Name is checked before number, so with both empty only the name error shows.
         * clearFocus before requestFocus makes the focus change happen even if the field already
         * had focus.
         */
        private void validateFields() {
            nameLayout.setError(null);
            numberLayout.setError(null);

            String vName = nameInput.getText().toString().trim();
            String vNumber = numberInput.getText().toString().trim();

            if (TextUtils.isEmpty(vName)) {
                nameLayout.setError(activity.getString(R.string.err_cannot_be_empty));

                nameInput.clearFocus();
                nameInput.requestFocus();

                return;
            }

            if (TextUtils.isEmpty(vNumber)) {
                numberLayout.setError(activity.getString(R.string.err_cannot_be_empty));

                numberInput.clearFocus();
                numberInput.requestFocus();

                return;
            }
        }

        /**
         * Page 0 hides Next and starts an asynchronous save; the actual page change happens later
         * in the SelectionListener, which also shows Next again. Page 1 needs a spinner choice.
         * Page 2 only validates the inputs and does not navigate.
         */
        private void onAdvance() {
            switch (getCurrentPage()) {
                case 0: {
                    nextButton.setVisibility(View.INVISIBLE);
                    terminalController.saveTerminal();
                } break;

                case 1: {
                    if(TextUtils.isEmpty(selectedItem)){
                        try {
                            // Toast failures are printed and ignored so the click handler keeps
                            // running.
                            LibHelper.showToast(activity,R.string.err_select_item, Toast.LENGTH_SHORT);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        // The page is changed first so the listener receives the new index.
                        goForward();
                        if (listener != null) {
                            listener.onPageSelected(getCurrentPage());
                        }
                    }
                }
                break;

                case 2: {
                    validateFields();
                } break;
            }
        }

        /**
         * Resets Back to visible and Next to its normal label before applying the first/last
         * rules, so nothing stale carries over from the previous page. With three pages: page 0
         * hides Back, page 1 shows both normally, page 2 shows Back and the done label.
         */
        private void refreshButtons() {
            //button back
            backButton.setVisibility(View.VISIBLE);

            //button next
            nextButton.setText(R.string.btn_next);

            if (isFirstPage()) {
                backButton.setVisibility(View.INVISIBLE);
            }

            if (isLastPage()) {
                nextButton.setText(R.string.btn_done);
            }
        }

        /**
         * Turns every indicator off, then lights the one for the displayed child, so exactly one
         * is lit.
         */
        private void refreshIndicators() {
            //set all off
            for (ImageView indicator : indicators) {
                indicator.setImageResource(R.drawable.indicator_off);
            }

            //set current indicator on
            int page = getCurrentPage();
            // The displayed child index is used directly, so it must be below the indicators array
            // length.
            indicators[page].setImageResource(R.drawable.indicator_on);
        }

        private void updateAfterStep() {
            int page = getCurrentPage();
            // Only arriving on page 1 triggers the extra onShown call.
            if (page == 1) {
                onShown();
            }
        }

        /**
         * Order matters: views are looked up first, then the list controller is created (which
         * starts loading), then page 0 is shown and buttons and indicators are initialised for it.
         */
        public TerminalsPagerController(Activity activity, View root) {
            //save activity
            this.activity = activity;

            //panel layout
            panel = root.findViewById(R.id.panel);

            //buttons are inside the parent layout
            backButton = (Button) root.findViewById(R.id.button_back);
            backButton.setOnClickListener(this);

            nextButton = (Button) root.findViewById(R.id.button_next);
            nextButton.setOnClickListener(this);

            //flipper + indicators
            flipper = (ViewFlipper) root.findViewById(R.id.content_flipper);

            // The array is sized by the flipper's child count, but only indexes 0 to 2 are
            // assigned; refreshIndicators touches every slot, so it relies on the flipper having
            // exactly three children.
            indicators = new ImageView[flipper.getChildCount()];
            indicators[0] = (ImageView) root.findViewById(R.id.indicator1);
            indicators[1] = (ImageView) root.findViewById(R.id.indicator2);
            indicators[2] = (ImageView) root.findViewById(R.id.indicator3);

            //1st page of flipper to controller local terminal
            terminalController = new TerminalListController(activity, root);
            // onResult shows Next again on both outcomes so a failed save can be retried; only ok
            // moves to the next page and refreshes the navigation.
            terminalController.setSelectionListener(new TerminalListController.SelectionListener() {
                @Override
                public void onResult(boolean ok) {
                    nextButton.setVisibility(View.VISIBLE);

                    if (ok) {
                        //go to next page
                        //this must be first for below
                        //functions to properly update
                        goForward();

                        //call a listener
                        if (listener != null) {
                            listener.onPageSelected(getCurrentPage());
                        }

                        //re-init nav buttons state
                        refreshButtons();

                        //update indicators
                        refreshIndicators();
                    }
                }
            });

            //2nd page of flipper with a spinner
            spinner = (Spinner) root.findViewById(R.id.banks_spinner);
            // Selections are recorded through onItemSelected and checked when leaving page 1.
            spinner.setOnItemSelectedListener(this);

            View go2SettingsButton = root.findViewById(R.id.dlg_terminals_settings_btn_setup2);
            // The settings shortcut is handled in onClick under its own id.
            go2SettingsButton.setOnClickListener(this);

            //3rd page of flipper to get user input data
            nameLayout = (TextInputLayout) root.findViewById(R.id.input_name_layout);
            nameInput = (TextInputEditText) root.findViewById(R.id.input_name);

            numberLayout = (TextInputLayout) root.findViewById(R.id.input_number_layout);
            numberInput = (TextInputEditText) root.findViewById(R.id.input_number);

            //always hide hidden panel
            hiddenPanel = root.findViewById(R.id.hidden_panel);
            hiddenPanel.setVisibility(View.GONE);

            //make sure we are at the 1st page
            showPage(0);

            //initial state of buttons
            refreshButtons();

            //initial state of indicators
            refreshIndicators();

            //initial state
            onShown();
        }

        /**
         * Zero-based index of the child the flipper is showing.
         */
        public int getCurrentPage() {
            return flipper.getDisplayedChild();
        }

        public boolean isFirstPage() {
            int page = getCurrentPage();
            return (page == 0);
        }

        public boolean isLastPage() {
            int page = getCurrentPage();
            // With three children the last page is index 2.
            return (page == (flipper.getChildCount() - 1));
        }

        public void setPageListener(PageListener listener) {
            this.listener = listener;
        }

        /**
         * Only VISIBLE resets the wizard to page 0; any other value just hides the panel and keeps
         * the current page.
         */
        public void setPanelVisibility(int visibility) {
            //update visibility of panel
            panel.setVisibility(visibility);

            if (visibility == View.VISIBLE) {
                //make sure we are at the 1st page
                showPage(0);

                //update the state of buttons + indicators
                refreshButtons();
                refreshIndicators();

                //update the UI state of current screen
                onShown();

                //update after step change
                updateAfterStep();
            }
        }

        /**
         * ViewFlipper.showNext wraps from the last child back to the first; the animations are set
         * on every call because goBack installs the opposite ones.
         */
        public void goForward() {
            flipper.setInAnimation(activity, R.anim.slide_in_from_right);
            flipper.setOutAnimation(activity, R.anim.slide_out_to_left);
            flipper.showNext();
        }

        /**
         * showPrevious wraps from the first child to the last; Back is hidden on page 0 by
         * refreshButtons.
         */
        public void goBack() {
            flipper.setInAnimation(activity, R.anim.slide_in_from_left);
            flipper.setOutAnimation(activity, R.anim.slide_out_to_right);
            flipper.showPrevious();
        }
        public void showPage(int i) {
            //display page
            int page = i % flipper.getChildCount();
            flipper.setDisplayedChild(page);
        }

        @Override
        public void onClick(View view) {
            // A null view gives id 0, which matches no case.
            int btnId = view != null ? view.getId() : 0;

            switch (btnId) {
                // Refreshing runs even when onAdvance did not change the page (page 0 waiting on
                // the server, page 2 validating), which simply reapplies the current state.
                case R.id.button_next: {
                    //go to next page
                    onAdvance();

                    //update the state of buttons
                    refreshButtons();

                    //update indicators
                    refreshIndicators();

                    //update after step change
                    updateAfterStep();
                } break;

                case R.id.button_back:{
                    // The listener is told after the refresh, with the page that is now displayed.
                    goBack();
                    //re-init nav buttons state
                    refreshButtons();

                    //update indicators
                    refreshIndicators();

                    //update after step change
                    updateAfterStep();

                    if (listener != null) {
                        listener.onPageReturned(getCurrentPage());
                    }
                }
                break;

                case R.id.dlg_terminals_settings_btn_setup2: {
                    //have we given proper permission to call settings intent?
                    if (!DeviceInfo.requestPermissions (
                            activity,
                            new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                            104
                            )
                    ) {
                        return;
                    }

                    try {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);

                        Bundle nullBundle = new Bundle();
                        // Started with an empty options bundle; when no activity handles the
                        // settings action, ActivityNotFoundException is caught and a toast is
                        // shown instead.
                        ContextCompat.startActivity(activity, intent, nullBundle);
                    }
                    catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        //show toast to user
                        try {
                            LibHelper.showToast(activity, R.string.err_cannot_open_bluetooth_settings, Toast.LENGTH_SHORT);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } break;
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //save selected item
            selectedItem = String.valueOf(parent.getItemAtPosition(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //nothing to do here
        }

        public void onShown() {
        }

        /**
         * Both methods receive the page index after the change.
         */
        public interface PageListener {
            public abstract void onPageSelected(int i);
            public abstract void onPageReturned(int i);
        }

        /**
         * Loads all accounts from the server, renders the bank-type ones as checkable rows, and
         * tracks either one selected account or a "new terminal" mode with a name input.
         * saveTerminal moves the "pay-me" tag to the chosen or newly created account, updates the
         * cache and server, and reports through SelectionListener.
         */
        public static class TerminalListController implements View.OnClickListener {
            private Activity activity;

            /**
             * Shown while a save request is running and hidden again in every callback path.
             */
            private View loadingOverlay;

            private ProgressBar progressBar;
            private Button retryButton;
            private ViewGroup listContainer;
            /**
             * Holds the currently rendered rows so selectTerminal can update check marks without
             * rebuilding the list.
             */
            private ArrayList<View> rowViews;
            /**
             * Holds every parsed account, including non-bank ones that renderTerminals skips;
             * cache writes save this whole list.
             */
            private ArrayList<Account> terminals;

            private RadioButton newTerminalRadio;
            private EditText nameInput;
            private TextView existingPanel;

            /**
             * Null means the new-terminal mode or no choice yet; loadTerminals sets it to an
             * account that already carries the tag.
             */
            private Account selectedTerminal;

            private SelectionListener selectionListener;

            public TerminalListController(Activity activity, View root) {
                //save activity
                this.activity = activity;

                loadingOverlay = root.findViewById(R.id.widget_loading_overlay_shared);
                loadingOverlay.setVisibility(View.GONE);

                //activity indicator
                progressBar = (ProgressBar) root.findViewById(R.id.progress);

                //init retry button
                retryButton = (Button) root.findViewById(R.id.button_retry);
                retryButton.setOnClickListener(this);

                //init list view data
                listContainer = (ViewGroup) root.findViewById(R.id.list);
                // Clears any rows present in the layout before the first load.
                listContainer.removeAllViews();

                rowViews = new ArrayList<>();

                terminals = new ArrayList<>();

                //init radio button for adding a new terminal
                newTerminalRadio = (RadioButton) root.findViewById(R.id.radio);

                //init input field for new terminal
                nameInput = (EditText) root.findViewById(R.id.input);

                //get panel for existing terminals
                existingPanel = (TextView) root.findViewById(R.id.panel_existing);

                //init a clickable panel to set selection for adding a new terminal
                View newTerminalPanel = root.findViewById(R.id.panel_new);
                newTerminalPanel.setOnClickListener(this);

                //load list
                loadTerminals();
            }

            /**
             * Branches on selectedTerminal: null creates a new bank account named from the input,
             * otherwise the selected account is tagged and updated. In both branches every other
             * account losing the tag is collected in updateTerminals for follow-up server updates.
             */
            public void saveTerminal() {
                final ArrayList<Account> updateTerminals = new ArrayList<>();

                //selection must be with the terminal for adding a new one
                if (selectedTerminal == null) {
                    // Whitespace-only input trims to empty and is rejected below.
                    String newName = nameInput.getText().toString().trim();

                    //clear tag for all loaded terminals
                    for (Account term : terminals) {
                        // Tags are removed in memory before the name is checked; the empty-name
                        // branch puts them back before its cache write.
                        if (term.hasTag("pay-me")) {
                            term.removeTag("pay-me");

                            updateTerminals.add(term);
                        }
                    }

                    //user must give a valid name for new terminal
                    if (TextUtils.isEmpty(newName)) {
                        // The tags removed above are restored before the cache write, so the cache
                        // keeps the previous tagging.
                        for (Account term : updateTerminals) term.addTag("pay-me");

                        //update list of the terminals in cache
                        CacheManager.saveAccounts(terminals);

                        //remove loading view
                        loadingOverlay.setVisibility(View.GONE);

                        //callback for caller
                        if (selectionListener != null) {
                            // A false result makes the pager show Next again without changing the
                            // page.
                            selectionListener.onResult(false);
                        }

                        try {
                            LibHelper.showToast(activity, R.string.err_please_define_name_on_go_settings, Toast.LENGTH_SHORT);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        //prepare an object for creating a new terminal on the server
                        JSONObject paymentInfo = new JSONObject();

                        try {
                            // The new account is sent as included, used as terminal, with a single
                            // payment provider that also uses the entered name.
                            paymentInfo.put("name", newName);

                            paymentInfo.put("include", true);
                            paymentInfo.put("use_terminal", true);

                            JSONArray enabledBanks = new JSONArray();

                            JSONObject b = new JSONObject();
                            b.put("name", newName);

                            enabledBanks.put(b);

                            paymentInfo.put("payment_providers", enabledBanks);

                            //include payment type info
                            JSONObject m_info = new PaymentTypeInfo(PaymentType.BANK_ACCOUNT).toJson();
                            // The type is always the bank-account payment type, matching the
                            // filter in renderTerminals.
                            paymentInfo.put("type", m_info);
                        }
                        catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        //display loader
                        loadingOverlay.setVisibility(View.VISIBLE);

                        //create a new terminal on the server
                        VolleyApiClient.createAccount("DlgTerminalsSettings", paymentInfo, new VolleyApiClient.ApiCallback() {
                            // The overlay is hidden before the status check so it clears on both
                            // success and failure.
                            @Override
                            public void onResponse(JSONObject response) {
                                //remove loading view
                                //we need to do this regardless of the result
                                loadingOverlay.setVisibility(View.GONE);

                                //validation of the response result
                                if ((response == null) || !response.optBoolean("status", false)) {
                                    // The cache was not written in this branch, so restoring the
                                    // tags in memory is enough to undo the removal.
                                    ErrorReporter.report(response);
                                    for (Account term : updateTerminals) term.addTag("pay-me");
                                    //callback for caller
                                    if (selectionListener != null) {
                                        selectionListener.onResult(false);
                                    }
                                    return;
                                }

                                //add item to list
                                //and mark it as a selected item
                                Account newTerm = Account.fromJson(response.optJSONObject("data"));
                                // When the response data does not parse, a blank bank account
                                // stands in so the local list still gains an entry.
                                if (newTerm == null) {
                                    newTerm = new Account (
                                            new PaymentTypeInfo(PaymentType.BANK_ACCOUNT)
                                    );
                                }

                                // Name, tag and flags are set locally whatever the server
                                // returned.
                                newTerm.setName(newName);
                                newTerm.addTag("pay-me");
                                newTerm.setIncluded(true);
                                newTerm.setUseTerminal(true);

                                // The new account is added, rendered and cached before the tag
                                // removals go out, so other accounts lose the tag on the server
                                // only once creation has succeeded.
                                terminals.add(newTerm);

                                //re-render list
                                renderTerminals(terminals);

                                //save changes in cache
                                CacheManager.saveAccounts(terminals);

                                sendTagRemovals(updateTerminals);

                                //revert loading panel view to view mode
                                newTerminalRadio.setChecked(false);

                                //revert those for name input
                                existingPanel.setVisibility(View.VISIBLE);
                                nameInput.setVisibility(View.GONE);
                                // Returns the input area to list mode and empties it for the next
                                // use.
                                nameInput.setText("");

                                //user has already a new selected item
                                selectTerminal(newTerm);

                                //callback for change
                                if (selectionListener != null) {
                                    selectionListener.onResult(true);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger2.logError(error);
                                // The failed request restores the tags that were removed in
                                // memory.
                                for (Account term : updateTerminals) term.addTag("pay-me");
                                ErrorReporter.report(error);

                                //remove loading view
                                loadingOverlay.setVisibility(View.GONE);

                                //callback for caller
                                if (selectionListener != null) {
                                    selectionListener.onResult(false);
                                }
                            }
                        });
                    }
                }
                //selection must be with the terminal for updating an existing one
                else {
                    //mark selected
                    selectedTerminal.addTag("pay-me");

                    //clear tag for all other terminals
                    for (Account term : terminals) {
                        // The selected account keeps its tag; accounts without the tag need no
                        // update and are skipped.
                        if (term.equals(selectedTerminal)) {
                            continue;
                        }

                        if (!term.hasTag("pay-me")) {
                            continue;
                        }

                        term.removeTag("pay-me");

                        updateTerminals.add(term);
                    }

                    //update list of the terminals in cache
                    CacheManager.saveAccounts(terminals);

                    //prepare an object for updating the terminal on the server
                    JSONObject paymentInfo = new JSONObject();

                    try {
                        // The body carries the account's name, both flags and its payment
                        // providers.
                        paymentInfo.put("name", selectedTerminal.getName());
                        paymentInfo.put("include", true);
                        paymentInfo.put("use_terminal", true);

                        JSONArray enabledBanks = new JSONArray();

                        HashSet<String> uniqueBanks = new HashSet<>();
                        // Duplicates are dropped through a HashSet, so providers [A, A, B] become
                        // two entries, in no guaranteed order.
                        for (String bank : selectedTerminal.getPaymentProviders()) {
                            uniqueBanks.add(bank);
                        }

                        for (String bank : uniqueBanks) {
                            JSONObject b = new JSONObject();

                            try {
                                b.put("name", bank);

                                enabledBanks.put(b);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        paymentInfo.put("payment_providers", enabledBanks);
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    //display loader
                    loadingOverlay.setVisibility(View.VISIBLE);

                    //update the terminal on the server
                    VolleyApiClient.updateAccount("DlgTerminalsSettings", selectedTerminal.getId(), paymentInfo, new VolleyApiClient.ApiCallback() {
                        @Override
                        public void onResponse(JSONObject response) {
                            //remove loading view
                            loadingOverlay.setVisibility(View.GONE);

                            //validation of the response result
                            if ((response == null) || !response.optBoolean("status", false)) {
                                // Unlike the create path, tags and cache stay as already changed
                                // here; the caller only gets a false result.
                                ErrorReporter.report(response);
                                //callback for caller
                                if (selectionListener != null) {
                                    selectionListener.onResult(false);
                                }
                                return;
                            }

                            //callback for change
                            if (selectionListener != null) {
                                selectionListener.onResult(true);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger2.logError(error);
                            ErrorReporter.report(error);

                            //remove loading view
                            loadingOverlay.setVisibility(View.GONE);

                            //callback for caller
                            if (selectionListener != null) {
                                selectionListener.onResult(false);
                            }
                        }
                    });
                }

                //send async requests for the terminals whose tag was removed
                if (selectedTerminal != null) {
                    sendTagRemovals(updateTerminals);
                }
            }

            /**
             * Runs on a new background thread and submits one update per account, carrying its
             * name and de-duplicated providers only, with no flags. Responses and errors are
             * ignored.
             */
            private void sendTagRemovals(final ArrayList<Account> updateTerminals) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (Account item : updateTerminals) {
                            JSONObject paymentInfo = new JSONObject();

                            try {
                                paymentInfo.put("name", item.getName());

                                JSONArray paymentProviders = new JSONArray();

                                HashSet<String> uniqueBanks = new HashSet<>();
                                for (String bank : item.getPaymentProviders()) {
                                    uniqueBanks.add(bank);
                                }

                                for (String bank : uniqueBanks) {
                                    JSONObject b = new JSONObject();

                                    try {
                                        b.put("name", bank);

                                        paymentProviders.put(b);
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                paymentInfo.put("payment_providers", paymentProviders);
                            }
                            catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            VolleyApiClient.updateAccount("DlgTerminalsSettings", item.getId(), paymentInfo, new VolleyApiClient.ApiCallback() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    //no need validate
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    //no need to do anything here
                                }
                            });

                            try {
                                // Pauses 50 ms between submissions, so four accounts take at least
                                // about 150 ms to queue; an interrupt is printed and the loop
                                // continues.
                                TimeUnit.MILLISECONDS.sleep(50);
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
            /**
             * Rebuilds all rows from scratch, skipping null entries and any account whose type is
             * not bank account, and checks the row whose account equals selectedTerminal.
             */
            public void renderTerminals(ArrayList<Account> terminals) {
                //reset list
                listContainer.removeAllViews();

                //reset row views
                rowViews.clear();

                LayoutInflater inflater = LayoutInflater.from(activity);
                for (Account term : terminals) {
                    if (term == null) {
                        continue;
                    }

                    //only need 'bank' mode
                    if (term.getTypeInfo().getType() != PaymentType.BANK_ACCOUNT) {
                        continue;
                    }

                    View v = inflater.inflate(R.layout.terminals_list_item, listContainer, false);

                    v.setClickable(true);
                    // All rows share this id, so onClick recognises any row by id and reads its
                    // account from the tag.
                    v.setId(R.id.button_terminal);
                    v.setTag(R.id.TAG_KEY_TERMINAL, term);
                    v.setOnClickListener(this);

                    //set icon
                    ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.ic_location_city_black_24dp);
                    // Child views are made non-clickable so taps reach the row's own listener.
                    icon.setClickable(false); //pass click down in hierarchy
                    icon.setScaleType(ImageView.ScaleType.CENTER);

                    //set name
                    CheckedTextView name = (CheckedTextView) v.findViewById(R.id.name);
                    name.setClickable(false); //pass click down in hierarchy
                    name.setText(term.getName());

                    //is this item the currently selected item?
                    if (term.equals(this.selectedTerminal)) {
                        name.setChecked(true);
                    }
                    else {
                        name.setChecked(false);
                    }

                    listContainer.addView(v);
                    rowViews.add(v);
                }
            }

            /**
             * Shows progress, hides retry and empties the rendered list before requesting; the
             * response callback replaces the contents of terminals and renders again.
             */
            public void loadTerminals() {
                progressBar.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);

                //clean list
                listContainer.removeAllViews();

                //reset row views
                rowViews.clear();

                //send async request to download accounts
                VolleyApiClient.getAccounts("DlgTerminalsSettings", new VolleyApiClient.ApiCallback() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);

                        // Cleared before the status check, so a failed response renders an empty
                        // list with Retry visible.
                        terminals.clear();

                        if ((response == null) || !response.optBoolean("status", false)) {
                            retryButton.setVisibility(View.VISIBLE);
                            ErrorReporter.report(response);
                        }
                        else {
                            JSONArray list = response.optJSONArray("data");
                            if (list != null) {
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject json = list.optJSONObject(i);

                                    Account term = Account.fromJson(json);
                                    // Entries that fail to parse are skipped.
                                    if (term != null) {
                                        terminals.add(term);

                                        // Later tagged accounts override earlier ones; with tags
                                        // on items 2 and 5, item 5 ends up selected. When none is
                                        // tagged, the previous selection is kept.
                                        if (term.hasTag("pay-me")) {
                                            selectedTerminal = term;
                                        }
                                    }
                                }
                            }
                        }

                        //re-render list
                        renderTerminals(terminals);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger2.logError(error);
                        ErrorReporter.report(error);

                        // On a network error the terminals list is left as it was, while its rows
                        // were already cleared at the start of the load.
                        retryButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }

            /**
             * Selecting the already selected account toggles the selection off; passing null
             * clears every check mark.
             */
            public void selectTerminal(Account term) {
                //deselect if its selected
                if (selectedTerminal != null && selectedTerminal.equals(term)) {
                    term = null;
                    selectedTerminal = null;
                }

                //update selection for the currently selected terminal
                selectedTerminal = term;

                for (View view : rowViews) {
                    Object tag = view.getTag(R.id.TAG_KEY_TERMINAL);
                    // Every row gets an account tag in renderTerminals, so tag is non-null;
                    // comparing it with a null term is false, leaving all rows unchecked.
                    if (tag.equals(term)) {
                        CheckedTextView name = (CheckedTextView) view.findViewById(R.id.name);
                        name.setChecked(true);
                    }
                    else {
                        CheckedTextView name = (CheckedTextView) view.findViewById(R.id.name);
                        name.setChecked(false);
                    }
                }
            }

            public void setSelectionListener(SelectionListener listener) {
                selectionListener = listener;
            }

            @Override
            public void onClick(View view) {
                int btnId = view != null ? view.getId() : 0;

                switch (btnId) {
                    case R.id.button_retry: {
                        loadTerminals();
                    } break;

                    // Clears any list selection and switches to the name input, focusing it and
                    // selecting its text so typing replaces it.
                    case R.id.panel_new: {
                        //turn off actual selection
                        selectTerminal(null);

                        //turn on panel for adding a new terminal
                        newTerminalRadio.setChecked(true);
                        existingPanel.setVisibility(View.GONE);
                        nameInput.setVisibility(View.VISIBLE);

                        nameInput.clearFocus();
                        nameInput.requestFocus();

                        nameInput.selectAll();
                    } break;

                    // Returns to list mode and clears the input, then toggles the tapped row's
                    // account.
                    case R.id.button_terminal: {
                        //revert radio panel for new input
                        newTerminalRadio.setChecked(false);
                        existingPanel.setVisibility(View.VISIBLE);
                        nameInput.setVisibility(View.GONE);
                        nameInput.setText("");

                        //select terminal
                        Object tag = view.getTag(R.id.TAG_KEY_TERMINAL);
                        selectTerminal((Account) tag);
                    } break;
                }
            }

            /**
             * ok is true only after the server confirmed the create or update.
             */
            public interface SelectionListener {
                public abstract void onResult(boolean ok);
            }
        }
    }
}

/*
 * Shows the point-of-sale settings list and sends each row tap to a bottom sheet, a dialog, a
 * child activity or the one list fragment. buildSettingsItems reads cached catalog, terminal,
 * printer, scale, device-mode and language state into rows and drops the hidden ones. The
 * SettingsAdapter renders those rows and calls handleItemClick on a tap. Some dialog results open
 * a second dialog before the rows refresh: the scale dialog can lead to the USB device dialog, and
 * the printer dialog to the connection form. Child activities are started with request codes 1, 5
 * and 34, which onActivityResult matches. A change to the language preference recreates the whole
 * activity.
 */
package com.mellelor.pos.settings;

import app.model.Printer;

import M0.SettingsAction;
import M0.SettingsHeader;
import M0.SettingsOption;
import M0.SettingsSelectionListener;
import M0.SettingsSwitch;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Switch;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.BaseDialogActivity;

import app.dialog.BaseDialogSheet;
import app.dialog.CashlessTerminalDialog;
import app.dialog.LanguageDialog;
import app.dialog.ModeSelectDialog;
import app.dialog.ConnectionDialog;
import app.dialog.PrinterSelectDialog;
import app.dialog.ScaleDialog;
import app.dialog.UsbDeviceDialog;

import app.ui.main.SettingsListFragment;

import com.mellelor.pos.ActCategories;
import com.mellelor.pos.ActKktConnection;
import com.mellelor.pos.ActTerminals;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.ui.base.DialogHandler;
import app.ui.base.FragmentNavigator;

import w0.CacheManager;
import w0.Formatter;
import w0.ScaleSettings;

/**
 * Settings screen. Rows are rebuilt from current state by buildSettingsItems(), and taps are
 * dispatched by title resource. Dialogs and the single list fragment report back through
 * DialogHandler and FragmentNavigator. Every return from a sub screen rebuilds the rows, so the
 * summaries show the latest values.
 */
public class ActSettings extends BaseDialogActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        DialogHandler,
        FragmentNavigator {

    final String className = ActSettings.class.getName();
    private SettingsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Taken from LibApp in onCreate and may be null, in which case no change listener is
     * registered; onCatalogOptionSelected writes to it and needs it to be set.
     */
    private SharedPreferences preferences;
    /**
     * 0 means the settings list is showing; any other value is the id of the fragment in the
     * container. openFragment and the back handler keep this in step with the back stack.
     */
    private int currentFragmentId = 0;
    /**
     * Holds the list fragment. showFragmentContainer and showList swap it with recyclerView, so
     * only one of the two is visible at a time.
     */
    private FrameLayout container;

@Override
public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

    // recreate runs onCreate again, so every row, summary and title reloads in the newly chosen
    // language. Other keys are ignored because the rows are refreshed explicitly after each sub
    // screen.
    switch (String.valueOf(key)) { // the key is null when the preferences are cleared
        case "pref_app_language":
            recreate();
            break;
        default:
            break;
    }
}

    /**
     * Handed to the adapter, which calls it with the tapped row when a clickable row is tapped.
     */
    private SettingsSelectionListener createItemListener() {
        return this::handleItemClick;
    }

    private void handleItemClick(SettingsItem selectedItem) {
        // Rows are told apart only by their title string resource, so two rows sharing a title
        // take the same branch. Titles with no case here do nothing.
        switch (selectedItem.getTitleResId()) {
            case R.string.list_apperance_type:
                // The appearance row must be a SettingsAction, or this cast throws.
                showOptionSheet(R.id.layout_apperance_sheet, (SettingsAction) selectedItem);
                break;
            case R.string.catalog_categories:
                Intent intent = new Intent(this, ActCategories.class);
                // A copy of the cached categories goes in as a Serializable extra. Request code 1
                // is matched in onActivityResult so that the hidden-count summary refreshes on
                // return.
                ArrayList categories = new ArrayList(CacheManager.getCategories());
                intent.putExtra("arg_categories", categories);
                startActivityForResult(intent, 1);
                break;
            case R.string.language:
                openDialog(R.id.dialog_language, new Bundle());
                break;
            case R.string.show_as_list:
                // openFragment adds the fragment only once, so tapping this row again adds no
                // further back stack entry.
                openFragment(R.id.fragment_container, new Bundle());
                break;
            case R.string.cashless_payments:
                openDialog(R.id.dialog_cashless_terminal, new Bundle());
                break;
            case R.string.connection_method:
                // Request code 5 makes onActivityResult rebuild the rows, so the connection method
                // summary is read again.
                startActivityForResult(new Intent(this, ActKktConnection.class), 5);
                break;
            case R.string.test_mode:
                openDialog(R.id.dialog_mode, new Bundle());
                break;
            case R.string.weight_scales:
                openDialog(R.id.dialog_scale_device, new Bundle());
                break;
            case R.string.label_printers:
                openDialog(R.id.dlg_printer_select, new Bundle());
                break;
            case R.string.shortcuts:
                // The shortcut sheet writes its sound settings straight through LibHelper, and the
                // shortcuts row shows no value, so no refresh follows.
                showSwitchSheet();
                break;
        }
    }

    /**
     * Stores the chosen appearance as a string resource id under the row's preference key;
     * ComposeTextViewHolder later formats that text into the row title. Grid also sets
     * pref_catalog_list to true, and List sets it to false. A click from any other view stores
     * nothing, but the list is still rebound and the sheet is closed.
     */
    private void onCatalogOptionSelected(SettingsAction item, BottomSheetDialog dialog, View v) {

        switch (v != null ? v.getId() : 0) {
            case R.id.btnGrid:
                preferences.edit().putInt(item.getPreferenceKey(), R.string.appearance_grid)
                        .apply();
                preferences.edit().putBoolean("pref_catalog_list", true).apply();
                break;
            case R.id.btnList:
                // List writes back the row's own value, the one it was built with, rather than a
                // fixed resource id.
                preferences.edit().putInt(item.getPreferenceKey(), (int) item.getValue())
                        .apply();
                preferences.edit().putBoolean("pref_catalog_list", false).apply();
                break;
        }

        // Rebinding without rebuilding is enough, because the adapter reads the preference each
        // time it binds.
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * Runs once the sheet is shown, when its window exists. On tablets it sets the width from
     * BaseDialogSheet.dialogWidth and the height to full, and on phones the default layout is left
     * alone.
     */
    private static void onOptionSheetShown(BottomSheetDialog dialog, DialogInterface di) {

        if (LibHelper.isTablet()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(BaseDialogSheet.dialogWidth(dialog), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Serves both the row buttons and the switches themselves. A row button flips its switch by
     * hand and then saves the new state. A switch has already flipped itself when its click
     * arrives, so its case only saves the state.
     */
    private static void onSwitchClicked(Switch productGone,
                                        Switch productNotFound,
                                        Switch repeatScan,
                                        View v) {

        // A null view maps to 0, which matches no case, so nothing is saved.
        switch (v != null ? v.getId() : 0) {
            case R.id.btnScan:
                repeatScan.setChecked(!repeatScan.isChecked());
                LibHelper.setPlaySoundScan(repeatScan.isChecked());
                break;
            case R.id.btnMissing:
                productGone.setChecked(!productGone.isChecked());
                LibHelper.setPlayProductGone(productGone.isChecked());
                break;
            case R.id.btnNotExist:
                productNotFound.setChecked(!productNotFound.isChecked());
                LibHelper.setPlayProductNotFound(productNotFound.isChecked());
                break;
            case R.id.cbxMissing:
                LibHelper.setPlayProductGone(productGone.isChecked());
                break;
            case R.id.cbxNotExist:
                LibHelper.setPlayProductNotFound(productNotFound.isChecked());
                break;
            case R.id.cbxScan:
                LibHelper.setPlaySoundScan(repeatScan.isChecked());
                break;
        }
    }

    /**
     * Applies the same tablet sizing as onOptionSheetShown, here for the shortcut sheet.
     */
    private static void onSwitchSheetShown(BottomSheetDialog dialog, DialogInterface di) {

        if (LibHelper.isTablet()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(BaseDialogSheet.dialogWidth(dialog), ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void showFragmentContainer() {
        recyclerView.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored, so the rows refresh even when the child activity was
        // cancelled. Codes 1 and 5 come from handleItemClick, and 34 comes from the cashless
        // branch of onDialogResult.
        switch (requestCode) {
            case 1:  // Categories
            case 5:  // connection method
            case 34: // cashless terminals
                refreshItems();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is built before the preferences field is read, which is fine because
        // buildSettingsItems does not use that field.
        adapter = new SettingsAdapter(buildSettingsItems(), createItemListener());
        recyclerView.setAdapter(adapter);

        container = findViewById(R.id.container);

        // Registering lets a language change recreate the screen. onDestroy unregisters it under
        // the same null check.
        preferences = LibApp.getPreferences();
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.title_settings);

        // The fragment manager restores the fragment and its back stack by itself. Only the view
        // visibility and the title live outside it, so they are restored here from the saved id.
        if (savedInstanceState != null) {
            currentFragmentId = savedInstanceState.getInt("arg_current_fragment_id", 0);
            if (currentFragmentId != 0) {
                showFragmentContainer();
                setTitle(R.string.show_as_list);
            }
        }

        // With the single list fragment on the stack, back pops it, shows the list again and
        // restores the title. With any other count, back closes the activity. This relies on
        // openFragment adding at most one entry.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    if (fragmentManager.getBackStackEntryCount() == 1) {
                        fragmentManager.popBackStackImmediate();
                        showList();
                        setTitle(R.string.title_settings);
                        currentFragmentId = 0;
                    }
                    else {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate, so a destroyed activity no longer receives
        // recreate calls.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back to decide whether the fragment container or the list is shown
        // after a restart.
        outState.putInt("arg_current_fragment_id", currentFragmentId);
    }

    @Override
    public void openFragment(int id, Bundle args) {
        // Callers may pass null; the id is then written into a fresh bundle.
        if (args == null) {
            args = new Bundle();
        }
        // The fragment can read which id it was opened with.
        args.putInt("arg_fragment_id", id);

        Fragment fragment = null;

        switch (id) {
            case R.id.fragment_container:
                fragment = new SettingsListFragment();
                break;
            default:
                // Only the list fragment is known here. Any other id throws before any title or
                // visibility change.
                throw new IllegalArgumentException("Unknown fragment ID: " + id);
        }

        fragment.setArguments(args);
        setTitle(R.string.show_as_list);

        // Views are swapped only when the list is showing; when a fragment is already up, the
        // container stays as it is.
        if (currentFragmentId == 0) {
            showFragmentContainer();
        }

        // The transaction is skipped when this id is already shown, which keeps at most one back
        // stack entry, as the back callback requires. If there is no fragment manager, the id
        // stays unchanged and a later call tries again.
        if (currentFragmentId != id) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.beginTransaction()
                        .add(R.id.container, fragment)
                        .addToBackStack(SettingsListFragment.class.getName())
                        .commit();
                currentFragmentId = id;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Sends the toolbar Up arrow through the same back callback, so Up also pops the
            // fragment before it closes the screen.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openDialog(int id, Bundle args) {
        DialogFragment dialog = null;
        String dialogTag = null;

        if (args == null) {
            args = new Bundle();
        }
        // Each dialog reads its own id from the arguments, and onDialogResult receives it back as
        // fragmentId.
        args.putInt("arg_dialog_id", id);

        // An unknown id leaves dialog null, and nothing is shown. dialog_usb_device and
        // dlg_connection are not opened from handleItemClick; they open only from onDialogResult.
        switch (id) {
            case R.id.dialog_cashless_terminal:
                dialog = CashlessTerminalDialog.newInstance(args);
                dialogTag = String.valueOf(id);
                break;
            case R.id.dialog_language:
                dialog = LanguageDialog.newInstance(args);
                dialogTag = String.valueOf(id);
                break;
            case R.id.dialog_scale_device:
                dialog = ScaleDialog.newInstance(args);
                dialogTag = String.valueOf(id);
                break;
            case R.id.dialog_mode:
                dialog = new ModeSelectDialog();
                dialog.setArguments(args);
                dialogTag = String.valueOf(id);
                break;
            case R.id.dialog_usb_device:
                dialog = UsbDeviceDialog.newInstance(args);
                dialogTag = String.valueOf(id);
                break;
            case R.id.dlg_printer_select:
                dialog = PrinterSelectDialog.newInstance(args);
                dialogTag = String.valueOf(id);
                break;
            case R.id.dlg_connection:
                dialog = ConnectionDialog.newInstance(args);
                dialogTag = String.valueOf(id);
                break;
            default:
                break;
        }

        if (dialog != null) {
            FragmentManager manager = getSupportFragmentManager();
            if (manager != null) {
                // The tag is the id as text. A dialog already showing under that tag, for example
                // after a double tap, is not opened a second time.
                Fragment fragment = manager.findFragmentByTag(dialogTag);
                if (fragment == null) {
                    try {
                        dialog.show(manager, dialogTag);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds all fifteen rows in display order from the current cached state, then keeps only the
     * visible ones, so the result can be shorter than fifteen. Each call returns a new list, which
     * onCreate and refreshItems hand to the adapter.
     */
    private ArrayList<SettingsItem> buildSettingsItems() {
        SettingsHeader sectionGeneral = new SettingsHeader(R.string.general_settings);

        // Define SettingsSwitch
        SettingsSwitch toggleEmptyQty = new SettingsSwitch(R.string.display_empty_qty, true, "pref_empty_qty");

        // Define SettingsAction
        SettingsAction listAppearance = new SettingsAction(R.string.list_apperance_type, "list_apperance_type", R.string.appearance_list);

        String categoriesName = formatTerminalCount();
        // The categories row shows the hidden-category count text from formatTerminalCount as its
        // value.
        SettingsAction recognitionModels = new SettingsAction(R.string.catalog_categories, R.string.catalog_categories_summary, categoriesName);

        // The shifts switch is visible only for an owner when LibApp allows shifts.
        boolean isVisibleShiftSwitch = LibHelper.isOwner() && LibApp.isShiftsAllowed();
        // Define SettingsSwitch
        SettingsSwitch shifts = new SettingsSwitch(R.string.display_hide_shifts, false, "pref_hide_shifts_list",isVisibleShiftSwitch);

        SettingsHeader sectionTickets = new SettingsHeader(R.string.tickets);

        String deviceName = getTerminalsSummary();
        // The cashless row is shown only when at least one terminal is configured.
        boolean visiblePrinter = Formatter.getTerminals().length > 0;
        SettingsAction cashlessPayments = new SettingsAction(R.string.cashless_payments, deviceName, visiblePrinter);

        String printerName = getPrinterName();
        SettingsAction labelPrinters = new SettingsAction(R.string.label_printers, printerName);
        String connectionMethod = getStationLabel();
        SettingsAction connectionMethod_1 = new SettingsAction(R.string.connection_method, connectionMethod);
        String stationName = getSelectedDeviceName();
        SettingsAction weightScales = new SettingsAction(R.string.weight_scales, stationName);

        boolean  displayTestModeSwitch = LibApp.isPresentationAvailable();
        // The test mode row has an empty value and is shown only when LibApp reports a
        // presentation as available.
        SettingsAction testMode = new SettingsAction(R.string.test_mode, "",displayTestModeSwitch);

        SettingsOption showAsList = new SettingsOption(R.string.show_as_list);

        SettingsHeader sectionUI = new SettingsHeader(R.string.user_interface);
        SettingsAction shortcuts = new SettingsAction(R.string.shortcuts);
        String languageName = getLanguageName();
        SettingsAction language = new SettingsAction(R.string.language, languageName);

        List<SettingsItem> items = Arrays.asList(
                sectionGeneral,
                toggleEmptyQty,
                listAppearance,
                recognitionModels,
                shifts,
                sectionTickets,
                cashlessPayments,
                labelPrinters,
                connectionMethod_1,
                weightScales,
                testMode,
                showAsList,
                sectionUI,
                shortcuts,
                language
        );

        // Rows whose visible flag is false, such as the shifts switch for a non-owner, are dropped
        // here and never reach the adapter.
        ArrayList<SettingsItem> itemList = new ArrayList<>(items);
        ArrayList<SettingsItem> result = new ArrayList<>();
        for (SettingsItem item : itemList) {
            if (item.isVisible()) {
                result.add(item);
            }
        }

        return result;
    }

    @Override
    public void onDialogCancel(int fragmentId, int result, Bundle data) {
    }

    @Override
    public void onDialogResult(int fragmentId, int result, Bundle data) {
        // fragmentId is the id each dialog received as arg_dialog_id in openDialog.
        switch (fragmentId) {
            case R.id.dialog_cashless_terminal:
                // A confirmed terminal serial opens ActTerminals with request code 34, and
                // onActivityResult refreshes the rows when it returns.
                if (result == R.id.dialogBtnPositive && data != null && data.containsKey("arg_cashless_terminal")) {
                    String terminalSerial = data.getString("arg_cashless_terminal");
                    Intent intent = new Intent(this, ActTerminals.class);
                    intent.putExtra("arg_cashless_terminal", terminalSerial);
                    startActivityForResult(intent, 34);
                }
                break;
            case R.id.dialog_scale_device:
                if (result == R.id.dialogBtnPositive) {
                    String deviceName = ScaleSettings.getScaleModel();
                    // These three scales need a USB device to be picked next. The same bundle is
                    // forwarded, and openDialog overwrites its arg_dialog_id. SUNMI_S2 refreshes
                    // directly, and any other name does nothing on OK. A result other than OK
                    // refreshes.
                    switch (deviceName) {
                        case "CAS":
                        case "VAGAR":
                        case "MASSA_K":
                            openDialog(R.id.dialog_usb_device, data);
                            break;
                        case "SUNMI_S2":
                            refreshItems();
                            break;
                    }
                }
                else {
                    refreshItems();
                }
                break;
            case R.id.dialog_language:
                // This dialog reports OK as button_positive rather than dialogBtnPositive, which
                // the other branches check. No refresh is done here.
                if (result == R.id.button_positive && data != null && data.containsKey("arg_app_language")) {
                    LibHelper.setAppLanguage(data.getString("arg_app_language"));
                    LibHelper.updateLanguage(getApplicationContext());
                }
                break;
            case R.id.dialog_usb_device:
                // Any result from the USB picker refreshes the rows, so the scale summary is read
                // again.
                refreshItems();
                break;
            case R.id.dlg_printer_select:
                // "Enter by hand" opens the LAN printer's connection form; a pick or close refreshes.
                if (result == R.id.btn_yes) {
                    openDialog(R.id.dlg_connection, new Bundle());
                    break;
                }
                refreshItems();
                break;
            case R.id.dlg_connection:
                refreshItems();
                break;
        }
    }

    private void refreshItems()
    {
        // A full rebuild is used because the number of rows can change when a visibility condition
        // changes, which notifyDataSetChanged covers.
        adapter.setItems(buildSettingsItems());
        adapter.notifyDataSetChanged();
    }

    /* formats the count of hidden categories with the matching plural form */
    private String formatTerminalCount() {
        // Picks one of three plural strings from the last two digits. For example, 1 and 21 give
        // category_one_hidden. 11 has a last digit of 1 but 11 mod 100 is 11, so it falls through
        // to categories_hidden_multie. 3 and 22 give categories_hidden, 13 gives
        // categories_hidden_multie, and 0 and 5 also give categories_hidden_multie.
        int num = CacheManager.getHiddenCategories().size();
        // Return the appropriate string based on the count
        if (num == 1) {
            return (num + " " + getText(R.string.category_one_hidden));
        }
        else if (num % 10 == 1 && num % 100 != 11) {
            return (num + " " + getText(R.string.category_one_hidden));
        }
        else if (num % 10 >= 2 && num % 10 <= 4 && (num % 100 < 12 || num % 100 > 14)) {
            return (num + " " + getText(R.string.categories_hidden));
        }
        else {
            return (num + " " + getText(R.string.categories_hidden_multie));
        }
    }

    /* this function returns the current device mode label as text
       this function is used for the title of R.string.connection_method */
    private String getStationLabel() {
        // equals is called on the name, so DeviceMode.getKkmName must not return null. Both the
        // production_version text and an empty name read as not selected.
        String label = DeviceMode.getKkmName();
        if (label.equals(getString(R.string.production_version))
                || label.isEmpty()) {
            return getString(R.string.not_selected);
        }
        else {
            return label;
        }
    }

    /* this function returns the currently selected language as text
       this function is used for the title of R.string.language */
    private String getLanguageName() {

        // The language code from LibHelper is turned into its display name in the default locale,
        // with the first letter capitalised. For example, "fr" shown under an English locale
        // becomes "French".
        String lang = LibHelper.getAppLanguage(getResources()
                .getConfiguration().locale.getLanguage());

        Locale locale = new Locale(lang);
        String selectedLanguage = locale.getDisplayLanguage();
        return selectedLanguage.substring(0, 1).toUpperCase() + selectedLanguage.substring(1);
    }

    /* this function returns the currently selected
       printer type as text. this function is used
       for the title of R.string.label_printers */
    private String getPrinterName() {
        Printer printer = CacheManager.getPrinter();

        int resId = R.string.not_selected;
        // The printer and its connection must not be null. Connection types without a case keep
        // the not_selected text.
        switch (printer.getConnection().getType())
        {
            case LAN:
                resId = R.string.connection_scale_lan;
                break;

            case BLUETOOTH:
                resId = R.string.connection_scale_bluetooth;
                break;

            case SUNMI:
                resId = R.string.connection_scale_sunmi;
                break;

            case PAX:
                resId = R.string.connection_scale_pax;
                break;

            default:
                break;
        }
        return getString(resId);
    }

    /* this function is used to show the actual name of
       the selected scale device. this function returns
       text with the scale name */
    private String getSelectedDeviceName() {
        // When a scale is enabled, the stored model name, such as CAS or SUNMI_S2, is shown
        // exactly as stored.
        return (!ScaleSettings.isScaleEnabled() ? getString(R.string.not_selected)
                                                     : ScaleSettings.getScaleModel());
    }

    /* this function returns the names of the enabled
       cashless terminals, each followed by "; " */
    private String getTerminalsSummary() {

        StringBuilder enabledTerminalNames = new StringBuilder();
        // Each entry is colon-separated text with at least four fields. Field 3 equal to "1" marks
        // it enabled, and field 0 is passed to getTerminalName. For example, "T1:a:b:1" adds the
        // name for "T1", while "T2:a:b:0" is skipped.
        for (String terminal : Formatter.getTerminals()) {
            Log.v("TERM","terminal array s >> " + terminal);
            if(terminal.split(":")[3].equalsIgnoreCase("1")) {
                enabledTerminalNames.append(Formatter.getTerminalName(terminal.split(":")[0]));
                enabledTerminalNames.append("; ");
            }
        }

        // The trailing separator is kept, so two enabled terminals named A and B give "A; B; ".
        if (enabledTerminalNames.length() > 0) {
            return enabledTerminalNames.toString();
        }
        else {
            return getString(R.string.not_selected);
        }
    }

    public void showOptionSheet(int sheetId, SettingsAction item) {
        BottomSheetDialog optionSheet = new BottomSheetDialog(ActSettings.this);

        // Both buttons share one listener that carries the row and the sheet, so
        // onCatalogOptionSelected can write under the row's key and dismiss the sheet.
        View.OnClickListener listener = (v) -> this.onCatalogOptionSelected(item, optionSheet, v);

        LayoutInflater inflater = getLayoutInflater();
        View rootView = null;

        // Only the appearance sheet id is handled. Any other id leaves rootView null, and nothing
        // is shown.
        switch (sheetId) {
            case R.id.layout_apperance_sheet:
                rootView = inflater.inflate(R.layout.layout_apperance_sheet, null, false);
                rootView.findViewById(R.id.btnGrid).setOnClickListener(listener);
                rootView.findViewById(R.id.btnList).setOnClickListener(listener);
                break;
        }

        if (rootView != null) {
            // setContentView has to come first, because rootView's parent, the sheet container
            // that BottomSheetBehavior.from needs, exists only after it runs.
            optionSheet.setContentView(rootView);
            BottomSheetBehavior.from((View) rootView.getParent()).setSkipCollapsed(true);
            // A peek height of the full screen height, with the collapsed state skipped, makes the
            // sheet open fully expanded.
            BottomSheetBehavior.from((View) rootView.getParent()).setPeekHeight(LibApp.getAppResources().getDisplayMetrics().heightPixels);

            optionSheet.setOnShowListener((dialog) -> onOptionSheetShown(optionSheet, dialog));
            Window window = optionSheet.getWindow();
            View curDialog = window.findViewById(R.id.design_bottom_sheet);
            // Clearing the container background lets the inflated layout's own background show.
            curDialog.setBackgroundResource(android.R.color.transparent);

            optionSheet.show();
        }
    }

    /**
     * Opens a sheet with three sound switches, each set from its current LibHelper value. Taps on
     * a row button or a switch are saved at once through onSwitchClicked.
     */
    public void showSwitchSheet() {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(ActSettings.this);

        View rootView = getLayoutInflater().inflate(R.layout.layout_shortcut_sheet, null, false);
        if (rootView != null) {
            Switch switch1 = rootView.findViewById(R.id.cbxNotExist);
            Switch switch2 = rootView.findViewById(R.id.cbxScan);
            Switch switch3 = rootView.findViewById(R.id.cbxMissing);

            switch1.setChecked(LibHelper.getPlayProductNotFound(true));
            switch2.setChecked(LibHelper.getPlaySoundScan(true));
            switch3.setChecked(LibHelper.getPlayProductGone(true));

            // Toggles the matching switch and stores its state in the preferences
            View.OnClickListener listener = (v) -> this.onSwitchClicked(switch3, switch1, switch2, v);

            // The argument order matches onSwitchClicked's parameters: cbxMissing is product gone,
            // cbxNotExist is product not found, and cbxScan is repeat scan.
            rootView.findViewById(R.id.btnScan).setOnClickListener(listener);
            rootView.findViewById(R.id.btnNotExist).setOnClickListener(listener);
            rootView.findViewById(R.id.btnMissing).setOnClickListener(listener);

            switch3.setOnClickListener(listener);
            switch1.setOnClickListener(listener);
            switch2.setOnClickListener(listener);
        }

        if (rootView != null) {
            bottomSheet.setContentView(rootView);
            // The sheet gets tablet sizing once it is shown, as the appearance sheet does.
            bottomSheet.setOnShowListener((dialog) -> onSwitchSheetShown(bottomSheet, dialog));

            Window window = bottomSheet.getWindow();
            View curDialog = window.findViewById(R.id.design_bottom_sheet);
            curDialog.setBackgroundResource(android.R.color.transparent);

            // Display the dialog
            bottomSheet.show();
        }
    }
}

/*
 * Runs a register settings screen that reads and changes a working mode, a printer enabled flag,
 * OFD settings and check corrections through AnalyticsClient.getLibApi(). onCreate binds the views
 * and loads the cached Printer, and onResume then fetches the available modes each time the screen
 * comes to the front. The OFD and check-correction screens are opened with request codes 7 and 8.
 * onActivityResult forwards what they return to saveOfdSettings or submitCheckCorrection. Every
 * remote call shows a spinner that cannot be cancelled, and each success and error callback
 * dismisses it on the UI thread.
 */
package com.mellelor.pos;

import w0.CacheManager;
import client.AnalyticsClient;
import client.ValueCodec;
import app.model.CheckCorrection;
import app.model.OfdConfig;
import app.model.Printer;
import app.resources.BaseDialogActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import w0.NumberUtils;

/**
 * Every click is routed through onClick, which picks the action by view id.
 */
public class ActKktSettingsMsPos extends BaseDialogActivity implements View.OnClickListener {

    /**
     * Never null after onCreate. The connect toggle changes it and CacheManager stores it.
     */
    private Printer printer;
    private TextView statusText;
    /**
     * Kept equal to printer.isEnabled() after onCreate and after every toggle.
     */
    private CheckedTextView connectCheck;

    /**
     * Returns RESULT_OK with an empty Intent, so the caller's onActivityResult gets non-null data.
     * finishOk returns the same code with no data.
     */
    private  void finishWithEmptyResult() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Used for toolbar navigation, which ends the screen as cancelled. The back and ok buttons
     * both report RESULT_OK.
     */
    private void finishCancelled(final @Nullable View button) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Fetches the mode bitmask, stores the available modes and makes sure the current mode is one
     * of them.
     */
    private void loadModeFromServer() {
        // The spinner cannot be cancelled, so it blocks the screen until a callback dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.fetching_progress_text));
        progressDialog.setCancelable(false);
        progressDialog.show();

        AnalyticsClient.getLibApi().requestModes(new AnalyticsClient.ModeCallback() {
            @Override
            public void onSuccess(final int modes) {
                // runOnUiThread moves the dialog and view work onto the UI thread, whatever thread
                // delivers the callback.
                runOnUiThread(() -> {
                    // If dismiss throws, the exception is printed and the rest of the block still
                    // runs.
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                    // every set bit of the mask is one available mode
                    List<Integer> availableModes = new ArrayList<>();
                    // Only the six low bits are checked, in ascending order. For example, modes =
                    // 5 (binary 101) gives [1, 4], and higher bits are ignored.
                    if ((modes & 1) == 1) availableModes.add(1);
                    if ((modes & 2) == 2) availableModes.add(2);
                    if ((modes & 4) == 4) availableModes.add(4);
                    if ((modes & 8) == 8) availableModes.add(8);
                    if ((modes & 16) == 16) availableModes.add(16);
                    if ((modes & 32) == 32) availableModes.add(32);

                    int currentMode = AnalyticsClient.getMode();
                    boolean modeExists = false;
                    for (int mode : availableModes) {
                        if (mode == currentMode) { modeExists = true; break; }
                    }
                    // A stored mode that is not available is replaced by the lowest available bit.
                    // With current mode 2 and modes 5, the mode becomes 1. With modes 0 the list
                    // is empty, so the mode becomes 0, which updateStatusText shows as
                    // msposmode_none.
                    if (!modeExists) {
                        AnalyticsClient.setMode(availableModes.isEmpty() ? 0 : availableModes.get(0));
                    }

                    // The encoded values go into a HashSet, so the stored set keeps no order.
                    Set<String> modeStrs = new HashSet<String>();
                    for (Integer m : availableModes) {
                        modeStrs.add(ValueCodec.encode(m));
                    }
                    Log.v("MSPOS", "snoSET is >> " + modeStrs);
                    AnalyticsClient.setModes(modeStrs);
                    updateStatusText();
                });
            }

            @Override
            public void onError(int originCode, String originMessage, int errorCode, String errorMessage) {
                // On failure only the spinner closes. The stored modes and the status text stay as
                // they were, and nothing is shown to the user.
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                });
            }
        });
    }

    /**
     * A success only closes the spinner. A failure shows originMessage in an alert.
     */
    private void saveOfdSettings(final OfdConfig ofd) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.fetching_progress_text));
        progressDialog.setCancelable(false);
        progressDialog.show();
        AnalyticsClient.getLibApi().saveOfdConfig(ofd, new AnalyticsClient.KktOperationListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                });
            }

            @Override
            public void onError(int originCode, String originMessage, int errorCode, String errorMessage) {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                    AlertDialog.Builder adb = new AlertDialog.Builder(ActKktSettingsMsPos.this);
                    adb.setTitle(R.string.lib_dialog_error_title);
                    adb.setMessage(originMessage);
                    adb.setNegativeButton(R.string.lib_dialog_error_button, null);
                    adb.show();
                });
            }
        });
    }

    /**
     * Sends the returned correction together with LibHelper.getName(). Errors are reported the
     * same way as in saveOfdSettings.
     */
    private void submitCheckCorrection(final CheckCorrection data) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.fetching_progress_text));
        progressDialog.setCancelable(false);
        progressDialog.show();
        AnalyticsClient.getLibApi().saveCheckCorrection(LibHelper.getName(), data, new AnalyticsClient.KktOperationListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                });
            }

            @Override
            public void onError(int originCode, String originMessage, int errorCode, String errorMessage) {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                    AlertDialog.Builder adb = new AlertDialog.Builder(ActKktSettingsMsPos.this);
                    adb.setTitle(R.string.lib_dialog_error_title);
                    adb.setMessage(originMessage);
                    adb.setNegativeButton(R.string.lib_dialog_error_button, null);
                    adb.show();
                });
            }
        });
    }

    /**
     * The label order does not follow the bit order: 32 shows msposmode02 and 2 shows msposmode06.
     * An unlisted value is shown as a plain number, so 64 shows "64".
     */
    private void updateStatusText() {
        int mode = AnalyticsClient.getMode();
        switch (mode) {
            case 1: statusText.setText(R.string.msposmode01); break;
            case 32: statusText.setText(R.string.msposmode02); break;
            case 4: statusText.setText(R.string.msposmode03); break;
            case 16: statusText.setText(R.string.msposmode04); break;
            case 8: statusText.setText(R.string.msposmode05); break;
            case 2: statusText.setText(R.string.msposmode06); break;
            case 0: statusText.setText(R.string.msposmode_none); break;
            default: statusText.setText(String.valueOf(mode)); break;
        }
    }

    /**
     * Unlike loadModeFromServer, this does not replace a current mode that is missing from the
     * list. Only the user's pick changes the mode.
     */
    private void showModeDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.fetching_progress_text));
        progressDialog.setCancelable(false);
        progressDialog.show();

        AnalyticsClient.getLibApi().requestModes(new AnalyticsClient.ModeCallback() {
            @Override
            public void onSuccess(final int modes) {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                    // Both lists are filled in the same bit order, so the dialog index `which`
                    // maps back to a mode. For example, modes = 12 gives [4, 8] and names
                    // [msposmode03, msposmode05], and tapping the second item sets mode 8.
                    List<Integer> availableModes = new ArrayList<>();
                    List<String> modeNames = new ArrayList<>();
                    if ((modes & 1) == 1) {
                        availableModes.add(1);
                        modeNames.add(getString(R.string.msposmode01));
                    }
                    if ((modes & 2) == 2) {
                        availableModes.add(2);
                        modeNames.add(getString(R.string.msposmode06));
                    }
                    if ((modes & 4) == 4) {
                        availableModes.add(4);
                        modeNames.add(getString(R.string.msposmode03));
                    }
                    if ((modes & 8) == 8) {
                        availableModes.add(8);
                        modeNames.add(getString(R.string.msposmode05));
                    }
                    if ((modes & 16) == 16) {
                        availableModes.add(16);
                        modeNames.add(getString(R.string.msposmode04));
                    }
                    if ((modes & 32) == 32) {
                        availableModes.add(32);
                        modeNames.add(getString(R.string.msposmode02));
                    }
                    Set<String> modeStrs = new HashSet<String>();
                    for (Integer m : availableModes) {
                        modeStrs.add(ValueCodec.encode(m));
                    }
                    // The available set is stored before the dialog opens, so it is refreshed even
                    // if the user closes the dialog without choosing.
                    AnalyticsClient.setModes(modeStrs);

                    AlertDialog.Builder adb = new AlertDialog.Builder(ActKktSettingsMsPos.this);
                    adb.setItems(modeNames.toArray(new CharSequence[0]), (dialog, which) -> {
                        int targetMode = availableModes.get(which);
                        AnalyticsClient.setMode(targetMode);
                        updateStatusText();
                    });
                    adb.show();
                });
            }

            @Override
            public void onError(int originCode, String originMessage, int errorCode, String errorMessage) {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                    AlertDialog.Builder adb = new AlertDialog.Builder(ActKktSettingsMsPos.this);
                    adb.setTitle(R.string.lib_dialog_error_title);
                    adb.setMessage(originMessage);
                    adb.setNegativeButton(R.string.lib_dialog_error_button, null);
                    adb.show();
                });
            }
        });
    }

    /**
     * Request code 8 links this screen's result to case 8 in onActivityResult.
     */
    private void openCheckCorrection() {
        startActivityForResult(new Intent(getApplicationContext(), ActKktCheckCorrection.class), 8);
    }

    /**
     * Opens ActKktOfd prefilled with the current OFD config under request code 7. The port travels
     * as a String because case 7 reads it back as a string.
     */
    private void loadOfdSettings() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.fetching_progress_text));
        progressDialog.setCancelable(false);
        progressDialog.show();

        AnalyticsClient.getLibApi().loadOfdConfig(new AnalyticsClient.OfdCallback() {
            @Override
            public void onSuccess(final OfdConfig ofdConfig) {
                runOnUiThread(() -> {
                    // Dismissing, reading the config and starting the screen share one try block.
                    // Any exception is printed and the edit screen is then not opened.
                    try {
                        progressDialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), ActKktOfd.class);
                        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_NAME", ofdConfig.getName());
                        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_HOST", ofdConfig.getHost());
                        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_PORT", String.valueOf(ofdConfig.getPort()));
                        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_INN", ofdConfig.getInn());
                        intent.putExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_DNS_VISIBLE", false);
                        startActivityForResult(intent, 7);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }

            @Override
            public void onError(int originCode, String originMessage, int errorCode, String errorMessage) {
                runOnUiThread(() -> {
                    try { progressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
                    AlertDialog.Builder adb = new AlertDialog.Builder(ActKktSettingsMsPos.this);
                    adb.setTitle(R.string.lib_dialog_error_title);
                    adb.setMessage(originMessage);
                    adb.setNegativeButton(R.string.lib_dialog_error_button, null);
                    adb.show();
                });
            }
        });
    }

    /**
     * Started without a request code, so nothing comes back to onActivityResult. The type extra is
     * fixed at 0.
     */
    private void openRegistration() {
        Intent intent = new Intent(getApplicationContext(), ActKktRegistration.class);
        intent.putExtra("com.mellelor.pos.ActKktRegistration.KEY_KKT_TYPE", 0);
        startActivity(intent);
    }

    @Override
    public void onClick(final View view) {
        // A null view maps to id 0 and falls through to default.
        switch (view != null ? view.getId() : 0) {
            case R.id.back_button: finishWithEmptyResult(); break;
            case R.id.ok_button: finishOk(); break;
            case R.id.ofd: loadOfdSettings(); break;
            case R.id.registration: openRegistration(); break;
            // These two ids only show a toast with the literal id name.
            case R.id.msposStatus: LibHelper.showToast(getApplicationContext(), "msposStatus", Toast.LENGTH_SHORT); break;
            case R.id.msposCheck: LibHelper.showToast(getApplicationContext(), "msposCheck", Toast.LENGTH_SHORT); break;
            case R.id.checkCorrection: openCheckCorrection(); break;
            case R.id.msposconnect:
                // The new state is the inverse of the box's current check, and the box is then set
                // from the printer so the two agree before saving. For example, a checked box
                // gives enabled false, then an unchecked box, then a save.
                printer.setEnabled(!connectCheck.isChecked());
                connectCheck.setChecked(printer.isEnabled());
                CacheManager.savePrinter(printer);
                break;
            case R.id.msposMode: showModeDialog(); break;
            default: break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on each return from the OFD, correction or registration screens,
        // so the modes are fetched again and a spinner shows every time.
        loadModeFromServer();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kkt_settings_mspos);
        setupToolbar();

        // A fresh Printer stands in when the cache has none, so later code needs no null checks.
        printer = CacheManager.getPrinter();
        if (printer == null) {
            printer = new Printer();
        }

        // Shows nothing until the first successful mode fetch calls updateStatusText.
        statusText = findViewById(R.id.status);
        connectCheck = findViewById(R.id.msposconnect);
        connectCheck.setChecked(printer.isEnabled());
        connectCheck.setOnClickListener(this);

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 7:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String ofdName = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_NAME");
                        String ofdHost = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_HOST");
                        // The port string is parsed with 0 passed as the fallback.
                        int ofdPort = NumberUtils.parseInt(data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_PORT"), 0);
                        String ofdInn = data.getStringExtra("com.mellelor.pos.ActKktOfd.KEY_OFD_INN");
                        // Saves only when the result is RESULT_OK and data is present. A cancelled
                        // edit changes nothing.
                        saveOfdSettings(new OfdConfig(ofdName, ofdHost, ofdPort, ofdInn));
                    }
                }
                break;
            case 8:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // Nothing is sent when the extra is absent.
                        CheckCorrection corr = (CheckCorrection) data.getSerializableExtra("com.mellelor.pos.ActKktCheckCorrection.KEY_DATA_CHECK_CORRECTION");
                        if (corr != null) {
                            submitCheckCorrection(corr);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Finishes without setResult, so the caller gets the last result set, or RESULT_CANCELED
        // if none was set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar title comes from AnalyticsClient.getTitle().
        toolbar.setTitle(AnalyticsClient.getTitle());
        toolbar.setNavigationOnClickListener(this::finishCancelled);
    }
}

/*
 * Shows and changes the default account of one cashless terminal. showAccount reads the terminal
 * and its account from the cache into the single row. A tap opens CashlessAccountDialog, and
 * onDialogResult passes the chosen id to saveAccount. saveAccount sends the terminal's JSON with
 * the new settings.account_id to the backend. On success it swaps that integration in the cached
 * list, marks the result OK and refreshes the row. On failure it shows a toast and leaves the
 * cache unchanged.
 */
package com.mellelor.pos;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.dialog.CashlessAccountDialog;
import app.model.Account;
import app.model.Integration;
import app.resources.BaseDialogActivity;
import app.ui.base.DialogHandler;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;
import w0.CacheManager;
import w0.Formatter;

/**
 * A cashless terminal (a payment integration, its id in "arg_cashless_terminal"): the account its
 * payments go to. The row opens CashlessAccountDialog; the account picked there (none for the clear
 * row) is saved to the integration on the backend and in the cache, and the screen returns RESULT_OK.
 */
public class ActTerminals extends BaseDialogActivity implements DialogHandler {

    /**
     * Tags this screen's requests so onStop can cancel them as a group.
     */
    private static final String TAG_REQ = "ActTerminals";

    private String terminalId;
    private TextView accountText;

    private void showAccount() {
        Integration terminal = Formatter.getTerminal(terminalId);
        // "Not selected" shows when the terminal is missing from the cache or its account id
        // matches no cached account.
        Account account = terminal != null ? CacheManager.getAccountById(terminal.getAccountId()) : null;
        accountText.setText(account != null ? account.getName() : getString(R.string.not_selected));
    }

    private void saveAccount(String accountId) {
        Integration terminal = Formatter.getTerminal(terminalId);
        if (terminal == null) {
            return;
        }
        // If the JSON has no "settings" object, getJSONObject throws, the catch returns, and
        // nothing is sent.
        final JSONObject json;
        try {
            json = terminal.toJson();
            json.getJSONObject("settings").put("account_id", accountId);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        VolleyApiClient.updateIntegration(TAG_REQ, terminalId, json, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // A null response or a missing or false "status" goes to the same toast as a
                // network error.
                if (response == null || !response.optBoolean("status", false)) {
                    onErrorResponse(null);
                    return;
                }
                try {
                    // The parsed integration must carry the terminal's id, because the cache
                    // lookups and the loop below match on getId.
                    json.put("_id", terminalId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The list is rebuilt in cache order with only the matching id replaced; a
                // terminal no longer cached is simply not added.
                ArrayList<Integration> terminals = new ArrayList<>();
                for (Object item : CacheManager.getIntegrations()) {
                    Integration integration = (Integration) item;
                    terminals.add(integration.getId().equals(terminalId) ? Integration.PARSER.parse(json) : integration);
                }
                CacheManager.setIntegrationsAsync(terminals);
                // The screen stays open after a save, but the caller will see RESULT_OK when it
                // closes.
                setResult(RESULT_OK);
                showAccount();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                LibHelper.showToast(ActTerminals.this, R.string.terminal_account_not_saved, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void openDialog(int dialogId, Bundle args) {
        args.putInt("arg_dialog_id", dialogId);
        // The tag check stops a second tap from stacking another dialog while one is already
        // showing.
        if (dialogId == R.id.dialog_cashless_account
                && getSupportFragmentManager().findFragmentByTag(String.valueOf(dialogId)) == null) {
            CashlessAccountDialog.newInstance(args).show(getSupportFragmentManager(), String.valueOf(dialogId));
        }
    }

    @Override
    public void onDialogResult(int dialogId, int resultId, Bundle args) {
        // The pick is "id:name"; the clear row ":..." leaves the terminal without an account.
        if (dialogId == R.id.dialog_cashless_account && resultId == R.id.btnConfirm && args != null) {
            // For example, "12:Cash" saves "12", while ":None" or a missing value saves "" because
            // split keeps a leading empty part.
            saveAccount(args.getString("arg_cashless_account", "").split(":")[0]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // String.valueOf turns a missing extra into the text "null" rather than a null reference.
        terminalId = String.valueOf(getIntent().getStringExtra("arg_cashless_terminal"));

        View row = getLayoutInflater().inflate(R.layout.action_item, null, false);
        ((TextView) row.findViewById(R.id.title)).setText(R.string.layout_default_account);
        accountText = row.findViewById(R.id.summary);
        row.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("arg_cashless_terminal", terminalId);
            openDialog(R.id.dialog_cashless_account, args);
        });
        setContentView(row);
        showAccount();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(Formatter.getTerminalName(terminalId));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here means a save still in flight when the screen stops delivers no callback,
        // so neither the cache nor the row is updated.
        VolleyApiClient.cancelRequests(TAG_REQ);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

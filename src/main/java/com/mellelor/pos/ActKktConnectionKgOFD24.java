/*
 * Shows a form for an account login and password, signs in through OfdApi.login, and lets the user
 * pick one kassa and one section from the lists the server returns. Successful sign-in stores the
 * auth token in OfdApi and fills three index-aligned kassa lists (names, nsp_cash, nsp_card), a
 * section list and payNds. The pick dialogs read those lists and set kassaId, sectionId, nspCash
 * and nspCard. Submit signs in while either id is still 0, and once both are nonzero it returns
 * every value to the caller in a RESULT_OK Intent. The expected order is therefore submit, pick,
 * then submit again.
 */
package com.mellelor.pos;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.resources.BaseDialogActivity;
import app.resources.Flags;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ofd.OfdApi;

/**
 * ОФД 24 — экран подключения кассы к OFD24.
 *
 * Пользователь вводит логин (e-mail) и пароль от кабинета OFD24.
 * Приложение получает токен, список касс и секций,
 * пользователь выбирает кассу и секцию — они возвращаются в результате Activity.
 */
public class ActKktConnectionKgOFD24 extends BaseDialogActivity implements View.OnClickListener {

    /**
     * The same keys are used for the incoming Intent extras, for saved instance state, and for the
     * result Intent, so a caller can pass back a previous result to prefill the form.
     */
    public static final String KEY_LOGIN            = "ActKktConnectionKgOFD24.KEY_LOGIN";
    public static final String KEY_PASSWORD         = "ActKktConnectionKgOFD24.KEY_PASSWORD";
    public static final String KEY_KASSA            = "ActKktConnectionKgOFD24.KEY_KASSA";
    public static final String KEY_NSPCASH          = "ActKktConnectionKgOFD24.KEY_NSPCASH";
    public static final String KEY_NSPCARD          = "ActKktConnectionKgOFD24.KEY_NSPCARD";
    public static final String KEY_PAYNDS           = "ActKktConnectionKgOFD24.KEY_PAYNDS";
    public static final String KEY_SECTION          = "ActKktConnectionKgOFD24.KEY_SECTION";

    private TextInputLayout loginLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText loginInput;
    private TextInputEditText passwordInput;
    private TextView kassaLabel;
    private TextView sectionLabel;
    private Button submitButton;
    private CheckedTextView settingCheck;

    /**
     * A value of 0 means not chosen; submitForm and the submit button label both test these two
     * ids against 0.
     */
    private int kassaId = 0;
    private int sectionId = 0;
    /**
     * A value of -1 means unknown; it is also the default when a kassa JSON item lacks nsp_cash or
     * nsp_card.
     */
    private int nspCash = -1;
    private int nspCard = -1;
    private boolean payNds = false;

    /**
     * Holds SimpleEntry pairs of Integer id and String name. nspCashList and nspCardList get one
     * entry per kassaList entry in the same loop pass, so index i refers to the same kassa in all
     * three lists; the kassa dialog depends on this. None of these lists is saved in
     * onSaveInstanceState, so they are empty after the activity is recreated.
     */
    private ArrayList kassaList = new ArrayList();
    private ArrayList sectionList = new ArrayList();
    private ArrayList nspCashList = new ArrayList();
    private ArrayList nspCardList = new ArrayList();

    /* ---------- Lifecycle ---------- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the form, then restores state and wires the click handlers. Views are looked up
        // before setLogin and setPassword run, because those setters write straight into the input
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kkt_connection_v2);

        setupToolbar();

        loginLayout = findViewById(R.id.til_login);
        passwordLayout = findViewById(R.id.til_password);
        loginInput = findViewById(R.id.editLogin);
        passwordInput = findViewById(R.id.editPassword);
        kassaLabel = findViewById(R.id.linkKassa);
        sectionLabel = findViewById(R.id.linkSection);

        // The autofill button is hidden unless Flags.baseFlag is set, and only gets a listener
        // when it is visible.
        if (!Flags.baseFlag) {
            findViewById(R.id.buttonAutofill).setVisibility(View.GONE);
        } else {
            findViewById(R.id.buttonAutofill).setOnClickListener(this);
        }

        // Saved state takes priority over the launch extras, so text typed before a rotation is
        // not replaced by the caller's original values. Keys that are absent fall back to the same
        // defaults as the field initialisers.
        Bundle args = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if (args != null) {
            setLogin(args.getString(KEY_LOGIN, ""));
            setPassword(args.getString(KEY_PASSWORD, ""));
            setKassaId(args.getInt(KEY_KASSA, 0));
            setSectionId(args.getInt(KEY_SECTION, 0));
            nspCash = args.getInt(KEY_NSPCASH, -1);
            nspCard = args.getInt(KEY_NSPCARD, -1);
            payNds = args.getBoolean(KEY_PAYNDS, false);
        }

        // The checkbox shows the global LibHelper test-account setting instead of per-screen
        // state; onClick toggles the setting and then reads it back.
        settingCheck = findViewById(R.id.kktTestAccount);
        settingCheck.setOnClickListener(this);
        settingCheck.setChecked(LibHelper.isKktTestAccount());

        submitButton = findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);
        findViewById(R.id.buttonCancel).setOnClickListener(this);
        findViewById(R.id.viewChooseKassa).setOnClickListener(this);
        findViewById(R.id.viewChooseSection).setOnClickListener(this);

        // The lists are still empty at this point, so both labels show their prompt text even when
        // ids were restored. The submit button text still reflects restored nonzero ids.
        updateKassaLabel();
        updateSectionLabel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) menu item closes the screen as a cancel and returns no data.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only scalar values are saved. After recreation the chosen ids survive, but the pick
        // dialogs refuse to open until the user signs in again.
        outState.putString(KEY_LOGIN, getLogin());
        outState.putString(KEY_PASSWORD, getPassword());
        outState.putInt(KEY_KASSA, getKassaId());
        outState.putInt(KEY_SECTION, getSectionId());
        outState.putInt(KEY_NSPCASH, nspCash);
        outState.putInt(KEY_NSPCARD, nspCard);
        outState.putBoolean(KEY_PAYNDS, payNds);
        super.onSaveInstanceState(outState);
    }

    /* ---------- Toolbar ---------- */

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar navigation icon cancels the same way as the Cancel button.
        toolbar.setNavigationOnClickListener(v -> finishWithCancel(v));
    }

    /* ---------- UI actions ---------- */

    private void finishWithCancel(View v) {
        // Sets RESULT_CANCELED with no Intent, so the caller gets no extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonAutofill:
                setLogin("demo@store.example");
                setPassword("YOUR_PASSWORD");
                break;
            case R.id.buttonSubmit:
                submitForm();
                break;
            case R.id.buttonCancel:
                finishWithCancel(view);
                break;
            case R.id.viewChooseKassa:
                // An empty list means no successful sign-in has filled it in this activity
                // instance, so the user is asked to connect first.
                if (kassaList.isEmpty()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(LibApp.getInstance().getString(R.string.error));
                    b.setMessage("Выполните подключение, затем выберите кассу и секцию!");
                    b.setPositiveButton(R.string.ok, null);
                    b.show();
                } else {
                    showKassaDialog();
                }
                break;
            case R.id.viewChooseSection:
                if (sectionList.isEmpty()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                    b.setTitle(LibApp.getInstance().getString(R.string.error));
                    b.setMessage("Выполните подключение, затем выберите кассу и секцию!");
                    b.setPositiveButton(R.string.ok, null);
                    b.show();
                } else {
                    showSectionDialog();
                }
                break;
            case R.id.kktTestAccount:
                // The toggle reads the current global value, inverts it, and then refreshes the
                // checkbox from the stored value.
                LibHelper.setKktTestAccount(!LibHelper.isKktTestAccount());
                settingCheck.setChecked(LibHelper.isKktTestAccount());
                break;
        }
    }

    /* ---------- Validation ---------- */

    private void submitForm() {
        // Old errors are cleared first, so only the field that fails this pass shows an error. The
        // login is checked before the password, so an empty password is reported only when the
        // login is filled.
        loginLayout.setError(null);
        passwordLayout.setError(null);

        if (TextUtils.isEmpty(getLogin())) {
            loginLayout.setError(getString(R.string.error_cannot_be_empty));
            loginInput.requestFocus();
            loginInput.selectAll();
            return;
        }
        if (TextUtils.isEmpty(getPassword())) {
            passwordLayout.setError(getString(R.string.error_cannot_be_empty));
            passwordInput.requestFocus();
            passwordInput.selectAll();
            return;
        }

        // Example: if kassaId is 5 and sectionId is 0, the user signs in again. The lists reload,
        // but kassaId stays 5 until a new pick. If both ids arrived nonzero through the extras,
        // the result is returned without any sign-in.
        if (getKassaId() != 0 && getSectionId() != 0) {
            returnResult();
        } else {
            requestToken(getLogin(), getPassword());
        }
    }

    private void returnResult() {
        // The result carries the credentials, both ids, both nsp values and payNds under the KEY_
        // constants.
        Intent it = new Intent();
        it.putExtra(KEY_LOGIN, getLogin());
        it.putExtra(KEY_PASSWORD, getPassword());
        it.putExtra(KEY_KASSA, getKassaId());
        it.putExtra(KEY_SECTION, getSectionId());
        it.putExtra(KEY_NSPCASH, nspCash);
        it.putExtra(KEY_NSPCARD, nspCard);
        it.putExtra(KEY_PAYNDS, payNds);
        setResult(RESULT_OK, it);
        finish();
    }

    /* ---------- Token & companies ---------- */

    private void requestToken(String login, String password) {
        // The spinner cannot be cancelled, so the user cannot interact with the form until
        // onSuccess or onError dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        OfdApi.login(login, password, OfdApi.getClientInfo(),
            new OfdApi.Callback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        Log.v("OFD24", "ActKKT get token response >> " + (jsonObject != null ? jsonObject.optString("result_code", "") : null));

                        // A response with no status field counts as success because the default is
                        // true. Only a null response or an explicit status of false shows the
                        // error dialog, titled with result_code and showing result_desc or a
                        // generic message.
                        if (jsonObject == null || !jsonObject.optBoolean("status", true)) {
                            String code = jsonObject != null ? jsonObject.optString("result_code", "") : "";
                            String desc = jsonObject != null ? jsonObject.optString("result_desc", "") : "";
                            AlertDialog.Builder b = new AlertDialog.Builder(ActKktConnectionKgOFD24.this);
                            b.setTitle(LibApp.getInstance().getString(R.string.error) + " " + code);
                            b.setMessage(TextUtils.isEmpty(desc) ? LibApp.getInstance().getString(R.string.error_unknown) : desc);
                            b.setPositiveButton(R.string.ok, null);
                            b.show();
                            return;
                        }

                        // A response that passes the status check but has no result_data object is
                        // reported with the same error dialog.
                        JSONObject data = jsonObject.optJSONObject("result_data");
                        if (data == null) {
                            String code = jsonObject.optString("result_code", "");
                            String desc = jsonObject.optString("result_desc", "");
                            AlertDialog.Builder b = new AlertDialog.Builder(ActKktConnectionKgOFD24.this);
                            b.setTitle(LibApp.getInstance().getString(R.string.error) + " " + code);
                            b.setMessage(TextUtils.isEmpty(desc) ? LibApp.getInstance().getString(R.string.error_unknown) : desc);
                            b.setPositiveButton(R.string.ok, null);
                            b.show();
                            return;
                        }

                        // A missing auth_token is stored as an empty string instead of stopping
                        // the flow.
                        String token = data.optString("auth_token", "");
                        OfdApi.setAuthToken(token);

                        // Кассы.
                        JSONObject companies = data.optJSONObject("user_kassas");
                        if (companies != null) {
                            // The lists are cleared only when the kassa array is present. If the
                            // array is missing, the lists from an earlier sign-in stay. All three
                            // are cleared together so they stay aligned, and null array items are
                            // skipped in all three.
                            JSONArray kassaListArray = companies.optJSONArray("kassa");
                            if (kassaListArray != null) {
                                kassaList.clear();
                                nspCashList.clear();
                                nspCardList.clear();
                                for (int i = 0; i < kassaListArray.length(); i++) {
                                    JSONObject item = kassaListArray.optJSONObject(i);
                                    if (item != null) {
                                        kassaList.add(new AbstractMap.SimpleEntry(item.optInt("id", 0), item.optString("name", "")));
                                        nspCashList.add(new AbstractMap.SimpleEntry(item.optInt("id", 0), item.optInt("nsp_cash", -1)));
                                        nspCardList.add(new AbstractMap.SimpleEntry(item.optInt("id", 0), item.optInt("nsp_card", -1)));
                                    }
                                }
                            }
                            JSONObject company = companies.optJSONObject("company");
                            if (company != null) {
                                // payNds changes only when a company object is present; otherwise
                                // the restored or earlier value stays.
                                payNds = company.optBoolean("pay_nds", false);
                            }
                        }

                        // Секции.
                        JSONArray sectionListArray = data.optJSONArray("sections");
                        // The section list is replaced only when the sections array exists. It
                        // stores the id with the name_ru text, and an item with no id gets 0.
                        if (sectionListArray != null) {
                            sectionList.clear();
                            for (int i = 0; i < sectionListArray.length(); i++) {
                                JSONObject item = sectionListArray.optJSONObject(i);
                                if (item != null) {
                                    sectionList.add(new AbstractMap.SimpleEntry(item.optInt("id", 0), item.optString("name_ru", "")));
                                }
                            }
                        }

                        // The success message appears even when both arrays were missing or empty;
                        // the pick dialogs then still report that no connection has been made.
                        AlertDialog.Builder b = new AlertDialog.Builder(ActKktConnectionKgOFD24.this);
                        b.setMessage("Подключение установлено! Выберите кассу и секцию.");
                        b.setPositiveButton(R.string.ok, null);
                        b.show();

                    } catch (Exception e) {
                        // Any exception while handling the response, such as one thrown while
                        // showing a dialog, is only printed, so the user may see no message.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    try {
                        // The transport error code and message from OfdApi go into the same kind
                        // of dialog. An empty message falls back to the generic unknown-error
                        // text.
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        AlertDialog.Builder b = new AlertDialog.Builder(ActKktConnectionKgOFD24.this);
                        b.setTitle(LibApp.getInstance().getString(R.string.error) + " " + errorCode);
                        b.setMessage(TextUtils.isEmpty(errorMessage) ? LibApp.getInstance().getString(R.string.error_unknown) : errorMessage);
                        b.setPositiveButton(R.string.ok, null);
                        b.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /* ---------- Dialogs ---------- */

    private void showKassaDialog() {
        // Names are gathered in list order, so the clicked position which points to the same index
        // in kassaList, nspCashList and nspCardList.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        List names = new ArrayList();
        for (Object entry : kassaList) {
            names.add((String) ((AbstractMap.SimpleEntry) entry).getValue());
        }
        b.setItems((CharSequence[]) names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setKassaId((Integer) ((AbstractMap.SimpleEntry) kassaList.get(which)).getKey());
                // The nsp values come from the parallel lists by position and are Integer because
                // optInt filled them. Picking a kassa replaces any nsp values restored from the
                // extras.
                nspCash = (Integer) ((AbstractMap.SimpleEntry) nspCashList.get(which)).getValue();
                nspCard = (Integer) ((AbstractMap.SimpleEntry) nspCardList.get(which)).getValue();
                updateKassaLabel();
            }
        });
        b.show();
    }

    private void showSectionDialog() {
        // Builds the list the same way as the kassa dialog, but sets only sectionId; no other
        // value is tied to a section.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        List names = new ArrayList();
        for (Object entry : sectionList) {
            names.add((String) ((AbstractMap.SimpleEntry) entry).getValue());
        }
        b.setItems((CharSequence[]) names.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSectionId((Integer) ((AbstractMap.SimpleEntry) sectionList.get(which)).getKey());
                updateSectionLabel();
            }
        });
        b.show();
    }

    /* ---------- Label updates ---------- */

    private void updateKassaLabel() {
        // Starts from the prompt text, then switches to the matching entry's name. If several
        // entries share the id, the last one wins. If the id matches nothing, for example 0 or a
        // restored id before sign-in, the prompt stays.
        kassaLabel.setText("Выбрать кассу");
        try {
            for (Object entry : kassaList) {
                if (((Integer) ((AbstractMap.SimpleEntry) entry).getKey()).intValue() == getKassaId()) {
                    kassaLabel.setText("Касса: " + (String) ((AbstractMap.SimpleEntry) entry).getValue());
                }
            }
        } catch (Exception ignored) {}
        Log.v("OFD24", "kassa >> " + getKassaId());
        Log.v("OFD24", "nsp_cash >> " + nspCash);
        Log.v("OFD24", "nsp_card >> " + nspCard);
        // The button text follows the same both-nonzero test as submitForm, so it shows whether
        // the next tap signs in or returns the result.
        submitButton.setText(getKassaId() != 0 && getSectionId() != 0
            ? R.string.store_connection : R.string.connect);
    }

    private void updateSectionLabel() {
        // Follows the same pattern as updateKassaLabel. Because it also sets the button text, a
        // change to either id updates the button.
        sectionLabel.setText("Выбрать секцию");
        try {
            for (Object entry : sectionList) {
                if (((Integer) ((AbstractMap.SimpleEntry) entry).getKey()).intValue() == getSectionId()) {
                    sectionLabel.setText("Секция: " + (String) ((AbstractMap.SimpleEntry) entry).getValue());
                }
            }
        } catch (Exception ignored) {}
        Log.v("OFD24", "section >> " + getSectionId());
        submitButton.setText(getKassaId() != 0 && getSectionId() != 0
            ? R.string.store_connection : R.string.connect);
    }

    /* ---------- Setters / Getters ---------- */

    private String getLogin() {
        // The text is trimmed, so whitespace-only input counts as empty in submitForm. A null
        // Editable becomes an empty string.
        Editable e = loginInput.getText();
        return e != null ? e.toString().trim() : "";
    }

    private void setLogin(String login) {
        loginInput.setText(login);
    }

    private String getPassword() {
        // Trimmed like the login, so leading or trailing spaces are never sent to OfdApi.login or
        // put in the result.
        Editable e = passwordInput.getText();
        return e != null ? e.toString().trim() : "";
    }

    private void setPassword(String password) {
        passwordInput.setText(password);
    }

    private int getKassaId() {
        return kassaId;
    }

    private void setKassaId(int id) {
        kassaId = id;
    }

    private int getSectionId() {
        return sectionId;
    }

    private void setSectionId(int id) {
        sectionId = id;
    }
}

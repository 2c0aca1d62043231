/*
 * Collects a SID and password, checks them with ODengiClient.checkConnection, and returns them to
 * the caller as result extras under KEY_SID and KEY_PASSWORD. onCreate binds the fields and
 * refills them from saved state or, on first launch, from the launching intent's extras, so a
 * caller can prefill stored values. The OK button runs attemptLogin, which validates locally
 * before any request is sent. The cancel button, toolbar navigation and the home item all finish
 * with RESULT_CANCELED. Only a successful remote check sets RESULT_OK.
 */
package com.mellelor.pos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.resources.BaseDialogActivity;

import com.mellelor.pos.lib.LibApp;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import odengi.ODengiClient;

import org.json.JSONObject;

public class ActQrConnectionODengi extends BaseDialogActivity implements View.OnClickListener
{
    public static final String KEY_SID = "ActQrConnectionODengi.KEY_SID";
    public static final String KEY_PASSWORD = "ActQrConnectionODengi.KEY_PASSWORD";

    private TextInputLayout sidLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText sidInput;
    private TextInputEditText passwordInput;
    //endregion

    //region actions
    private void attemptLogin()
    {
        // Очищаем ошибки.
        sidLayout.setError(null);
        passwordLayout.setError(null);

        // Проверяем заполнение и корректность введённых значений.
        final String sid = getSid();
        if(TextUtils.isEmpty(sid))
        {
            sidLayout.setError(getString(R.string.field_required));
            sidInput.requestFocus();
            sidInput.selectAll();
            return;
        }

        final String password = getPassword();
        if(TextUtils.isEmpty(password))
        {
            passwordLayout.setError(getString(R.string.field_required));
            passwordInput.requestFocus();
            passwordInput.selectAll();
            return;
        }

        // Отображаем ход выполнения операции.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(LibApp.getInstance().getString(R.string.progress_dialog));
        // Not cancelable, so the spinner stays up until the success or error path dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Выполняем запрос.
        ODengiClient.checkConnection(sid, password, new ODengiClient.Listener()
        {
            @Override
            public void onSuccess(JSONObject result)
            {
                final Intent intent = new Intent();
                intent.putExtra(KEY_SID, sid);
                intent.putExtra(KEY_PASSWORD, password);
                setResult(RESULT_OK, intent);
                // The dismiss is skipped once the activity is destroyed, so a dialog whose window
                // is gone is not touched; setResult and finish still run.
                if (!isDestroyed()) progressDialog.dismiss();
                finish();
            }

            @Override
            public void onError(String code, String reason)
            {
                try
                {
                    progressDialog.dismiss();

                    final AlertDialog.Builder builder = new AlertDialog.Builder(ActQrConnectionODengi.this);
                    builder.setTitle(LibApp.getInstance().getString(R.string.server_connection_fail) + " " + code);

                    // Code "24" shows the invalid-SID message and "14" the invalid-password
                    // message, each moving focus to its field. Any other code shows the server's
                    // reason, or a generic hint when reason is empty. The code is also appended to
                    // the title, e.g. the fail text followed by " 24".
                    switch(code)
                    {
                        case "24":
                            builder.setMessage(R.string.invalid_sid);
                            sidInput.requestFocus();
                            sidInput.selectAll();
                            break;
                        case "14":
                            builder.setMessage(R.string.invalid_password);
                            passwordInput.requestFocus();
                            passwordInput.selectAll();
                            break;
                        default:
                            builder.setMessage(!TextUtils.isEmpty(reason) ? reason : LibApp.getInstance().getString(R.string.hint_connection_fail));
                            break;
                    }

                    builder.setPositiveButton(R.string.button_ok, null);
                    builder.show();
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void confirm()
    {
        setResult(RESULT_OK);
        finish();
    }

    private void cancel(View v)
    {
        setResult(RESULT_CANCELED);
        finish();
    }
    //endregion

    //region custom
    private void setupToolbar()
    {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::cancel);
    }

    /**
     * Never returns null: a missing Editable gives "", and text is trimmed, e.g. " secret "
     * becomes "secret".
     */
    public String getPassword()
    {
        final Editable editable = passwordInput.getText();
        return editable != null ? editable.toString().trim() : "";
    }

    public String getSid()
    {
        final Editable editable = sidInput.getText();
        return editable != null ? editable.toString().trim() : "";
    }
    //endregion

    //region overrides
    @Override
    public void onClick(View v)
    {
        // A null view maps to 0, which matches neither button id, so the click is ignored.
        switch (v != null ? v.getId() : 0)
        {
            case R.id.button_ok: attemptLogin(); break;
            case R.id.button_cancel: cancel(v); break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_qr_connection_o_dengi);
        setupToolbar();

        sidLayout = findViewById(R.id.layout_sid);
        passwordLayout = findViewById(R.id.layout_password);

        sidInput = findViewById(R.id.sid_input);
        passwordInput = findViewById(R.id.password_input);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        // Saved state takes precedence over the intent extras, so after recreation the user's
        // edits are restored rather than the original prefill.
        Bundle data = savedInstanceState;
        if(data == null)
            data = getIntent().getExtras();

        if(data != null)
        {
            sidInput.setText(data.getString(KEY_SID, ""));
            passwordInput.setText(data.getString(KEY_PASSWORD, ""));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        outState.putString(KEY_SID, getSid());
        outState.putString(KEY_PASSWORD, getPassword());
        super.onSaveInstanceState(outState);
    }
    //endregion
}

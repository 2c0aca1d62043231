/*
 * Edits a register's registration number, INN and address. onCreate loads the KktRegistrationData
 * from the Intent, or a fresh one, into the fields. submit writes the trimmed values back into
 * that same object and returns it as the result. The KEY_KKT_REG_CORRECTION flag only switches the
 * title between correction and registration. Cancel and the toolbar's navigation finish with
 * RESULT_CANCELED and no data.
 */
package com.mellelor.pos;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.model.KktRegistrationData;
import app.resources.BaseDialogActivity;

/**
 * Edits the register's registration data given in KEY_KKT_REG_DATA (a new one when none is
 * given) and returns it under the same key. KEY_KKT_REG_CORRECTION marks a correction of data
 * already registered. The registration number and the INN must be filled in.
 */
public class ActKktRegistrationData extends BaseDialogActivity implements View.OnClickListener {

    static final String KEY_KKT_REG_DATA = "com.mellelor.pos.ActKktRegistrationData.KEY_KKT_REG_DATA";
    static final String KEY_KKT_REG_CORRECTION = "com.mellelor.pos.ActKktRegistrationData.KEY_KKT_REG_CORRECTION";

    /**
     * This object is edited in place, so any data it carries beyond these three fields goes back
     * to the caller unchanged.
     */
    private KktRegistrationData regData;

    private EditText regNumberInput;
    private EditText innInput;
    private EditText addressInput;

    private void submit() {
        String regNumber = regNumberInput.getText().toString().trim();
        String inn = innInput.getText().toString().trim();
        // The number is checked before the INN; if both are empty, only the number shows an error
        // until it is filled.
        if (TextUtils.isEmpty(regNumber)) {
            regNumberInput.setError(getString(R.string.kkt_reg_data_required));
            return;
        }
        if (TextUtils.isEmpty(inn)) {
            innInput.setError(getString(R.string.kkt_reg_data_required));
            return;
        }
        regData.setRegNumber(regNumber);
        regData.setInn(inn);
        // The address is optional and may be returned empty.
        regData.setAddress(addressInput.getText().toString().trim());
        Intent data = new Intent();
        data.putExtra(KEY_KKT_REG_DATA, regData);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kkt_reg_data_ok:
                submit();
                break;
            case R.id.kkt_reg_data_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kkt_registration_data);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getBooleanExtra(KEY_KKT_REG_CORRECTION, false)
                ? R.string.layout_correct_registration_data : R.string.layout_registration);
        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        regNumberInput = findViewById(R.id.kkt_reg_data_number);
        innInput = findViewById(R.id.kkt_reg_data_inn);
        addressInput = findViewById(R.id.kkt_reg_data_address);
        findViewById(R.id.kkt_reg_data_ok).setOnClickListener(this);
        findViewById(R.id.kkt_reg_data_cancel).setOnClickListener(this);

        // The extra is cast straight to KktRegistrationData, so the caller must put that type
        // under KEY_KKT_REG_DATA.
        regData = (KktRegistrationData) getIntent().getSerializableExtra(KEY_KKT_REG_DATA);
        if (regData == null) {
            regData = new KktRegistrationData();
        }
        // The fields are filled only on a fresh start; after recreation the EditTexts restore what
        // the user typed instead of being reset to the caller's values.
        if (savedInstanceState == null) {
            regNumberInput.setText(regData.getRegNumber());
            innInput.setText(regData.getInn());
            addressInput.setText(regData.getAddress());
        }
    }
}

/*
 * Collects the sum and reason of a correction receipt and hands them back to the caller as a
 * CheckCorrection in the result Intent. onCreate binds the two inputs and the OK and Cancel
 * buttons to onClick. OK runs submit, which checks the input before building the result; Cancel
 * and the toolbar's navigation both finish with RESULT_CANCELED and no data.
 */
package com.mellelor.pos;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.model.CheckCorrection;
import app.resources.BaseDialogActivity;

import w0.NumberUtils;

/**
 * Makes a correction receipt: the amount and the number of the document that orders it. It is
 * returned under KEY_DATA_CHECK_CORRECTION; an amount that is not above zero or an empty reason
 * is refused.
 */
public class ActKktCheckCorrection extends BaseDialogActivity implements View.OnClickListener {

    static final String KEY_DATA_CHECK_CORRECTION = "com.mellelor.pos.ActKktCheckCorrection.KEY_DATA_CHECK_CORRECTION";

    private EditText sumInput;
    private EditText reasonInput;

    private void submit() {
        // The second argument is the fallback, so an empty amount becomes 0 and is refused below,
        // just as "-3" would be, while "12.50" passes.
        double sum = NumberUtils.parseDouble(sumInput.getText().toString(), 0d);
        // Trimming makes a reason of only spaces count as empty.
        String reason = reasonInput.getText().toString().trim();
        // The sum is checked first and each check returns at once, so at most one field shows an
        // error at a time.
        if (sum <= 0d) {
            sumInput.setError(getString(R.string.kkt_reg_data_required));
            return;
        }
        if (TextUtils.isEmpty(reason)) {
            reasonInput.setError(getString(R.string.kkt_reg_data_required));
            return;
        }
        CheckCorrection correction = new CheckCorrection();
        correction.setSum(sum);
        correction.setReason(reason);
        Intent data = new Intent();
        // The caller reads the correction back under KEY_DATA_CHECK_CORRECTION once this screen
        // finishes with RESULT_OK.
        data.putExtra(KEY_DATA_CHECK_CORRECTION, correction);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kkt_correction_ok:
                submit();
                break;
            case R.id.kkt_correction_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kkt_check_correction);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.layout_check_correction);
        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        sumInput = findViewById(R.id.kkt_correction_sum);
        reasonInput = findViewById(R.id.kkt_correction_reason);
        findViewById(R.id.kkt_correction_ok).setOnClickListener(this);
        findViewById(R.id.kkt_correction_cancel).setOnClickListener(this);
    }
}

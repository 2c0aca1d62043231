/*
 * Edits up to five pairs of VAT rate and integer type, where rate field i pairs with type field i.
 * onCreate fills the fields from LibHelper's saved groups, or from CacheManager's rates when none
 * are saved. Leaving by toolbar navigation or the home item sets RESULT_OK and saves the pairs
 * back through LibHelper.
 */
package com.mellelor.pos;

import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.resources.BaseDialogActivity;

import w0.CacheManager;
import w0.NumberUtils;

import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.textfield.TextInputEditText;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActKktVats extends BaseDialogActivity {

    /**
     * These two arrays run in parallel: the same index links a rate to its type.
     */
    private TextInputEditText[] vatRateInputs;
    private TextInputEditText[] vatTypeInputs;

    @SuppressWarnings("unchecked")
    private void saveVats() {
        // The LinkedHashMap keeps row order. For a repeated rate the later row's type wins, but
        // the key keeps its first position: rows 20/1, 10/2 and 20/3 give {20.0=3, 10.0=2}.
        Map<Double, Integer> vats = new LinkedHashMap<Double, Integer>();
        for (int i = 0; i < vatRateInputs.length && i < vatTypeInputs.length; i++) {
            Editable key = vatRateInputs[i].getText();
            // -1 is the fallback for null, empty or unparseable text. A row is skipped if either
            // side is -1, so a typed -1 is dropped as well.
            double keyNum = key != null ? NumberUtils.parseDouble(key.toString().trim(), -1d) : -1d;
            Editable value = vatTypeInputs[i].getText();
            int valueNum = value != null ? NumberUtils.parseInt(value.toString().trim(), -1) : -1;
            if (keyNum != -1d && valueNum != -1) vats.put(keyNum, valueNum);
        }
        LibHelper.saveVatGroups(vats);
    }

    private void saveAndFinish(final @Nullable View button) {
        // The result is set before saving, so the caller gets RESULT_OK even if saving throws.
        setResult(RESULT_OK);
        saveVats();
        finish();
    }

    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::saveAndFinish);
    }

    @SuppressWarnings("unchecked")
    private void loadVats() {
        final Map<Double, Integer> map = LibHelper.getVatGroups(new LinkedHashMap<Double, Integer>());
        // An empty map means no groups are saved yet.
        if (map.isEmpty()) {
            final List<Double> values = CacheManager.getVats();
            // Only the rate fields are filled here, and the type fields stay blank. Saving without
            // typing a type skips those rows, since their type parses to -1.
            for (int i = 0; i < values.size() && i < vatRateInputs.length; i++) {
                vatRateInputs[i].setText(String.valueOf(values.get(i)));
            }
        } else {
            int i = 0;
            for (Map.Entry<Double, Integer> entry : map.entrySet()) {
                // Entries past the fifth are still counted but are not shown, so they are not part
                // of the map built on the next save.
                if (i < vatRateInputs.length && i < vatTypeInputs.length) {
                    // String.valueOf on a Double gives text such as "20.0", which parses back to
                    // the same rate.
                    vatRateInputs[i].setText(String.valueOf(entry.getKey()));
                    vatTypeInputs[i].setText(String.valueOf(entry.getValue()));
                }
                i++;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_kkt_vats);
        setupToolbar();

        vatRateInputs = new TextInputEditText[5];
        vatRateInputs[0] = (TextInputEditText) findViewById(R.id.vat1);
        vatRateInputs[1] = (TextInputEditText) findViewById(R.id.vat2);
        vatRateInputs[2] = (TextInputEditText) findViewById(R.id.vat3);
        vatRateInputs[3] = (TextInputEditText) findViewById(R.id.vat4);
        vatRateInputs[4] = (TextInputEditText) findViewById(R.id.vat5);

        vatTypeInputs = new TextInputEditText[5];
        vatTypeInputs[0] = (TextInputEditText) findViewById(R.id.vatType1);
        vatTypeInputs[1] = (TextInputEditText) findViewById(R.id.vatType2);
        vatTypeInputs[2] = (TextInputEditText) findViewById(R.id.vatType3);
        vatTypeInputs[3] = (TextInputEditText) findViewById(R.id.vatType4);
        vatTypeInputs[4] = (TextInputEditText) findViewById(R.id.vatType5);

        loadVats();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home item takes the same path as saveAndFinish: set RESULT_OK, save, then finish.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            saveVats();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

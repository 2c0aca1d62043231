/*
 * Asks for a loyalty code, typed in or scanned from a barcode, and returns it to the host through
 * sendDialogAction. Submitting puts the trimmed code into the argument bundle under arg_uds_code,
 * and Skip sends a different action with the original arguments. The scan path goes from a
 * camera-permission check to the scanner activity. The scanned text is saved in SharedPreferences
 * under "DlgUdsCode.BARCODE_KEY" and picked up by loadSavedBarcode after an activity result or on
 * the next onResume, which fills the field and submits it automatically.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import app.barcode.BarcodeResult;
import app.resources.Flags;
import w0.ErrorReporter;

//region | DESCRIPTION
/**
 * Диалог ввода кода в поле
 */
//endregion

public class UdsCodeDialog extends DialogFragmentBase
        implements View.OnClickListener {


    // Views
    private com.google.android.material.textfield.TextInputLayout inputLayout;
    /**
     * Bound in onCreateDialog. loadSavedBarcode checks it for null before use; submitCode does
     * not, so it must run only after the view exists.
     */
    private android.widget.EditText codeInput;

    @Override
    public void onClick(View v)
    {
        // A null view maps to 0 and falls through without matching any case.
        switch (v != null ? v.getId() : 0)
        {
            case R.id.bt_barcode:
            {
                checkCameraPermission();
                break;
            }
        }
    }

    /**
     * Takes over the positive button after the dialog is shown, because getButton has no button
     * before then. A custom click listener keeps the dialog open on empty input instead of closing
     * it automatically.
     */
    private void bindSubmitButton(AlertDialog dlg, DialogInterface dialog)
    {
        dlg
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(this::onSubmitClick);
    }

    public static UdsCodeDialog newInstance(Bundle args)
    {
        UdsCodeDialog result = new UdsCodeDialog();

        if (args != null)
            result.setArguments(args);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside touches do nothing. The only ways out are Skip and a successful submit.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Context ctx = getContext();
        if (ctx == null) throw new NullPointerException("ctx == null");

        final View content = View.inflate(ctx, R.layout.dlg_uds_code, null);

        content.findViewById(R.id.bt_barcode).setOnClickListener(this);
        // The scan button is hidden on devices without a camera. startBarcodeScan checks for a
        // camera again and reports an error if there is none.
        if (LibHelper.hasCameraFeature()) {
            content.findViewById(R.id.bt_barcode).setVisibility(View.VISIBLE);
        } else {
            content.findViewById(R.id.bt_barcode).setVisibility(View.GONE);
        }

        inputLayout = content.findViewById(R.id.input_layout);
        codeInput = content.findViewById(R.id.input_text);
        // When Flags.secondFlag is set, the input uses plain text; otherwise it uses the combined
        // number and text classes.
        codeInput.setInputType(Flags.secondFlag
                ? InputType.TYPE_CLASS_TEXT
                : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setCancelable(false);
        b.setTitle(getString(R.string.dlg_uds_code_title, LibHelper.getIntegrationName()));
        b.setView(content);
        b.setNegativeButton(R.string.btn_skip, this::onCancelClicked);
        // The null listener here is replaced in bindSubmitButton once the dialog is shown.
        b.setPositiveButton(R.string.btn_next, null);
        AlertDialog dlg = b.create();
        // The show listener is the only point where the positive button exists, so the custom
        // submit handler is attached there.
        dlg.setOnShowListener((d) -> bindSubmitButton(dlg, d));
        return dlg;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 102 is the request code used in checkCameraPermission. Any denied permission ends here
        // without a message. An empty grantResults array also ends here without starting the scan.
        if (requestCode == 102) {
            if (grantResults.length == 0) return;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) return;
            }
            startBarcodeScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers scans delivered while the dialog was paused. Any saved code is consumed and
        // submitted as soon as the dialog is visible again.
        loadSavedBarcode();
    }

    private void checkCameraPermission() {
        Context ctx = getContext();
        if (ctx != null) {
            // Request code 102 ties this request to the check in onRequestPermissionsResult, which
            // starts the scan only if every result was granted.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 102);
            } else {
                startBarcodeScan();
            }
        }
    }

    private void startBarcodeScan() {
        if (LibHelper.hasCameraFeature()) {
            // The extra tells the scanner which preference key to store its result under. That is
            // the same key loadSavedBarcode reads and clears.
            Intent barcodeScanIntent = LibHelper.getScanIntent();
            if (barcodeScanIntent != null) {
                barcodeScanIntent.putExtra("arg_barcode_key", "DlgUdsCode.BARCODE_KEY");
                startActivity(barcodeScanIntent);
            } else {
                ErrorReporter.report(getString(R.string.dlg_hardware_not_available));
            }
        } else {
            Context ctx = getContext();
            if (ctx != null)
                ErrorReporter.showError(LibApp.getAppResources().getString(R.string.dlg_hardware_not_available));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // Only request code 2 is handled. A null barcode text leaves the preferences
                // untouched.
                String barcodeData = BarcodeResult.parse(resultCode, data).getText();
                if (barcodeData != null) {
                    SharedPreferences prefs = LibApp.getPreferences();
                    if (prefs != null) {
                        // apply() writes the preferences asynchronously, while loadSavedBarcode
                        // reads them right away from the same SharedPreferences object.
                        prefs
                                .edit()
                                .putString("DlgUdsCode.BARCODE_KEY", barcodeData)
                                .apply();
                        loadSavedBarcode();
                    }

                }
                break;
        }
    }

    /**
     * The code is consumed once: the key is removed whenever the preferences exist. If codeInput
     * is still null at that point, the code is dropped without being shown.
     */
    private void loadSavedBarcode() {
        SharedPreferences prefs = LibApp.getPreferences();
        String barcodeData = null;
        if (prefs != null) {
            barcodeData = prefs.getString("DlgUdsCode.BARCODE_KEY", "").trim();
            prefs
                    .edit()
                    .remove("DlgUdsCode.BARCODE_KEY")
                    .apply();
        }
        if (!TextUtils.isEmpty(barcodeData)) {
            // A loaded code clears any previous error and is submitted at once, so a successful
            // scan closes the dialog without a further tap.
            if (codeInput != null) {
                inputLayout.setError(null);
                codeInput.setText(barcodeData);
                codeInput.requestFocus();
                codeInput.selectAll();
                submitCode();
            }
        }
    }


    /**
     * Sends the original arguments without a code, letting the host continue without a loyalty
     * customer.
     */
    private void onCancelClicked(DialogInterface dialog, int which)
    {
        dismiss();
        sendDialogAction(2131362204, getArguments());
    }

    private void onSubmitClick(View vi)
    {
        submitCode();
    }

    /**
     * Leading and trailing spaces are removed before the empty check, so input made only of spaces
     * counts as empty.
     */
    private void submitCode() {
        inputLayout.setError(null);
        String code = codeInput.getText().toString().trim();
        // An empty code shows the required-field error and keeps the dialog open. This works only
        // because the positive button's listener was replaced in bindSubmitButton.
        if (TextUtils.isEmpty(code)) {
            inputLayout.setError(LibApp.getAppResources().getString(R.string.form_err_required));
            codeInput.requestFocus();
            codeInput.selectAll();
            return;
        }

        // Returns the original arguments plus arg_uds_code. The dialog is dismissed before the
        // handler gets the action.
        Bundle data = getArguments();
        if (data == null) data = new Bundle();
        data.putString("arg_uds_code", code);

        dismiss();
        sendDialogAction(2131362207, data);
    }
}

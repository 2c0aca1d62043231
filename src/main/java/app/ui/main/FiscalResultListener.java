/*
 * Receives the outcome of printing a sale on the fiscal device and returns the document to
 * MainFragment. On success it stores the returned fiscal sign, marks the document fiscalized and
 * calls saveDocumentWithProgress when integration is configured and document.isUdsRequired() is
 * true, or finalizeDocument otherwise. On error it logs analytics, dismisses the progress dialog
 * and shows a non-cancelable alert. For one fiscal device type, the alert's retry button asks for
 * the fiscal number through PrintSuccessCallback, which repeats the same save step.
 */
package app.ui.main;

import analytics.Analytics;
import app.model.Document;
import w0.ErrorReporter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.Callbacks;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import fiscal.newcas.NewCasFiscal;

import java.util.TreeMap;

class FiscalResultListener implements Callbacks.SaleListener {

    /**
     * Only one device type gets the manual fiscal-number dialog; for any other fiscal device the
     * retry button only closes the alert.
     */
    private void retryPrint(final Context cont, final Document foDoc, final boolean bShowGreeting, final boolean bShowLogo, final Integer nPosLogoResId, DialogInterface dialog, int which) {
        if (LibApp.getFiscalDevice() instanceof NewCasFiscal) {
            final NewCasFiscal casFiscal = (NewCasFiscal) LibApp.getFiscalDevice();
            casFiscal.showFiscalNumberDialog(cont, new PrintSuccessCallback(this, foDoc, bShowGreeting, bShowLogo, nPosLogoResId));
        }
    }

    @Override
    public void onError(Object feProblem) {
        // Stays at this default unless the problem is a VolleyError or a device failure result; a
        // device failure code gets a prefix.
        String errorCode = "No code available";
        if (feProblem instanceof VolleyError) {
            errorCode = ErrorReporter.getCode((VolleyError) feProblem);
        } else if (feProblem instanceof NewCasFiscal.CasResult.Failure) {
            errorCode = "NewCas code: " + ((NewCasFiscal.CasResult.Failure) feProblem).getCode();
        }

        Analytics.logEvent("papp_document_error_created", "KKT", DeviceMode.getMode(), "code", errorCode, "error", ErrorReporter.getCode(feProblem)+"", "uuid", document.getUuid(), "number", document.getNumber());

        // Errors while dismissing or building the alert are printed, not rethrown.
        try {
            if (this.progressDialog.isShowing())
                this.progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(cont);
            final Resources res = LibApp.getAppResources();
            final String prefix = res.getString(R.string.msg_error_print)+" ";
            builder.setTitle(prefix+errorCode);
            builder.setMessage(ErrorReporter.getDetails(feProblem));
            // Not cancelable, so the alert closes only through its retry button.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.btn_retry, (dialog1, which) -> retryPrint(cont, document, flagOne, flagTwo, amount, dialog1, which));
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(final String foNewFiscalId) {
        Analytics.logEvent("papp_document_created", "KKT", DeviceMode.getMode(), "uuid", document.getUuid(), "number", document.getNumber());
        // A failing dismiss is printed so it cannot stop the document from being saved.
        try {
            if (this.progressDialog.isShowing())
                this.progressDialog.dismiss();
        } catch(Exception e) {
            e.printStackTrace();
        }
        Log.d("FrgMain", "onSuccess: fiscal id" + foNewFiscalId);
        // The fiscal sign and flag are set before the handoff so either save path sees a
        // fiscalized document.
        this.document.setFiscalSign(foNewFiscalId);
        this.document.setFiscalized(true);
        // An empty map is passed on; nothing here fills it.
        TreeMap<Integer, String> transferOnSave = new TreeMap<>();
        if (LibHelper.isIntegrationConfigured() && this.document.isUdsRequired()) {
            this.fragment.saveDocumentWithProgress(this.document, this.flagOne, this.flagTwo, this.amount, false, true, transferOnSave);
        } else {
            this.fragment.finalizeDocument(document, this.flagOne, this.flagTwo, this.amount, false, true, transferOnSave);
        }
    }

    final MainFragment fragment;
    final Document document;
    final ProgressDialog progressDialog;
    /**
     * flagOne, flagTwo and amount are passed unchanged to the MainFragment save methods and to the
     * retry callback.
     */
    final boolean flagOne;
    final boolean flagTwo;
    final Integer amount;
    final android.content.Context cont;

    FiscalResultListener(MainFragment foFragment, final Document foDoc, ProgressDialog foProgressDlg, final boolean bFlOne, final boolean bFlTwo, final Integer nAmount, android.content.Context foContext) {
        this.fragment = foFragment;
        this.document = foDoc;
        this.progressDialog = foProgressDlg;
        this.flagOne = bFlOne;
        this.flagTwo = bFlTwo;
        this.amount = nAmount;
        this.cont = foContext;
    }

}

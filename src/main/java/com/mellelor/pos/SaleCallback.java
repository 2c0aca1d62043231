/*
 * Receives the outcome of a fiscal sale request for a document in ActReturnBySale. On success it
 * closes the progress dialog, stores the returned string as the fiscal sign and follows the same
 * print-or-save path as RetryListener. On error it logs an analytics event and shows a
 * non-cancelable dialog whose only button leads to onRetryChosen. For a NewCasFiscal device,
 * onRetryChosen asks the user for the fiscal number and hands it to RetryListener.
 */
package com.mellelor.pos;

import app.model.Document;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.Callbacks;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import fiscal.newcas.NewCasFiscal;

import analytics.Analytics;

import java.util.List;

import w0.ErrorReporter;

class SaleCallback implements Callbacks.SaleListener{
    final ActReturnBySale sale;
    final ProgressDialog progressDialog;
    final Document document;
    final List list;

    SaleCallback(ActReturnBySale saleRetail, ProgressDialog progressDialog, Document document, List list) {
        this.sale= saleRetail;
        this.progressDialog = progressDialog;
        this.document = document;
        this.list = list;
    }


    /**
     * On any other fiscal device the OK button only closes the dialog, and the sale does not
     * continue.
     */
    private void onRetryChosen(final Document document, final List list, DialogInterface dialog, int which) {
        if(LibApp.getFiscalDevice() instanceof NewCasFiscal)
            ((NewCasFiscal) LibApp.getFiscalDevice()).showFiscalNumberDialog(sale, new RetryListener(this,document,list));
    }

    @Override
    public void onError(Object result) {

        // The code stays "no code available" unless the result is a VolleyError. The message is
        // the code followed by ErrorReporter's details, e.g. code "500" and details "timeout" give
        // "500 timeout".
        String error = "no code available";
        if(result instanceof VolleyError)
            error = ErrorReporter.getCode((VolleyError) result);

        Analytics.logEvent("papp_document_error_created",
                "KKT", DeviceMode.getKkmName(),
                "code", error,
                "error", ErrorReporter.getCode(result)+"",
                "uuid", document.getUuid(),
                "number", document.getNumber()
        );
        String err_mes = error+" "+ErrorReporter.getDetails(result);

        // The dialog work is guarded because the activity may already be gone; a failure is only
        // logged.
        try
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(sale);
            builder.setTitle(R.string.device_error_title);
            builder.setMessage(err_mes);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok, (dialog, which) -> onRetryChosen(document,list,dialog,which));
            builder.show();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSuccess(String result) {
        // The dismiss is guarded on its own, so the fiscal sign is still stored and the sale
        // continues even if dismissing fails.
        try
        {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        } catch(Exception e) {
            e.printStackTrace();
        }
        document.setFiscalSign(result);
        document.setFiscalized(true);
        if(LibHelper.isIntegrationConfigured() && document.isUdsRequired())
            sale.printWithUds(document,list,false,true);
        else if(LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(sale.document.getUdsCode()))
            sale.printWithUdsPrompt(document,list,false,true);
        else
            sale.finishWithSave(document,list,false,true);
    }
}

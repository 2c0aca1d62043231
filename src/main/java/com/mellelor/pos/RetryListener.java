/*
 * Takes a fiscal sign typed by the user after a failed sale call and continues the sale as a
 * successful fiscal response would. The document is marked fiscalized with that sign, then printed
 * with UDS, printed with a UDS prompt, or saved and finished. The prompt branch tests the
 * activity's own document, not the one passed in.
 */
package com.mellelor.pos;

import app.dialog.InputDialog;
import app.model.Document;

import android.text.TextUtils;

import com.mellelor.pos.lib.LibHelper;

import java.util.List;

class RetryListener implements InputDialog.InputListener{
    final SaleCallback saleCallback;
    final Document document;
    final List list;


    RetryListener(SaleCallback saleCallback, Document document, List list) {
        this.saleCallback = saleCallback;
        this.document = document;
        this.list = list;
    }


    @Override
    public void onInput(String text) {
        document.setFiscalSign(text);
        document.setFiscalized(true);
        if(LibHelper.isIntegrationConfigured() && document.isUdsRequired())
            saleCallback.sale.printWithUds(document,list,false,true);
        else if(LibHelper.isIntegrationConfigured() && !TextUtils.isEmpty(saleCallback.sale.document.getUdsCode()))
            saleCallback.sale.printWithUdsPrompt(document,list,false,true);
        else
            saleCallback.sale.finishWithSave(document,list,false,true);

    }
}

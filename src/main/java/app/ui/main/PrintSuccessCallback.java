/*
 * Takes the fiscal number typed in after a failed print, stores it as the document's fiscal sign,
 * marks the document fiscalized and hands it to the MainFragment held by the originating
 * FiscalResultListener. It chooses saveDocumentWithProgress or finalizeDocument by the same rule
 * as FiscalResultListener.onSuccess.
 */
package app.ui.main;

import app.dialog.InputDialog;
import app.model.Document;

import com.mellelor.pos.lib.LibHelper;

import java.util.TreeMap;

class PrintSuccessCallback implements InputDialog.InputListener {

    @Override
    public void onInput(String newValue) {
        // An empty map is passed, as in onSuccess.
        TreeMap<Integer, String> transferOnSale = new TreeMap<>();
        this.document.setFiscalSign(newValue);
        this.document.setFiscalized(true);

        if (LibHelper.isIntegrationConfigured() && this.document.isUdsRequired()) {
            listener.fragment.saveDocumentWithProgress(this.document, this.withGreeting, this.showLogo, this.posLogo, false, true, transferOnSale);
        } else {
            listener.fragment.finalizeDocument(document, this.withGreeting, this.showLogo, this.posLogo, false, true, transferOnSale);
        }
    }

    final FiscalResultListener listener;
    final Document document;
    final boolean withGreeting, showLogo;
    final Integer posLogo;

    PrintSuccessCallback(FiscalResultListener listener, Document foDoc, boolean bShowGreeting, boolean bShowLogo, Integer nPosLogoResId) {
        this.listener = listener;
        this.document = foDoc;
        this.withGreeting = bShowGreeting;
        this.showLogo = bShowLogo;
        this.posLogo = nPosLogoResId;
    }

}

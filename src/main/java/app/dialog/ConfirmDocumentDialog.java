/*
 * Asks the user to confirm a document and cannot be dismissed except through its two buttons.
 * Cancel sends action 2131362204 with the arguments as given. Confirm marks the Document in the
 * arguments as fully paid, copies the code argument into it and sends action 2131362207 with that
 * bundle.
 */
package app.dialog;

import app.model.Document;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.mellelor.pos.lib.LibHelper;

public class ConfirmDocumentDialog extends DialogFragmentBase {
    public ConfirmDocumentDialog() {
    }

    private void onCancelClick(DialogInterface dialog, int buttonId) {
        this.dismiss();
        this.sendDialogAction(2131362204, this.getArguments());
    }

    private void onConfirmClick(DialogInterface dialog, int buttonId) {
        Document doc;
        Bundle result = this.getArguments();
        Bundle args = result;
        // Without arguments a fresh Bundle is used, so confirm still sends a non-null bundle, just
        // without a document.
        if (result == null) {
            args = new Bundle();
        }

        doc = (Document) args.getSerializable("arg_doc");
        if (doc != null) {
            // Marks the document paid in full: total 1500.0 gives paid 1500.0, received 1500.0,
            // change 0.0; the one new payment carries no payment details.
            doc.setPaidAmount(doc.getTotal());
            doc.setReceivedAmount(doc.getTotal());
            doc.setChangeAmount(0.0);
            // If the key is absent, the default given here is stored.
            doc.setUdsCode(args.getString("arg_uds_code", ""));
            // Writes the updated document back under the same key, so receivers read it from the
            // bundle they get.
            args.putSerializable("arg_doc", doc);
        }

        this.dismiss();
        this.sendDialogAction(2131362207, args);
    }

    public static ConfirmDocumentDialog newInstance(Bundle arg) {
        ConfirmDocumentDialog fragment = new ConfirmDocumentDialog();
        // A null argument leaves the arguments unset, which onConfirmClick handles.
        if (arg != null) {
            fragment.setArguments(arg);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocking cancel on the fragment and on the builder stops back presses and outside taps
        // from closing it, so a reply is sent only through a button.
        this.setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = this.getContext();
        if (ctx == null) {
            throw new NullPointerException("ctx == null");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setCancelable(false);
            // Both the title and the message format the integration name into their string
            // resources.
            builder.setTitle(this.getString(2131952609, new Object[]{LibHelper.getIntegrationName()}));
            builder.setMessage(this.getString(2131952611, new Object[]{LibHelper.getIntegrationName()}));
            builder.setNegativeButton(2131952210, (dialog, which) -> {
                this.onCancelClick(dialog, which);
            });
            builder.setPositiveButton(2131952206, (dialog, which) -> {
                this.onConfirmClick(dialog, which);
            });
            return builder.create();
        }
    }
}

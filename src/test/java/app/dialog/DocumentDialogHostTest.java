/*
 * Opens the sale-side dialogs in a bare host activity and checks what each one hands back through
 * onDialogResult. The host sends LOYALTY and DIAGNOSTICS to their own fragments and any other id
 * to ConfirmDocumentDialog. It tags each fragment with its id, keeps only the last result and
 * ignores cancellations. Documents go into and come out of the dialogs as Serializable extras
 * under arg_doc, and dialog(id) idles the main looper before the tag lookup, so a null return
 * means the dialog was dismissed.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mellelor.pos.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Document;
import app.ui.base.DialogHandler;

/** The sale-side dialogs through a host that implements the one DialogHandler, as ActMain does. */
@RunWith(RobolectricTestRunner.class)
public class DocumentDialogHostTest {

    /** ActMain's ids: the integration's document confirmation, the loyalty discount, the diagnostics. */
    static final int CONFIRM_DOC = 2131362263, LOYALTY = 2131362279, DIAGNOSTICS = 2131362222;

    public static class Host extends FragmentActivity implements DialogHandler {
        int dialogId, resultId;
        Bundle result;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void openDialog(int id, Bundle args) {
            if (args == null) args = new Bundle();
            args.putInt("arg_dialog_id", id);
            DialogFragment dialog = id == LOYALTY ? LoyaltyDiscountDialog.newInstance(args)
                    : id == DIAGNOSTICS ? DiagnosticsDialog.newInstance(args)
                    : ConfirmDocumentDialog.newInstance(args);
            dialog.show(getSupportFragmentManager(), String.valueOf(id));
        }

        @Override
        public void onDialogResult(int dialogId, int resultId, Bundle args) {
            this.dialogId = dialogId;
            this.resultId = resultId;
            this.result = args;
        }

        /**
         * Left empty because none of these tests checks a cancel.
         */
        @Override
        public void onDialogCancel(int dialogId, int resultId, Bundle args) {
        }

        DialogFragment dialog(int id) {
            shadowOf(Looper.getMainLooper()).idle();
            return (DialogFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        }
    }

    private Host host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void confirmDocumentIsNotCancelableAndPaysTheDocumentInFullOnConfirm() {
        // A bare document with a total of 1500 and no payments. Confirming should pay it in full,
        // 1500 paid against 1500 due, which leaves a change of 0.
        Document doc = new Document();
        doc.setTotal(1500.0);
        Bundle args = new Bundle();
        args.putSerializable("arg_doc", doc);
        args.putString("arg_uds_code", "777");
        host.openDialog(CONFIRM_DOC, args);
        DialogFragment fragment = host.dialog(CONFIRM_DOC);
        // The dialog is not cancelable, so back or a tap outside cannot close it without an
        // answer.
        assertFalse(fragment.isCancelable());

        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ActMain's 2131362263 branch acts on 2131362207.
        assertEquals(CONFIRM_DOC, host.dialogId);
        assertEquals(2131362207, host.resultId);
        // The document comes back under arg_doc with its paid amount, its change and the code
        // passed in set on it.
        Document paid = (Document) host.result.getSerializable("arg_doc");
        assertEquals(1500.0, paid.getPaidAmount(), 0.001);
        assertEquals(0.0, paid.getChange(), 0.001);
        assertEquals("777", paid.getUdsCode());
        assertNull(host.dialog(CONFIRM_DOC));
    }

    @Test
    public void loyaltyRefusesMissingCustomerDataThenReturnsTheDiscountedDocument() {
        Bundle args = new Bundle();
        // First pass: a document with no customer data of any kind.
        args.putSerializable("arg_doc", new Document());
        args.putBoolean("arg_uds_customer_is_phone", true);
        host.openDialog(LOYALTY, args);
        // No button is pressed here: the dialog answers by itself while it starts, and it is gone
        // once the looper is idle.
        shadowOf(Looper.getMainLooper()).idle();
        // ActMain shows the error (or the customer form) on 2131362204.
        assertEquals(LOYALTY, host.dialogId);
        assertEquals(2131362204, host.resultId);
        assertNull(host.dialog(LOYALTY));

        // With 50 points held, a maxPoints of 30 for the purchase and 100 paid, the dialog offers
        // 30.00 as the discount.
        Document doc = new Document();
        doc.setPaidAmount(100.0);
        args = new Bundle();
        args.putSerializable("arg_doc", doc);
        args.putString("arg_uds_code", "123456");
        // The company JSON holds only the base discount policy, and the customer JSON holds only
        // the fields this dialog reads.
        args.putString("arg_uds_company", "{\"baseDiscountPolicy\":\"CHARGE_SCORES\"}");
        args.putString("arg_uds_customer", "{\"user\":{\"displayName\":\"Ann\",\"participant\":{\"points\":50,"
                + "\"cashbackRate\":5}},\"purchase\":{\"maxPoints\":30}}");
        host.openDialog(LOYALTY, args);
        AlertDialog dialog = (AlertDialog) host.dialog(LOYALTY).getDialog();
        EditText input = dialog.findViewById(R.id.input_discount);
        assertEquals("30.00", input.getText().toString());
        // Confirming without editing the field applies the offered 30 as the document's loyalty
        // discount and carries the code through.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2131362207, host.resultId);
        Document result = (Document) host.result.getSerializable("arg_doc");
        assertEquals(30.0, result.getLoyaltyDiscount(), 0.001);
        assertEquals("123456", result.getUdsCode());
    }

    @Test
    public void diagnosticsFailsTheFiscalPrinterWithoutARegisterAndContinueReachesTheHost() {
        host.openDialog(DIAGNOSTICS, null);
        View v = host.dialog(DIAGNOSTICS).getView();
        // No register selected: the fiscal printer row shows its failure at once.
        assertEquals(View.VISIBLE, v.findViewById(R.id.llFiscalPrinterInfo).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.pbFiscalPrinterProgress).getVisibility());

        // Continue closes the dialog and answers with btnContinue as the result id.
        v.findViewById(R.id.btnContinue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ActMain refreshes its drawer on any answer of 2131362222.
        assertEquals(DIAGNOSTICS, host.dialogId);
        assertEquals(R.id.btnContinue, host.resultId);
        assertNull(host.dialog(DIAGNOSTICS));
    }
}

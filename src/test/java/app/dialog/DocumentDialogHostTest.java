package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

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

    /** ActMain's ids: the integration's document confirmation. */
    static final int CONFIRM_DOC = 2131362263;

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
            DialogFragment dialog = ConfirmDocumentDialog.newInstance(args);
            dialog.show(getSupportFragmentManager(), String.valueOf(id));
        }

        @Override
        public void onDialogResult(int dialogId, int resultId, Bundle args) {
            this.dialogId = dialogId;
            this.resultId = resultId;
            this.result = args;
        }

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
        Document doc = new Document();
        doc.setTotal(1500.0);
        Bundle args = new Bundle();
        args.putSerializable("arg_doc", doc);
        args.putString("arg_uds_code", "777");
        host.openDialog(CONFIRM_DOC, args);
        DialogFragment fragment = host.dialog(CONFIRM_DOC);
        assertFalse(fragment.isCancelable());

        ((AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ActMain's 2131362263 branch acts on 2131362207.
        assertEquals(CONFIRM_DOC, host.dialogId);
        assertEquals(2131362207, host.resultId);
        Document paid = (Document) host.result.getSerializable("arg_doc");
        assertEquals(1500.0, paid.getPaidAmount(), 0.001);
        assertEquals(0.0, paid.getChange(), 0.001);
        assertEquals("777", paid.getUdsCode());
        assertNull(host.dialog(CONFIRM_DOC));
    }
}

/*
 * Runs each dialog fragment under a minimal FragmentActivity that opens dialogs by id and records
 * what comes back through DialogHandler. openDialog puts the id into the arguments under
 * arg_dialog_id and shows the fragment tagged with that id as a string. dialog(id) idles the main
 * looper before looking up the tag, so a null return means the dialog has been dismissed. Each
 * test taps a dialog's buttons, then checks the dialog id, the result id and the returned Bundle,
 * along with any preferences the dialog writes or clears.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.base.DialogHandler;

/**
 * The dialogs through a host that implements the one DialogHandler, as ActStart and ActMain do:
 * each answer must arrive with the dialog's id and the result id the host's branch tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogHostTest {

    /** ActStart's login; ActMain's document comment, logout confirmation, activation code, lock. */
    static final int LOGIN = 1, COMMENT = 2131362217, LOGOUT = 2131362240, CODE = 2131362233,
            LOCK = 2131362196, STORES = 2131362264;

    /**
     * Keeps only the latest result and the latest cancelled dialog id. A resultId of 0 means no
     * result has arrived yet, and the tests use that to show a click was refused.
     */
    public static class Host extends FragmentActivity implements DialogHandler {
        int dialogId, resultId, cancelledId;
        Bundle result;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, the order Android needs for the theme to
            // apply to this activity and to the dialogs it inflates.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void openDialog(int id, Bundle args) {
            // A null args gets a fresh Bundle so the id always has somewhere to go. A Bundle that
            // is passed in is changed in place, so a caller that reuses it already carries the id
            // on the next opening.
            if (args == null) args = new Bundle();
            args.putInt("arg_dialog_id", id);
            // Any id other than the five listed falls through to ConfirmDialog, which is how
            // LOGOUT is shown.
            DialogFragment dialog = id == LOGIN ? LoginDialog.newInstance(args)
                    : id == COMMENT ? TextInputDialog.newInstance(args)
                    : id == CODE ? SingleInputDialog.newInstance(args)
                    : id == LOCK ? PasswordDialog.newInstance(args)
                    : id == STORES ? StoreSelectionDialog.newInstance(args)
                    : ConfirmDialog.newInstance(args);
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
            cancelledId = dialogId;
        }

        /**
         * Idling first runs pending fragment transactions, so a dialog just shown is found and one
         * just dismissed is not.
         */
        DialogFragment dialog(int id) {
            shadowOf(Looper.getMainLooper()).idle();
            return (DialogFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        }
    }

    private Host host;

    @Before
    public void setUp() {
        // setup() brings the activity to the resumed state, so the fragment transactions started
        // by openDialog can commit.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @Test
    public void loginRefusesEmptyFieldsThenReachesTheLoginBranch() {
        SharedPreferences prefs = LibApp.getPreferences();
        // A stored password is set up front so the test can show that a successful login removes
        // it.
        prefs.edit().putString("pref_pass", "old").commit();
        host.openDialog(LOGIN, null);
        View v = host.dialog(LOGIN).getView();

        // OK with both fields empty sends no result: resultId keeps its initial 0, both input
        // layouts show the empty-field error, and the dialog stays open.
        v.findViewById(R.id.dialogOkBtn).performClick();
        assertEquals(0, host.resultId);
        String empty = host.getString(R.string.errMessageEmpty);
        assertEquals(empty, ((TextInputLayout) v.findViewById(R.id.loginInputLayout)).getError());
        assertEquals(empty, ((TextInputLayout) v.findViewById(R.id.passwordInputLayout)).getError());
        assertNotNull(host.dialog(LOGIN));

        ((EditText) v.findViewById(R.id.loginInput)).setText(" cashier ");
        ((EditText) v.findViewById(R.id.passwordInput)).setText("secret");
        v.findViewById(R.id.dialogOkBtn).performClick();
        // ActStart goes on to the login job only on dialogOkBtn.
        assertEquals(LOGIN, host.dialogId);
        assertEquals(R.id.dialogOkBtn, host.resultId);
        // The login typed as " cashier " arrives as "cashier" because the spaces are trimmed; the
        // password comes back exactly as typed.
        assertEquals("cashier", host.result.getString("arg_login"));
        assertEquals("secret", host.result.getString("arg_pass"));
        assertEquals("cashier", prefs.getString("pref_login", ""));
        assertFalse(prefs.contains("pref_pass"));
        assertNull(host.dialog(LOGIN));
    }

    @Test
    public void textInputReturnsTheTrimmedTextOnThePositiveButton() {
        Bundle args = new Bundle();
        args.putString("arg_dialog_msg", "old note");
        host.openDialog(COMMENT, args);
        // This dialog is an AlertDialog, so its field and buttons are reached through getDialog(),
        // not getView() as in the layout-based dialogs.
        AlertDialog dialog = (AlertDialog) host.dialog(COMMENT).getDialog();
        EditText field = dialog.findViewById(R.id.editText1);
        assertEquals("old note", field.getText().toString());

        field.setText("  new note ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click handling and the dismissal finish before the host's
        // fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        // ActMain sets the document message on -1.
        assertEquals(COMMENT, host.dialogId);
        assertEquals(AlertDialog.BUTTON_POSITIVE, host.resultId);
        // "  new note " comes back as "new note", trimmed at both ends.
        assertEquals("new note", host.result.getString("arg_dialog_msg"));
    }

    @Test
    public void confirmReportsItsOkButtonAndACancelReachesTheHost() {
        Bundle args = new Bundle();
        args.putString("arg_dialog_title", "Logout?");
        host.openDialog(LOGOUT, args);
        View v = host.dialog(LOGOUT).getView();
        assertEquals("Logout?", ((TextView) v.findViewById(R.id.dialogTitle)).getText().toString());

        v.findViewById(R.id.dialogOkBtn).performClick();
        // ActMain logs out on dialogOkBtn from dialog 2131362240.
        assertEquals(LOGOUT, host.dialogId);
        assertEquals(R.id.dialogOkBtn, host.resultId);
        // The returned Bundle still holds the title that was passed in, so the host gets its own
        // arguments back with the answer.
        assertEquals("Logout?", host.result.getString("arg_dialog_title"));
        assertNull(host.dialog(LOGOUT));

        // The same args, which already hold arg_dialog_id from the first opening, are reused for
        // the second one.
        host.openDialog(LOGOUT, args);
        // Cancelling the underlying dialog reaches onDialogCancel, not onDialogResult, and the
        // cancelled id is recorded separately.
        host.dialog(LOGOUT).getDialog().cancel();
        // Either outcome passes: the fragment may already be removed, or it may still be present
        // but no longer visible.
        assertTrue(host.dialog(LOGOUT) == null || !host.dialog(LOGOUT).isVisible());
        assertEquals(LOGOUT, host.cancelledId);
    }

    @Test
    public void singleInputRefusesAnEmptyCode() {
        host.openDialog(CODE, null);
        View v = host.dialog(CODE).getView();
        ((EditText) v.findViewById(R.id.dialogInput)).setText("   ");
        v.findViewById(R.id.dialogOkBtn).performClick();
        assertEquals(0, host.resultId);
        assertEquals(host.getString(R.string.errMessageEmpty),
                ((TextInputLayout) v.findViewById(R.id.dialogInputLayout)).getError());

        ((EditText) v.findViewById(R.id.dialogInput)).setText(" A1B2 ");
        v.findViewById(R.id.dialogOkBtn).performClick();
        // ActMain starts the activation with the code on dialogOkBtn.
        assertEquals(CODE, host.dialogId);
        assertEquals(R.id.dialogOkBtn, host.resultId);
        // " A1B2 " comes back trimmed as "A1B2" under arg_dialog_msg.
        assertEquals("A1B2", host.result.getString("arg_dialog_msg"));
    }

    @Test
    public void screenLockRefusesAWrongPasswordAndUnlocksOnTheStoredOne() {
        SharedPreferences prefs = LibApp.getPreferences();
        // The lock checks the typed password against the stored pref_pass; pref_login is stored
        // alongside it.
        prefs.edit().putString("pref_login", "cashier").putString("pref_pass", "1234").commit();
        host.openDialog(LOCK, null);
        View v = host.dialog(LOCK).getView();
        // Just opening the lock sets pref_blocked, and the flag stays until the right password
        // clears it.
        assertTrue(prefs.getBoolean("pref_blocked", false));

        ((EditText) v.findViewById(R.id.et_password)).setText("0000");
        v.findViewById(R.id.ok).performClick();
        assertEquals(0, host.resultId);
        assertEquals(host.getString(R.string.err_incorrect_password),
                ((TextInputLayout) v.findViewById(R.id.passwordLayout)).getError());

        ((EditText) v.findViewById(R.id.et_password)).setText("1234");
        v.findViewById(R.id.ok).performClick();
        // ActMain syncs on R.id.ok from the lock and logs out on R.id.cancel.
        assertEquals(LOCK, host.dialogId);
        assertEquals(R.id.ok, host.resultId);
        assertFalse(prefs.contains("pref_blocked"));
    }

    @Test
    public void storeListPicksTheTappedRowAndClosingPicksNothing() {
        // The stores go into the Bundle as a Serializable ArrayList under arg_list.
        java.util.ArrayList<app.model.Store> stores = new java.util.ArrayList<>();
        stores.add(new app.model.Store("s1", "Main"));
        stores.add(new app.model.Store("s2", "Branch"));
        Bundle args = new Bundle();
        args.putSerializable("arg_list", stores);
        host.openDialog(STORES, args);
        // Cancel answers with btnCancel and a Bundle whose arg_object is null.
        host.dialog(STORES).getView().findViewById(R.id.btnCancel).performClick();
        assertEquals(R.id.btnCancel, host.resultId);
        assertNull(host.result.getSerializable("arg_object"));

        host.openDialog(STORES, args);
        android.widget.ListView list = host.dialog(STORES).getView().findViewById(R.id.list);
        // The row passed is the adapter's view for position 1, so the answer should be btnConfirm
        // with the second store, s2, under arg_object.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(R.id.btnConfirm, host.resultId);
        assertEquals("s2", ((app.model.Store) host.result.getSerializable("arg_object")).getId());
    }
}

package app.ui.base;

import android.os.Bundle;

/**
 * The host of the app's dialogs: the activity opens them by id and receives their answers.
 * Every dialog reports with its own dialog id (arg_dialog_id), the id of the button or outcome,
 * and a Bundle of values.
 */
public interface DialogHandler {

    /** Shows the dialog registered for dialogId; args become its arguments. */
    void openDialog(int dialogId, Bundle args);

    /** A dialog's answer: which dialog, which button or outcome, and its values. */
    void onDialogResult(int dialogId, int resultId, Bundle args);

    /** The dialog was cancelled (back key or a touch outside) without an answer. */
    default void onDialogCancel(int dialogId, int resultId, Bundle args) {
    }
}

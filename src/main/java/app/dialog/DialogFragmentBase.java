/*
 * Base for the app's dialog fragments: it takes the host activity as the result handler, keeps a
 * dialog id, title and message across recreation, and forwards each outcome tagged with that id.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import k0.Logger2;

import app.ui.base.DialogHandler;

public class DialogFragmentBase extends DialogFragment {
    // data
    private String message;
    private String title;
    /**
     * Stays 0 when no arg_dialog_id is given; every result and cancel report carries it.
     */
    private int dialogId = 0;
    // internal
    private DialogHandler handler;

    /**
     * sendDialogAction, sendDialogEvent and sendDialogResult forward in the same way; only the
     * name of the second parameter differs.
     */
    protected void sendDialogAction(int id, Bundle args) {
        if (handler != null)
            handler.onDialogResult(dialogId, id, args);
        else
            Logger2.error("mDialogHandler == null");
    }
    protected void sendDialogEvent(int eventId, Bundle args) {
        if (handler != null)
            handler.onDialogResult(dialogId, eventId, args);
        else
            Logger2.error("mDialogHandler == null");
    }
    protected void sendDialogResult(int resultId, Bundle args) {
        if (handler != null)
            handler.onDialogResult(dialogId, resultId, args);
        else
            Logger2.error("mDialogHandler == null");
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement DialogHandler; if the cast fails, it is rethrown
            // with the activity named in the message.
            handler = (DialogHandler) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity +
                " должен реализовывать интерфейс DialogHandler");
        }
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel by back press or outside tap reports 0 as the action, with the original
        // arguments.
        if (handler != null)
            handler.onDialogCancel(dialogId, 0, getArguments());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is used in preference to the arguments; a missing title or message becomes
        // an empty string.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        if (savedInstanceState != null) {
            dialogId = savedInstanceState.getInt("arg_dialog_id", 0);
            title = savedInstanceState.getString("arg_dialog_title", "");
            message = savedInstanceState.getString("arg_dialog_msg", "");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        handler = null;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the argument keys, so onCreate reads them back the same way.
        outState.putInt("arg_dialog_id", dialogId);
        outState.putString("arg_dialog_title", title);
        outState.putString("arg_dialog_msg", message);
    }
    public int getDialogId() {
        return dialogId;
    }
    public String getMessage() {
        return message;
    }
    public String getTitle() {
        return title;
    }
}

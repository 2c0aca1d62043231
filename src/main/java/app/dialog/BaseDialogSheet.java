package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.ui.base.DialogHandler;
import com.mellelor.pos.R;
import k0.Logger2;

//region | DESCRIPTION
/**
 * Базовый класс для диалоговых окон,
 * отвечающий за работу с аргументами
 */
//endregion

public abstract class BaseDialogSheet extends BottomSheetDialogFragment {

   private DialogHandler handler;
   private int dialogId = 0;
   private String title2, message2 ;

    /**
     * Returns one third of the default display width in pixels. For example, a 1200 px wide screen
     * gives 400.
     */
    public static int dialogWidth(Dialog dialog)
    {
        WindowManager wm = (WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels / 3;
    }

    /**
     * Called from onStart, once the window is shown, so a subclass keeps its own show listener. Only tablets get the narrowed, full-height
     * window; on other devices the sheet keeps its default size.
     */
    private static void applyWidth(Dialog d, DialogInterface dialog)
    {
        if (LibHelper.isTablet())
        {
            Window window = d.getWindow();
            if (window != null)
                window.setLayout(dialogWidth(d), ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    protected abstract Dialog buildDialog();

    @Override
    public void onAttach(Activity ctx)
    {
        super.onAttach(ctx);
        try
        {
            // The host activity must implement DialogHandler. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            this.handler = (DialogHandler) ctx;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(ctx + " должен реализовывать интерфейс DialogHandler");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is preferred over arguments so the values survive recreation. Missing keys
        // give id 0 and empty title and message.
        Bundle data = savedInstanceState != null
                ? savedInstanceState
                : getArguments();

        if (data != null) {
            dialogId = data.getInt("arg_dialog_id", 0);
            title2 = data.getString("arg_dialog_title", "");
            message2 = data.getString("arg_dialog_msg", "");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return applyStyle(buildDialog());
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (getDialog() != null)
            applyWidth(getDialog(), getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (handler != null)
            handler.onDialogCancel(dialogId, 0, getArguments());
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that events sent after detach are logged rather than delivered.
        handler = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("arg_dialog_id", dialogId);
        outState.putString("arg_dialog_title", title2);
        outState.putString("arg_dialog_msg", message2);
    }

    /**
     * Every result carries dialogId so the handler can tell which dialog sent it.
     */
    protected void sendDialogEvent(int action, Bundle data) {
        if (handler != null)
            handler.onDialogResult(dialogId, action, data);
        else
            Logger2.error("mDialogHandler == null" );
    }

    protected Dialog applyStyle(Dialog dialog)
    {
        // The dialog's window must contain a view with id container; its background is made
        // transparent.
        // Make bkg transparent
        dialog
                .getWindow()
                .findViewById(R.id.container)
                .setBackgroundResource(android.R.color.transparent);

        return dialog;
    }

}

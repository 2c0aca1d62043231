/*
 * Shows sync progress in a dialog that a back press or an outside tap cannot close. Its owner
 * feeds state codes to onSyncStateChanged. The bar follows states up to its maximum of 17, and the
 * status line shows the string resource picked for that state. End states are passed on to the
 * listener before the dialog closes. Cancel logs an analytics event, sends btnCancel and closes
 * the dialog.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import k0.Logger2;

import analytics.Analytics;

public class SyncProgressDialog extends DialogFragmentBase {

    /**
     * Both views are null until onCreateView runs, so onSyncStateChanged checks them before use.
     */
    private ProgressBar progressBar;
    private TextView statusText;


    /* Конструктор диалога */
    public static SyncProgressDialog newInstance(final Bundle args) {
        final SyncProgressDialog f = new SyncProgressDialog();
        f.setCancelable(false);
        if (args != null) f.setArguments(args);
        return f;
    }


    @NonNull
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.layout_dialog_sync_progress, container, false);
        final TextView txtDialogTitle = (TextView) view.findViewById(R.id.txtDialogTitle);
        txtDialogTitle.setText(R.string.synchronization);

        this.progressBar = (ProgressBar) view.findViewById(R.id.prgSyncProgressbar);
        // State n fills n/17 of the bar; state 5 shows 5 of 17 steps.
        this.progressBar.setMax(17);
        this.progressBar.setProgress(0);

        this.statusText = (TextView) view.findViewById(R.id.txtDialogStatus);


        /* Обработчик нажатия на кнопку Отмена */

        final SyncProgressDialog self = this;
        view.findViewById(R.id.btnCancel)
                .setOnClickListener(v -> self.onCancelClick(v)); // Пользователь нажал отмену

        return view;

    }


    /* Закрыть диалог после нажатия на кнопку Отмена */
    private void onCancelClick(final View view) {
        Analytics.logEvent("sync_canceled");
        statusText.setText(R.string.cancel);
        sendDialogAction(R.id.btnCancel, new Bundle());
        // Allowed after the host has saved its state, where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }


    public void onSyncStateChanged(final int state) {

        // State 18, or any larger code, is past the maximum and leaves the bar where it was.
        if (this.progressBar != null && state <= this.progressBar.getMax()) {
            this.progressBar.setProgress(state);
        }

        int status = 2131952728;
        switch (state) {
            case 1:
                status = 2131952743;
                break;
            case 2:
                status = 2131952746;
                break;
            case 3:
                status = 2131952744;
                break;
            case 4:
                status = 2131952724;
                break;
            case 5:
                status = 2131952733;
                break;
            case 6:
                status = 2131952725;
                break;
            case 7:
                status = 2131952727;
                break;
            case 8:
                status = 2131952723;
                break;
            case 9:
                status = 2131952721;
                break;
            case 10:
                status = 2131952732;
                break;
            case 11:
                status = 2131952734;
                break;
            case 12:
                status = 2131952729;
                break;
            case 14:
                status = 2131952730;
                break;
            case 15:
                status = 2131952731;
                break;
            // These states keep the initial status text. 13, 16 and 17 also move the bar, while 20
            // is past the maximum and changes nothing there.
            case 13:
            case 16:
            case 17:
            case 20:
                break;
            // Завершающие состояния передаются слушателю и закрывают диалог
            case 0:
            case 18:
            case 2131363259:
            case 2131363260:
            case 2131363261:
            case 2131363262:
                // The state code itself goes out as the action id with the arguments. The status
                // line then gets the same text as an unknown state.
                sendDialogAction(state, getArguments());
                dismissAllowingStateLoss();
                status = 2131952548;
                break;
            default:
                // Unknown codes are logged and not forwarded, so the dialog stays open.
                Logger2.warn("Состояние синхронизации не обработано: '" + state + "'");
                status = 2131952548;
                break;
        }

        if(this.statusText != null) {
            this.statusText.setText(status);
        }
    }
}

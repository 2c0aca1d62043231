/*
 * Shows a title and message with three buttons. Each button sends its own view id (btnPositive,
 * btnSecond or btnNegative) with the fragment's arguments unchanged, then dismisses, so the
 * listener tells the choices apart by that id alone.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

public class ThreeChoiceDialog extends DialogFragmentBase {

    // Статический конструктор
    public static ThreeChoiceDialog newInstance(final Bundle args) {
        final ThreeChoiceDialog f = new ThreeChoiceDialog();
        if (args != null) f.setArguments(args);
        return f;
    }


    /* Конструктор диалога */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Needs an attached activity. The layout is inflated without a parent because the dialog
        // window does not exist yet.
        final View content = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_three_choices, null, false);
        ((TextView) content.findViewById(R.id.txtDialogTitle)).setText(getTitle());
        ((TextView) content.findViewById(R.id.txtDialogMessage)).setText(getMessage());

        final ThreeChoiceDialog self = this;
        content.findViewById(R.id.btnPositive)
                .setOnClickListener(v -> self.onFirstChoiceClick(v));

        content.findViewById(R.id.btnSecond)
                .setOnClickListener(v -> self.onSecondChoiceClick(v));

        content.findViewById(R.id.btnNegative)
                .setOnClickListener(v -> self.onThirdChoiceClick(v));

        // The builder gets no title or buttons of its own; all text and buttons come from the
        // inflated layout.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(content);
        return builder.create();
    }


    /* Закрыть диалог с выбором первой опции */
    private void onFirstChoiceClick(final View view) {
        // The action is sent before dismiss. It carries the arguments as given to newInstance, or
        // null when none were given.
        sendDialogAction(R.id.btnPositive, getArguments());
        dismiss();
    }


    /* Закрыть диалог с выбором дополнительной опции */
    private void onSecondChoiceClick(final View view) {
        sendDialogAction(R.id.btnSecond, getArguments());
        dismiss();
    }


    /* Закрыть диалог с выбором третьей опции */
    private void onThirdChoiceClick(final View view) {
        sendDialogAction(R.id.btnNegative, getArguments());
        dismiss();
    }
}

/*
 * Shows print options as four check items, three radio groups and a sync button; each writes
 * straight to persisted settings as the user taps. onCreateDialog reads the current flags and
 * widths to set the initial checks, then attaches listeners. The first two groups write the print
 * width and the third writes the alternate width. onClick toggles option flags through LibHelper
 * and mirrors them into the check views, except that tapping the first option while it is off
 * sends an action_buy event and closes the dialog. The OK button only dismisses and reports
 * action_select; nothing is held back for it to commit.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibHelper;

import init.AppInitializer;
import w0.AppSettings;

public class PrintSettingsDialog extends DialogFragmentBase
        implements View.OnClickListener {

    /**
     * Kept as fields because onClick updates their checked state after each toggle; they are
     * assigned in onCreateDialog.
     */
    private CheckedTextView fourthOptionView,
            firstOptionView,
            thirdOptionView,
            secondOptionView;

    /**
     * Whether AppInitializer reported itself initialized when the dialog was built; when false,
     * the fourth option and the divider are hidden.
     */
    private boolean featureEnabled;

    /**
     * The settings were already saved by the listeners, so confirming only closes the dialog and
     * passes the arguments back unchanged.
     */
    private void onConfirmClicked(DialogInterface dialog, int which) {
        dismiss();
        sendDialogAction(R.id.action_select, getArguments());
    }

    public static PrintSettingsDialog newInstance(Bundle args) {
        PrintSettingsDialog f = new PrintSettingsDialog();
        // Unlike the other newInstance methods, a null args is passed straight to setArguments.
        f.setArguments(args);
        return f;
    }

    /**
     * The group argument is not read, and ids other than the two listed leave the setting as it
     * was.
     */
    private static void setPrimaryWidth(RadioGroup rg, int id) {
        switch(id) {
            case R.id.fat_text:
                AppSettings.setPrintWidth(58);
                break;
            case R.id.eighty_text:
                AppSettings.setPrintWidth(80);
                break;
        }
    }

    /**
     * Writes the same setting as setPrimaryWidth, so the first and second groups both change one
     * value.
     */
    private static void setSecondaryWidth(RadioGroup rg, int id) {
        switch(id) {
            case R.id.checked_fat_text:
                AppSettings.setPrintWidth(58);
                break;
            case R.id.checked_eighty_text:
                AppSettings.setPrintWidth(80);
                break;
        }
    }

    /**
     * The only group that writes the alternate width.
     */
    private static void setTertiaryWidth(RadioGroup rg, int id) {
        switch(id) {
            case R.id.checked_fat_text2:
                AppSettings.setPrintWidthAlt(58);
                break;
            case R.id.checked_eighty_text2:
                AppSettings.setPrintWidthAlt(80);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v != null ? v.getId() : 0;

        switch (id) {
            case R.id.option_1:
                // Toggling a flag that is on always turns it off, so this branch can only switch
                // the first option off. Turning it on never happens here; the else branch sends
                // action_buy instead.
                if(LibHelper.isFirstOptionEnabled(false)) {
                    LibHelper.setFirstOptionEnabled(!LibHelper.isFirstOptionEnabled(false));
                    firstOptionView.setChecked(LibHelper.isFirstOptionEnabled(false));
                }
                else {
                    // The dialog is dismissed before the event is sent with its arguments.
                    dismiss();
                    sendDialogEvent(R.id.action_buy, getArguments());
                }
                break;
            case R.id.option_2:
                // Reads the flag, writes its inverse, then reads it again for the view, so the
                // check shows the stored value.
                LibHelper.setSecondOptionEnabled(!LibHelper.isSecondOptionEnabled(false));
                secondOptionView.setChecked(LibHelper.isSecondOptionEnabled(false));
                break;
            case R.id.option_3:
                LibHelper.setThirdOptionEnabled(!LibHelper.isThirdOptionEnabled(false));
                thirdOptionView.setChecked(LibHelper.isThirdOptionEnabled(false));
                break;
            case R.id.option_4:
                LibHelper.setFourthOptionEnabled(!LibHelper.isFourthOptionEnabled(false));
                fourthOptionView.setChecked(LibHelper.isFourthOptionEnabled(false));
                break;
            case R.id.btn_sync:
                // Sync closes the dialog and reports its own id with the arguments.
                dismiss();
                sendDialogAction(id, getArguments());
                break;
            default:
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context ctx = getContext();

        if(ctx == null)
            throw new NullPointerException("ctx == null");

        featureEnabled = AppInitializer.getInstance().isInitialized();

        View content = View.inflate(ctx, R.layout.dialog_print_options, null);

        fourthOptionView = content.findViewById(R.id.option_4);
        fourthOptionView.setOnClickListener(this);
        fourthOptionView.setChecked(LibHelper.isFourthOptionEnabled(false));
        fourthOptionView.setVisibility(featureEnabled ? View.VISIBLE : View.GONE);

        firstOptionView = content.findViewById(R.id.option_1);
        firstOptionView.setOnClickListener(this);
        firstOptionView.setChecked(LibHelper.isFirstOptionEnabled(false));

        thirdOptionView = content.findViewById(R.id.option_3);
        thirdOptionView.setOnClickListener(this);
        thirdOptionView.setChecked(LibHelper.isThirdOptionEnabled(false));

        secondOptionView = content.findViewById(R.id.option_2);
        secondOptionView.setOnClickListener(this);
        secondOptionView.setChecked(LibHelper.isSecondOptionEnabled(false));

        View dataSyncBtn = content.findViewById(R.id.btn_sync);
        dataSyncBtn.setOnClickListener(this);

        RadioGroup primaryGroup,
                secondaryGroup,
                tertiaryGroup;

        int printWidth = AppSettings.getPrintWidth();

        // A width other than 58 or 80 leaves both buttons in this group unchecked.
        switch(printWidth) {
            case 58:
                RadioButton primaryBtn = content.findViewById(R.id.fat_text);
                primaryBtn.setChecked(true);
                break;
            case 80:
                RadioButton primarySecBtn = content.findViewById(R.id.eighty_text);
                primarySecBtn.setChecked(true);
                break;
        }

        primaryGroup = content.findViewById(R.id.radio_group);
        // The listener is attached after the initial check, so that setChecked does not write the
        // setting back.
        primaryGroup.setOnCheckedChangeListener((rg, id) -> setPrimaryWidth(rg, id));

        // Reads the same setting as the first group, so the second group starts with the same
        // choice.
        printWidth = AppSettings.getPrintWidth();

        switch(printWidth) {
            case 58:
                RadioButton secondaryOneBtn = content.findViewById(R.id.checked_fat_text);
                secondaryOneBtn.setChecked(true);
                break;
            case 80:
                RadioButton primaryTwoBtn = content.findViewById(R.id.checked_eighty_text);
                primaryTwoBtn.setChecked(true);
                break;
        }

        secondaryGroup = content.findViewById(R.id.radio_group_ten);
        secondaryGroup.setOnCheckedChangeListener((rg, id) -> setSecondaryWidth(rg, id));

        // The third group shows the alternate width, the one it writes.
        printWidth = AppSettings.getPrintWidthAlt();

        switch(printWidth) {
            case 58:
                RadioButton secondaryTwoBtn = content.findViewById(R.id.checked_fat_text2);
                secondaryTwoBtn.setChecked(true);
                break;
            case 80:
                RadioButton primaryThreeBtn = content.findViewById(R.id.checked_eighty_text2);
                primaryThreeBtn.setChecked(true);
                break;
        }

        tertiaryGroup = content.findViewById(R.id.radio_group_fifteen);
        tertiaryGroup.setOnCheckedChangeListener((rg, id) -> setTertiaryWidth(rg, id));

        View divider = content.findViewById(R.id.divider);
        // Hidden together with the fourth option, by the same flag.
        divider.setVisibility(featureEnabled ? View.VISIBLE : View.GONE);

        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);

        // The only button is the negative one, labelled OK, and it runs onConfirmClicked.
        bld.setTitle(R.string.title_print)
                .setView(content)
                .setNegativeButton(R.string.lbl_ok, (dialog, which) -> onConfirmClicked(dialog, which));

        return bld.create();
    }
}

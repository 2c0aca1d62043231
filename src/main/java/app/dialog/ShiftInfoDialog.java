package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.R;

public class ShiftInfoDialog extends DialogFragmentBase implements View.OnClickListener {
    private Button openButton;
    private ProgressBar progressBar;
    private TextView titleView;

    /**
     * Args are passed through as given, including null.
     */
    public static ShiftInfoDialog newInstance(Bundle args) {
        ShiftInfoDialog dialog = new ShiftInfoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Puts the dialog into its loading state: progress shown, retry button and title hidden. It
     * runs on creation and on every retry.
     */
    private void resetViews() {
        progressBar.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        getActivity();
    }

    @Override
    public void onClick(View v) {
        int vId = v != null ? v.getId() : 0;
        if (vId == R.id.button_retry) {
            resetViews();
        } else {
            // Close dismisses first and then reports its id with an empty bundle.
            if (vId == R.id.button_close) {
                dismiss();
                sendDialogAction(vId, new Bundle());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_shift_info, container,false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // On phones the dialog is stretched to full width; tablets keep the default dialog width.
        if (!LibHelper.isTablet()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)view.findViewById(R.id.toolbar_title)).
                setText(R.string.shift_info_checks);
        view.findViewById(R.id.button_close).setOnClickListener(this);
        openButton = view.findViewById(R.id.button_retry);
        openButton.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progress);
        titleView = view.findViewById(R.id.shift_title);

        // Needs the three views assigned above; calling it earlier would dereference null fields.
        resetViews();

        RecyclerView listView = view.findViewById(R.id.list_view);
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL,
                false);
        listView.setLayoutManager(layoutManager);
    }
}

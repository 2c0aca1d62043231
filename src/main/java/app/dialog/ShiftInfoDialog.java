/*
 * Shows the receipts cached locally for one shift, in a full-width dialog on phones. onViewCreated
 * wires the close and retry buttons, puts the views into their loading state and fills the list at
 * once from CacheManager.getDocuments(), filtered by "arg_shift_id". Tapping a receipt or close
 * dismisses the dialog and reports an action to the host; retry rebuilds the list from the cache.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

import app.model.Document;
import w0.CacheManager;
import w0.NumberUtils;

public class ShiftInfoDialog extends DialogFragmentBase implements View.OnClickListener {
    private Button openButton;
    private ProgressBar progressBar;
    private TextView titleView;
    private RecyclerView listView;

    public static ShiftInfoDialog newInstance(Bundle args) {
        ShiftInfoDialog dialog = new ShiftInfoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Loading state: the bar is shown and the retry button and title are hidden; showReceipts
     * reverses all three. The fields must already be bound, so this runs only after onViewCreated
     * has looked them up.
     */
    private void resetViews() {
        progressBar.setVisibility(View.VISIBLE);
        openButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        getActivity();
    }

    @Override
    public void onClick(View v) {
        // Close dismisses first and then sends its id with an empty bundle; retry only rebuilds
        // the list, with no new fetch.
        int vId = v != null ? v.getId() : 0;
        if (vId == R.id.button_retry) {
            resetViews();
            showReceipts();
        } else {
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

        // On phones the window takes the screen width and content height; tablets keep the default
        // size.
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

        resetViews();

        listView = view.findViewById(R.id.list_view);
        // Fixed size tells RecyclerView that changes to its items do not change the list's own
        // dimensions.
        listView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL,
                false);
        listView.setLayoutManager(layoutManager);
        showReceipts();
    }

    /**
     * Lists the receipts of the shift in "arg_shift_id" that the local store holds (the sync that
     * opens this dialog has just brought them), each as its number and total. A tap dismisses the
     * dialog and reports the list's id with the receipt as "arg_object".
     */
    private void showReceipts() {
        // Without arguments or the key, shiftId is null. TextUtils.equals(null, null) is true, so
        // documents whose shift id is null are then listed.
        String shiftId = getArguments() != null ? getArguments().getString("arg_shift_id") : null;
        final List<Document> receipts = new ArrayList<>();
        for (Document document : (List<Document>) CacheManager.getDocuments()) {
            if (TextUtils.equals(shiftId, document.getShiftId())) receipts.add(document);
        }
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_2, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final Document receipt = receipts.get(position);
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(receipt.getNumber());
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(NumberUtils.formatPrice(receipt.getTotal()));
                // The receipt is passed as a Serializable under "arg_object" with R.id.list_view
                // as the action id; the dialog is dismissed before the action is sent.
                holder.itemView.setOnClickListener(v -> {
                    Bundle args = new Bundle();
                    args.putSerializable("arg_object", receipt);
                    dismiss();
                    sendDialogAction(R.id.list_view, args);
                });
            }

            @Override
            public int getItemCount() {
                return receipts.size();
            }
        });
        // Loading ends here even when no document matches and the list is empty.
        progressBar.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
    }
}

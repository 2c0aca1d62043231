/*
 * Dialog fragment that lists the queue of open documents, each row numbered, labelled as current,
 * sale or return, and showing its formatted total. Tapping a row sends the positive action with
 * that document and closes the dialog. The row's remove button drops the document from the adapter
 * and from openDocs, logs an analytics event and sends document_queue_remove_action while the
 * dialog stays open; once the list is empty the dialog closes with the neutral action. The open
 * list and the current document come from saved state or arguments and are written back on save,
 * so removals survive recreation.
 */
package app.dialog;

import com.mellelor.pos.R;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Document;

import com.mellelor.pos.lib.LibHelper;

import analytics.Analytics;
import w0.NumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OpenDocsDialog extends DialogFragmentBase implements View.OnClickListener {
    /**
     * Queue passed in under arg_open_docs_list, never null after onCreate; document is the entry
     * marked as current and may be null.
     */
    private ArrayList openDocs;
    private Document document;

    public static OpenDocsDialog newInstance(Bundle bundle) {
        OpenDocsDialog dlg = new OpenDocsDialog();
        if (null != bundle) {
            dlg.setArguments(bundle);
        }
        return dlg;
    }

    @Override
    public void onClick(View view) {
        // Only the close button is handled here, and it passes the original arguments back
        // unchanged.
        int btnId = view != null ? view.getId() : 0;
        if (btnId == R.id.button_neutral) {
            sendDialogAction(btnId, getArguments());
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over arguments, so a list saved after removals replaces the
        // one first passed in.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        if (args != null) {
            openDocs = (ArrayList) args.getSerializable("arg_open_docs_list");
            document = (Document) args.getSerializable("arg_doc");
        }

        if (openDocs == null) {
            openDocs = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dlg_document_queue, container, false);

        TextView title = v.findViewById(R.id.dlg_title);
        title.setText(R.string.document_queue_label);

        // The adapter works on its own copy of openDocs; onRemove drops the document from openDocs
        // too, so the list saved in onSaveInstanceState no longer holds it.
        DocumentQueueAdapter adapter = new DocumentQueueAdapter(getActivity(), openDocs, document);
        adapter.setListener(new DocumentQueueAdapter.DocumentQueueListener() {
            @Override
            public void onRemove(Document doc) {
                // ArrayList.remove matches by equals, so equality on Document decides which entry
                // is removed. The adapter has already dropped its row before this runs, so
                // getItemCount below counts what is left.
                openDocs.remove(doc);
                Analytics.logEvent("papp_document_queue_remove", "sum",
                        NumberUtils.formatPrice(doc.getTotal()));
                Bundle args = new Bundle();
                args.putSerializable("arg_doc", doc);
                // No dismiss follows the remove result, so the dialog stays open while rows
                // remain.
                sendDialogResult(R.id.document_queue_remove_action, args);
                // the queue is empty, close the dialog
                if (adapter.getItemCount() == 0) {
                    sendDialogAction(R.id.button_neutral, getArguments());
                    dismiss();
                }
            }

            @Override
            public void onSelect(Document doc) {
                Analytics.logEvent("papp_document_queue_select", "sum",
                        NumberUtils.formatPrice(doc.getTotal()));
                Bundle args = new Bundle();
                args.putSerializable("arg_doc", doc);
                sendDialogAction(R.id.button_positive, args);
                dismiss();
            }
        });
        RecyclerView listView = (RecyclerView) v.findViewById(R.id.document_queue_list);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size.
        listView.setHasFixedSize(true);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter);

        v.findViewById(R.id.button_neutral).setOnClickListener(this);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current document is written only when present, and onCreate leaves it null when the
        // key is absent.
        outState.putSerializable("arg_open_docs_list", openDocs);
        if (document != null) {
            outState.putSerializable("arg_doc", document);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On non-tablets the dialog fills the screen.
        if (!LibHelper.isTablet()) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (null != window) {
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }
        }
    }

    /**
     * Keeps its own copy of the list so that row removals follow adapter state. One
     * ItemClickHandler serves every row, and the three label formats are built once from string
     * resources.
     */
    private static class DocumentQueueAdapter extends RecyclerView.Adapter {
        private ArrayList docs;
        private DocumentQueueListener listener;
        private ItemClickHandler clickHandler;
        private Document currentDocument;
        private String saleLabelFormat;
        private String currentLabelFormat;
        private String returnLabelFormat;
        private LayoutInflater inflater;

        DocumentQueueAdapter(Context context, ArrayList dataset, Document doc) {
            docs = new ArrayList<>(dataset);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            clickHandler = new ItemClickHandler(this);
            // Each format takes the 1-based row number: position 0 gives "1. " followed by the
            // sale_label string and a colon.
            saleLabelFormat = "%s. " + context.getResources().getString(R.string.sale_label) + ":";
            currentLabelFormat = "%s. " + context.getResources().getString(R.string.current_label) + ":";
            returnLabelFormat = "%s. " + context.getResources().getString(R.string.return_sale_label) + ":";
            currentDocument = doc;
        }

        /**
         * After the removal notice, the rows below are rebound so their numbers move up. Example:
         * with four rows, removing position 1 rebinds positions 1 and 2, while removing the last
         * row, position 3, needs no rebind.
         */
        public void removeAt(int position) {
            if (docs == null || docs.isEmpty()) {
                return;
            }
            docs.remove(position);
            notifyItemRemoved(position);
            if (position < docs.size()) {
                notifyItemRangeChanged(position, docs.size() - position);
            }
        }

        public Document getDocument(int index) {
            if (null != docs) {
                return (Document) docs.get(index);
            }
            return null;
        }

        public void setListener(DocumentQueueListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return docs != null ? docs.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder iVh, int i) {
            ItemViewHolder vh = (ItemViewHolder) iVh;
            Document doc = getDocument(i);
            // The current document is matched by id, and TextUtils.equals treats two null ids as
            // equal. Other rows are labelled by type, with any type other than RETURN_SALE counted
            // as a sale.
            if (currentDocument != null && TextUtils.equals(currentDocument.getId(), doc.getId())) {
                vh.indexLabel.setText(String.format(currentLabelFormat, i + 1));
            } else {
                switch (doc.getParams().getType()) {
                    case RETURN_SALE:
                        vh.indexLabel.setText(String.format(returnLabelFormat, i + 1));
                        break;
                    case SALE:
                    default:
                        vh.indexLabel.setText(String.format(saleLabelFormat, i + 1));
                }
            }
            vh.amountLabel.setText(NumberUtils.formatPrice(doc.getTotal()));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = inflater.inflate(R.layout.document_queue_item, viewGroup, false);
            ItemViewHolder vh = new ItemViewHolder(v);
            // The row and its remove button share the adapter's single handler, which tells them
            // apart by view id.
            vh.root.setOnClickListener(clickHandler);
            vh.removeButton.setOnClickListener(clickHandler);
            return vh;
        }

        public interface DocumentQueueListener {
            void onRemove(Document doc);

            void onSelect(Document doc);
        }

        /**
         * Holds only a weak reference to the adapter, so clicks after it has been collected are
         * ignored; clicks are also ignored while no listener is set.
         */
        private static class ItemClickHandler implements View.OnClickListener {
            private WeakReference adapterRef;

            ItemClickHandler(DocumentQueueAdapter adapter) {
                adapterRef = new WeakReference<>(adapter);
            }

            @Override
            public void onClick(View view) {
                DocumentQueueAdapter adapter = (DocumentQueueAdapter) adapterRef.get();
                if (adapter == null) {
                    return;
                }
                if (adapter.listener != null) {
                    switch (view.getId()) {
                        case R.id.document_queue_remove_btn:
                            ItemViewHolder vh = (ItemViewHolder) view.getTag();
                            // The holder comes from the view's tag. NO_POSITION means the row is
                            // already gone or not yet laid out, so the click is dropped. The
                            // document is read before removeAt, because afterwards that index
                            // points at the next row.
                            int position = vh.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                Document toRemove = adapter.getDocument(position);
                                adapter.removeAt(position);
                                adapter.listener.onRemove(toRemove);
                            }
                            break;
                        case R.id.document_queue_item_root:
                            vh = (ItemViewHolder) view.getTag();
                            position = vh.getAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                adapter.listener.onSelect(adapter.getDocument(position));
                            }
                            break;
                    }
                }
            }
        }

        private static class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView indexLabel;
            public TextView amountLabel;
            public ImageButton removeButton;
            public View root;

            ItemViewHolder(View view) {
                super(view);
                root = view;
                // The holder is stored as the tag of both the row and its remove button, which is
                // how ItemClickHandler finds the position from either view.
                view.setTag(this);
                indexLabel = (TextView) view.findViewById(R.id.document_queue_item_index);
                amountLabel = (TextView) view.findViewById(R.id.document_queue_item_amount);
                removeButton = (ImageButton) view.findViewById(R.id.document_queue_remove_btn);
                removeButton.setTag(this);
            }
        }
    }
}

package app.resources;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mellelor.pos.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.Product;
import w0.CacheManager;

/**
 * The catalogue beside the cart: the products matching the search text, picked by a tap (a long
 * press opens the product card). Products without stock in the document's store are left out
 * unless empty quantities are shown.
 */
public class ListPanel {

    /** Told which product was picked; the status says where it came from (0 a tap, -2 a code). */
    public interface Listener {
        /** Picked with a quantity (a weighed code, status -4). */
        void onPaymentSuccess(Product product, int status, double qty);

        /** Picked with a note (status -3). */
        void onPaymentError(Product product, int status, String msg);

        /** Picked as it is. */
        void onPaymentCancelled(Product product, int status);

        void openProductDialog(Product product);
    }

    private final View view;
    private final ListView listView;
    private final ArrayAdapter<String> adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Product> shown = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    private Listener listener;
    private String query;
    private String documentId = "";
    private boolean showEmptyQty = true;

    public ListPanel(BaseDialogActivity activity, View root) {
        view = LayoutInflater.from(activity).inflate(R.layout.panel_list, (ViewGroup) root, false);
        ((ViewGroup) root).addView(view);
        listView = view.findViewById(R.id.list_panel_list);
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            if (listener != null) {
                listener.onPaymentCancelled(shown.get(position), 0);
            }
        });
        listView.setOnItemLongClickListener((parent, v, position, id) -> {
            if (listener != null) {
                listener.openProductDialog(shown.get(position));
            }
            return true;
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads the catalogue and shows it. */
    public void init() {
        refresh();
    }

    /** Reads the catalogue again and applies the current search. */
    public void refresh() {
        products = new ArrayList<Product>(CacheManager.getNonGroupProducts());
        filter(query);
    }

    /** The products given (a nomenclature list) instead of the whole catalogue. */
    public void setItems(List list) {
        products = new ArrayList<Product>(list);
        filter(query);
    }

    public void setShowEmptyQty(boolean showEmptyQty) {
        this.showEmptyQty = showEmptyQty;
        filter(query);
    }

    /** The store (document id) whose stock decides what an empty quantity is. */
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
        filter(query);
    }

    public void setOffline(boolean offline) {
        view.findViewById(R.id.list_panel_status).setVisibility(offline ? View.VISIBLE : View.GONE);
    }

    public void setQuery(String query) {
        filter(query);
    }

    /** Shows the products whose name, code or barcode contains the text; null or "" shows all. */
    public void filter(String text) {
        handler.removeCallbacksAndMessages(null);
        query = text;
        String key = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        List<String> names = new ArrayList<>();
        for (Product product : products) {
            if ((showEmptyQty || product.isNotCounted() || product.getStock(documentId) > 0)
                    && (key.isEmpty() || product.getName().toLowerCase(Locale.getDefault()).contains(key)
                    || product.getCode().toLowerCase(Locale.getDefault()).contains(key) || product.getBarcode().toLowerCase(Locale.getDefault()).contains(key))) {
                shown.add(product);
                names.add(product.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }

    /** Filters once the text has stayed unchanged for the delay (typing in the search field). */
    public void filterDelayed(String text, long delay) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(() -> filter(text), delay);
    }

    /** Whether the text is a product's barcode or code. */
    public boolean isMatching(String code) {
        return findByCode(code) != null;
    }

    /** Picks the product with this barcode or code, as a scan does. */
    public void applyCode(String code) {
        Product product = findByCode(code);
        if (product != null && listener != null) {
            listener.onPaymentCancelled(product, -2);
        }
    }

    private Product findByCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            for (Product product : products) {
                if (code.equals(product.getBarcode()) || code.equals(product.getCode())) {
                    return product;
                }
            }
        }
        return null;
    }

    public int getSelectedIndex() {
        return listView.getCheckedItemPosition();
    }

    public void setSelectedIndex(int index) {
        listView.setItemChecked(index, true);
        listView.setSelection(index);
    }

    public boolean isShown() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    /** Keeps the search text and the selected row. */
    public void saveState(Bundle outState) {
        outState.putString("list_panel_query", query);
        outState.putInt("list_panel_selected", getSelectedIndex());
    }

    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            filter(savedState.getString("list_panel_query"));
            setSelectedIndex(savedState.getInt("list_panel_selected", ListView.INVALID_POSITION));
        }
    }
}

/*
 * Shows a point-of-sale cart in a RecyclerView: one row per document line plus a trailing totals
 * footer, with a header label showing the document total. CartView owns the screen views and
 * forwards every edit to its inner CartAdapter. The adapter owns the live line list, enforces the
 * stock and tax-setup rules when lines are added or quantities change, edits DocumentItem objects
 * in place, notifies the RecyclerView and reports the list to a weakly held CartListener.
 * updateTotals recomputes per-line taxes for the header total and then asks the adapter to rebind
 * the footer, which recomputes the same taxes for its own subtotal, discount, tax and grand total.
 * All row taps go through one ClickHandler that dispatches on the tapped view's id.
 */
package app.resources;

import app.model.DocumentItem;
import app.model.Product;
import app.model.ProductInfo;
import app.model.Store;
import app.model.Tax;
import app.model.TaxAmount;

import types.DocumentType;
import types.ItemKind;
import types.ProductType;
import types.TaxMode;

import app.clientdisplay.CartListener;
import com.mellelor.pos.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.mellelor.pos.lib.VolleyApiClient;

import analytics.Analytics;
import k0.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import w0.AppState;
import w0.CacheManager;
import w0.Clock;
import w0.Feedback;
import w0.NumberUtils;

/**
 * Holds the cart screen's views and the adapter. The header total changes only when updateTotals
 * runs; the click handler calls it after quantity steps and deletes, and callers must call it
 * after other edits such as setItems or discount changes.
 */
public class CartView {

    private RecyclerView recyclerView;

    private CartAdapter adapter;

    private LinearLayoutManager layoutManager;

    private View contentView;

    private View emptyView;

    private TextView totalView;

    private TextView typeView;

    /**
     * One listener is shared by every pulse animation of the total label; when an animation ends
     * it puts the label's scale back to exactly 1.
     */
    private AnimatorListenerAdapter animationEndListener;

    /**
     * Kept here as a strong reference so removeByCode and setItems can report changes. The adapter
     * holds the same listener only through a WeakReference, and this field keeps that referent
     * reachable while the CartView is.
     */
    private CartListener changeListener;

    /**
     * The root view must contain every id looked up here. The cart starts in its empty state with
     * an empty adapter, and the store id is read from app preferences only when LibApp returns a
     * preferences object.
     */
    public CartView(Context context, View root) {

        context.getResources();
        SharedPreferences p = LibApp.getPreferences();

        contentView = root.findViewById(R.id.content_layout);
        emptyView = root.findViewById(R.id.empty_layout);

        // Start on the empty placeholder; updateTotals switches to the list once it sees items.
        contentView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        // The adapter gets this view so its click handler can call updateTotals after quantity and
        // delete taps; it holds it only weakly.
        adapter = new CartAdapter(context, CartView.this,new ArrayList<DocumentItem>());

        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        recyclerView = root.findViewById(R.id.document_list);

        // Adding or removing lines does not change the RecyclerView's own size, so layout of the
        // parent is not redone on each change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        animationEndListener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {

                // The cast holds because this listener is only attached to ObjectAnimator
                // instances, in updateTotals.
                ObjectAnimator oa = (ObjectAnimator) animation;

                View target = (View) oa.getTarget();

                if (target != null) {

                    // Snap back to normal size so a finished or interrupted pulse never leaves the
                    // label enlarged.
                    target.setScaleX(1.0f);
                    target.setScaleY(1.0f);
                }
            }
        };

        totalView = root.findViewById(R.id.document_total);
        typeView = root.findViewById(R.id.document_type);
        // The label starts as a sale; setSaleType switches it for returns.
        typeView.setText(R.string.device_document_type_sale);

        if (p != null) {

            // A missing key gives an empty store id, which the adapter then uses for product stock
            // and price lookups.
            setStoreId(p.getString("pref_store_id", ""));
        }
    }

    /**
     * The store id scopes only the adapter's stock and price lookups. The taxes in updateTotals
     * and bindTotals come from the store that LibHelper.getStoreId() names.
     */
    public void setStoreId(String id) {

        adapter.setStoreId(id);
    }

    /**
     * Works on a snapshot of the lines, but writes fresh tax amounts into each DocumentItem as a
     * side effect. Example in EXCLUDE mode: two lines with totals 60 and 40, with tax amounts of
     * 7.2 and 4.8 → total 100, taxTotal 12, label 112.00. In INCLUDE mode the same lines show
     * 100.00, because the taxes sit inside the line totals.
     */
    public void updateTotals() {

        // Shows either the list or the empty view
        ArrayList<DocumentItem> list = getItems();

        // The empty placeholder and the list are mutually exclusive; an empty cart still runs the
        // rest, so the label shows 0.00.
        if (list.isEmpty()) {

            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {

            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        Log.v("TAF", "updateShowTotalSum >> ");
        Double total = 0d;
        // The header base is the plain sum of each line's getTotal; the other getters called here
        // do not feed the sum.
        for (DocumentItem item : list) {
            item.getSubtotal();
            item.getDiscountAmount();
            total = total + item.getTotal();
            item.getQuantity();
        }

        // Update tax values for each item.
        Double taxTotal = 0d;
        // When the cache has no store for LibHelper's store id, store stays null. No line then
        // gets its taxes recomputed, taxTotal stays 0, and each item keeps whatever tax list it
        // had before.
        Store store = null;

        if (CacheManager.getStoresMap().containsKey(LibHelper.getStoreId())) {

            store = CacheManager.getStoresMap().get(LibHelper.getStoreId());
        }
        // Groups tax amounts by tax id across all lines: the first line with a given tax stores a
        // clone, and later lines add their amount to it.
        HashMap<String, TaxAmount> taxMap_temp = new HashMap<>();
        for (DocumentItem item : list) {
            // Tax-free products are skipped entirely, so their previous tax list and tax total are
            // left untouched.
            if (!item.getProduct().isTaxFree() && store != null) {
                // Clearing first lets updateTotals run any number of times without appending
                // duplicate TaxAmount entries to a line.
                item.getTaxes().clear();
                item.setTaxTotal(0.0);
                ArrayList<Tax> storeTaxes = new ArrayList<>();
                // A product's own tax list takes priority; only an empty one falls back to the
                // store's taxes.
                if (item.getProduct().getTaxes().isEmpty()) {
                    storeTaxes = store.getTaxes();
                } else {
                    storeTaxes = item.getProduct().getTaxes();
                }
                // In EXCLUDE mode the tax base is the line total itself.
                Double itemTax = item.getTotal();
                if (LibHelper.getTaxesType().getMode() == TaxMode.INCLUDE) {
                    Double aux = 0d;
                    for (Tax x : storeTaxes) {
                        aux += x.getRate();
                    }

                    // INCLUDE mode strips all the rates out of the total at once: with rates 10
                    // and 2, aux is 12 and a total of 112 gives a base of 112 / 1.12 = 100, from
                    // which each tax is then taken.
                    itemTax = (item.getTotal()) / ((aux/100) + 1);
                }
                for (Tax tax : storeTaxes) {
                    TaxAmount ta = TaxAmount.Companion.builder().rate(tax.getRate())
                            .taxMode(LibHelper.getTaxesType().getMode()).name(tax.getName())
                            .id(tax.getId())
                            .build();

                    // The amount is read only after the base is set, and each tax on the line uses
                    // the same base.
                    ta.setBase(itemTax);

                    // Running line tax total: two taxes on one line add both amounts to the same
                    // item.
                    item.setTaxTotal(item.getTaxTotal() + ta.getAmount());
                    item.getTaxes().add(ta);

                    if (taxMap_temp.containsKey(ta.getId())) {

                        TaxAmount ta2 = taxMap_temp.get(ta.getId());
                        ta2.setAmount(ta2.getAmount() + ta.getAmount());
                    } else {
                        // The map key is the Tax id, and the same id was given to the builder, so
                        // later lookups by ta.getId() find this entry.
                        taxMap_temp.put(tax.getId(), ta.clone());
                    }
                }
                taxTotal = taxTotal + item.getTaxTotal();
            }
        }
        // Only EXCLUDE mode adds the tax on top; INCLUDE leaves the total as is, because tax is
        // already part of the line totals.
        if (LibHelper.getTaxesType().getMode() == TaxMode.EXCLUDE) {
            total = total + taxTotal;

        }
        totalView.setText(NumberUtils.format(total, 2));

        // The label jumps to double size and shrinks back over 500 ms, drawing the eye to the new
        // total.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat
                ("scaleX", 2f, 1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat
                ("scaleY", 2f, 1f);

        ObjectAnimator objAnimator = ObjectAnimator
                .ofPropertyValuesHolder(totalView, pvhX, pvhY);

        objAnimator.setDuration(500);

        objAnimator.addListener(animationEndListener);

        objAnimator.start();

        // Rebinds only the footer row, which recomputes taxes and the grand total in bindTotals.
        adapter.refreshTotals();
    }

    /**
     * Adds with the adapter's default quantity of one, then scrolls to the last adapter position.
     * Because getItemCount counts the footer, count is always at least 1, and the scroll lands on
     * the footer row just below the new or merged line.
     */
    public void addProduct(Product productInfo) {

        adapter.addProduct(productInfo);

        int count = adapter.getItemCount();

        if (count > 0) {

            layoutManager.scrollToPosition(count - 1);
        }
    }
    /**
     * A qty of 0.0 is turned into 1 by the adapter; stock limits may lower the quantity actually
     * added.
     */
    public void addProductWithQty(Product productInfo, double qty) {

        adapter.addProductWithNote(productInfo, null, qty);

        int count = adapter.getItemCount();

        if (count > 0) {

            layoutManager.scrollToPosition(count - 1);
        }
    }
    /**
     * Passes quantity 0.0, which the adapter turns into one unit; an empty or null note leaves the
     * line's note unset.
     */
    public void addProductWithNote(Product productInfo, String note) {

        adapter.addProductWithNote(productInfo,note, 0.0);

        int count = adapter.getItemCount();

        if (count > 0) {

            layoutManager.scrollToPosition(count - 1);
        }
    }

    /**
     * Removes every line and every expanded state, but keeps the global discount value and type,
     * so products added later still receive that discount.
     */
    public void clearCart() {
        adapter.clearItems();
    }

    /**
     * Removes every line whose product client code equals clientCode; lines whose client code is
     * empty count as this device's and go when clientCode equals LibHelper's device id. The loop
     * runs backwards so that removing index i does not shift the indices still to be visited.
     * Example: codes [A, "", A] with clientCode A removes positions 2 and 0; with clientCode equal
     * to the device id only position 1 goes.
     */
    public void removeByCode(String clientCode) {

        String deviceId = LibHelper.getAndroidId();

        for (int i = adapter.items.size() - 1; i >= 0; i--) {

            if (clientCode.equals(adapter.items.get(i).getProduct().getClientCode())
                    || (TextUtils.isEmpty(adapter.items.get(i).getProduct().getClientCode())
                    && clientCode.equals(deviceId))) {

                adapter.items.remove(i);
            }
        }
        // A full rebind is used because any number of rows may have gone. The listener gets the
        // adapter's live list, and the header total is not refreshed here.
        adapter.notifyDataSetChanged();
        if (changeListener != null) {
            changeListener.onItemsChanged(adapter.getItemList());
        }
    }

    /**
     * The type string last stored by applyDiscount, applyPercentDiscount, setDiscountValue or
     * applyGlobalDiscount; it starts as an empty string.
     */
    public String getDiscountType() {
        return adapter.getDiscountType();
    }

    /**
     * The stored global discount: a percentage, or, after applyPercentDiscount with an empty key,
     * the percentage derived from an amount.
     */
    public double getDiscount() {
        return adapter.getDiscountValue();
    }

    /**
     * Returns the same stored field as getDiscount, not a sum over lines; getLineDiscountTotal
     * sums the lines' own discount amounts.
     */
    public double getDiscountAmount() {
        return adapter.getDiscountValue();
    }

    /**
     * Adds each line's discount amount unrounded and rounds only the final sum to two decimals, so
     * per-line rounding errors do not pile up.
     */
    public double getLineDiscountTotal() {

        Double discountSum = 0d;
        for (DocumentItem di : getItems()) {
            discountSum = discountSum + di.getDiscountAmount();
        }
        return NumberUtils.round(discountSum, 2);
    }

    /**
     * The copy is shallow: removing from it leaves the cart alone, but changes made to an item
     * through it change the cart line itself.
     */
    public ArrayList<DocumentItem> getItems() {

        return new ArrayList<>(adapter.getItemList());
    }

    /**
     * Unrounded sum of line subtotals; an empty cart gives 0.
     */
    public double getSubtotal() {

        Double subtotal = 0d;
        for (DocumentItem item : getItems()) {
            subtotal = subtotal + item.getSubtotal();
        }
        return subtotal;
    }

    /**
     * Reads the grand total from the footer's last bind, so it lags behind any edit until the
     * footer row has been rebound.
     */
    public double getDiscountTotal() {
        return adapter.getDiscountAmount();
    }

    /**
     * Uses the same matching rule as removeByCode and sums line totals without tax. Example: lines
     * of 30 with code A, 20 with code B and 10 with an empty code → A gives 30, and the device id
     * gives 10.
     */
    public double getTotalByCode(String clientCode) {

        String deviceId = LibHelper.getAndroidId();
        double result = 0;

        for (DocumentItem item : getItems()) {

            if (clientCode.equals(item.getProduct().getClientCode())
                    || (TextUtils.isEmpty(item.getProduct().getClientCode())
                    && clientCode.equals(deviceId))) {
                result += item.getTotal();
            }
        }
        return result;
    }

    /**
     * Builds a copy only to test emptiness; the footer row is not counted.
     */
    public boolean hasItems() {
        return !getItems().isEmpty();
    }

    /**
     * An empty id applies the discount to every line and stores it as the global discount;
     * otherwise only one line with that product id changes.
     */
    public void applyDiscount(String id, int position, double discount, String type) {
        adapter.applyDiscount(id,position, discount, type);
    }

    /**
     * Forwards to applyPercentDiscount, which treats value as a money amount: for an empty id it
     * turns the amount into a document-wide percentage; otherwise it sets that amount on one line.
     */
    public void applyDiscountPercent(String id, int position, double discount, String type) {
        adapter.applyPercentDiscount(id,position, discount, type);
    }

    /**
     * Stores the global discount without touching existing lines; only products added afterwards
     * compare against it.
     */
    public void setDiscountValue(double value, String type) {
        adapter.setDiscountValue(value, type);
    }

    /**
     * Empty or null restores the default title when the footer binds; the footer rebinds right
     * away.
     */
    public void setTitle(String title) {
        adapter.setTitle(title);
    }

    /**
     * Sets the global discount and then applies it to every line, using the same rules as an empty
     * id in applyDiscount.
     */
    public void applyGlobalDiscount(double d, String type) {
        adapter.applyGlobalDiscount(d, type);
    }

    /**
     * Only SALE and RETURN_SALE change the header label; any other type keeps the previous label
     * but is still passed to the adapter, where only RETURN_SALE lifts the stock limits.
     */
    public void setSaleType(DocumentType type) {

        switch(type) {

            case RETURN_SALE:
                typeView.setText(R.string.device_document_type_sale_return);
                break;

            case SALE:
                typeView.setText(R.string.device_document_type_sale);
                break;

            default:
                // ignore
        }
        adapter.setSaleType(type);
    }

    /** Keeps the list's scroll position; the lines themselves come back with the document. */
    public void saveState(Bundle outState) {
        outState.putParcelable("cart_list_state", layoutManager.onSaveInstanceState());
    }

    /**
     * A null bundle, as on a first start, leaves the scroll position alone.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            layoutManager.onRestoreInstanceState(savedState.getParcelable("cart_list_state"));
        }
    }

    /**
     * The line is located by position when that position is valid, otherwise by searching for the
     * id; the two paths store different fields, as the adapter shows.
     */
    public void setMarkingCode(String id, int position, String mark , String title) {
        adapter.setMarkingCode(id,position, mark, title);

    }

    public void setItemActionListener(ItemActionListener l) {

        adapter.setItemActionListener(l);
    }

    /**
     * The adapter is never null once the constructor has run; it keeps only a weak reference to
     * the listener.
     */
    public void setChangeListener(CartListener changeListener) {

        this.changeListener = changeListener;

        if (adapter != null) {

            adapter.setChangeListener(changeListener);
        }
    }

    public void setPrice(String id,int position, double price) {
        adapter.setPrice(id,position, price);
    }

    /**
     * The adapter gets its own copy, so later changes to retList do not affect the cart. The
     * listener is given the caller's list rather than that copy, and neither the header total nor
     * the empty placeholder is updated here.
     */
    public void setItems(List<DocumentItem> retList) {
        adapter.setItems(new ArrayList<>(retList));

        adapter.notifyDataSetChanged();

        if (changeListener != null) {
            changeListener.onItemsChanged(retList);
        }
    }

    /**
     * qty is an absolute quantity, not a step; values below 0.001 remove the line.
     */
    public void setQuantity(String productId,int position, double qty) {
        adapter.setQuantity(productId,position, qty);
    }

    /**
     * actionId is the id of the tapped view, item is null for footer and button actions, and
     * number is the row's adapter position.
     */
    public interface ItemActionListener {

        void onItemAction(int actionId, DocumentItem item, int number);
    }

    /**
     * Holds the line list and renders one product row per item, plus a totals row at position
     * items.size(). Each mutation notifies the RecyclerView and, when one is set, the
     * CartListener; quantity changes are checked against stock unless the document is a return,
     * the product is a service or not counted, or stock checks are disabled.
     */
    private static class CartAdapter extends RecyclerView.Adapter {

        private final static int ITEM_TYPE_BUTTON = 1;
        private final static int ITEM_TYPE_PRODUCT = 2;
        private final static int ITEM_TYPE_TOTALS = 3;
        /**
         * taxTotal and grandTotal are written only by bindTotals and hold the values from the last
         * footer bind.
         */
        private double taxTotal = 0.0;
        private double grandTotal = 0.0;
        private Context context;

        /**
         * Keyed by product id, not by row, so two lines of the same product share one expanded
         * state.
         */
        private HashMap<String, Boolean> expandedStates;

        /**
         * Pixel size that loadImage requests for square product images.
         */
        private int imageSize;

        private String title;

        private String storeId;

        private ClickHandler clickHandler;

        private List<DocumentItem> items;

        private ItemActionListener itemActionListener;

        /**
         * Stays null until setChangeListener is called. The many get() calls below assume the
         * listener is still reachable.
         */
        private WeakReference<CartListener> listenerRef;

        /**
         * Gives the click handler a way back to the outer view for updateTotals.
         */
        private WeakReference<CartView> cartRef;

        /**
         * The global discount is applied to newly added lines and survives clearItems.
         */
        private double discountValue = 0.0;
        private String discountType = "";

        /**
         * RETURN_SALE lifts every stock check below; all other types keep them.
         */
        private DocumentType saleType = DocumentType.SALE;

        CartAdapter(Context context, CartView view, List<DocumentItem> list) {

            Resources res = context.getResources();

            this.context = context;

            clickHandler = new ClickHandler(this);

            // Copies the list passed in so the adapter owns its own list.
            items =  new ArrayList(list);

            expandedStates = new HashMap<>();

            imageSize = res.getDimensionPixelSize(R.dimen.product_icon_size);

            cartRef = new WeakReference<>(view);
        }

        public void setChangeListener(CartListener listener) {

            listenerRef = new WeakReference<>(listener);
        }

        public void setStoreId(String id) {

            this.storeId = id;
        }

        public void setTitle(String title) {

            this.title = title;

            refreshTotals();
        }

        /**
         * The footer sits at position items.size(), so a one-item range there rebinds only the
         * footer. With three lines that is position 3.
         */
        public void refreshTotals() {

            notifyItemRangeChanged(getItemList().size(), 1);
        }

        public void setItemActionListener(ItemActionListener l) {

            itemActionListener = l;
        }
        /**
         * The count is always one more than the number of lines, so the footer row exists even for
         * an empty cart; bindTotals hides it in that case.
         */
        @Override
        public int getItemCount() {

            // One extra row for the totals footer
            return (items != null ? items.size() : 0) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position outside the line range, the footer at items.size() included, is
            // treated as the totals row.
            if (position < 0 || position >= items.size()) {
                return ITEM_TYPE_TOTALS;
            }
                return ITEM_TYPE_PRODUCT;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {

            // The casts hold because onCreateViewHolder built each holder for the same type code
            // that getItemViewType gives here.
            switch (getItemViewType(position)) {

                case ITEM_TYPE_PRODUCT:

                    bindProduct((ProductHolder) h, position);

                    break;

                case ITEM_TYPE_BUTTON:

                    bindButton((ButtonHolder) h, position);

                    break;

                case ITEM_TYPE_TOTALS:

                    bindTotals((TotalsHolder) h, position);

                    break;

                default:
                    // ignore
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            switch (type) {

                case ITEM_TYPE_BUTTON:
                    return createButtonHolder(
                            inflater.inflate(R.layout.document_button, parent, false));

                case ITEM_TYPE_TOTALS:
                    return createTotalsHolder(
                            inflater.inflate(R.layout.document_totals, parent, false));

                // Unknown type codes fall back to the product row layout.
                case ITEM_TYPE_PRODUCT:
                default:
                    return createProductHolder(
                            inflater.inflate(R.layout.document_item, parent, false));
            }
        }

        private ButtonHolder createButtonHolder(View view) {

            ButtonHolder h = new ButtonHolder(view);

            // The view_holder tag lets the single shared ClickHandler find the row behind a tapped
            // view.
            h.actionButton.setTag(R.id.view_holder, h);
            h.actionButton.setOnClickListener(clickHandler);

            return h;
        }

        private TotalsHolder createTotalsHolder(View view) {

            TotalsHolder h = new TotalsHolder(view);

            h.actionButton.setTag(R.id.view_holder, h);
            h.actionButton.setOnClickListener(clickHandler);

            return h;
        }

        private ProductHolder createProductHolder(View view) {

            ProductHolder h = new ProductHolder(view);

            h.decreaseButton.setTag(R.id.view_holder, h);
            // The view_value tag holds the signed step, -1 or +1, that ClickHandler parses and
            // passes to changeQtyFromView.
            h.decreaseButton.setTag(R.id.view_value, -1.0d);

            h.quantityText.setTag(R.id.view_holder, h);

            h.increaseButton.setTag(R.id.view_holder, h);
            h.increaseButton.setTag(R.id.view_value, 1.0d);

            h.priceText.setTag(R.id.view_holder, h);
            h.discountText.setTag(R.id.view_holder, h);

            h.deleteButton.setTag(R.id.view_holder, h);

            h.decreaseButton.setOnClickListener(clickHandler);
            h.quantityText.setOnClickListener(clickHandler);
            h.increaseButton.setOnClickListener(clickHandler);
            h.priceText.setOnClickListener(clickHandler);
            h.discountText.setOnClickListener(clickHandler);
            h.deleteButton.setOnClickListener(clickHandler);

            // The expand button is optional in the row layout; when present, its view_structure
            // tag points at the details panel it toggles.
            if (h.expandButton != null) {

                h.expandButton.setTag(R.id.view_structure, h.detailsView);
                h.expandButton.setTag(R.id.view_holder, h);

                h.expandButton.setOnClickListener(clickHandler);
            }
            return h;
        }

        private void bindButton(ButtonHolder h, int position) {
        }

        /**
         * Recomputes per-line taxes in the same way as updateTotals, then sets grandTotal =
         * subtotal − discounts, plus taxes in EXCLUDE mode. Example: subtotals 200, discount
         * amounts 20 and taxes 18 → 198.00 in EXCLUDE mode and 180.00 in INCLUDE mode. The footer
         * title is set in either branch.
         */
        private void bindTotals(TotalsHolder h, int position) {

            // Updates totals in footer
            if (items != null && !items.isEmpty()) {

                h.itemView.setVisibility(View.VISIBLE);

                Double total = 0d;
                Double taxSum = 0d;
                Double subtotal = 0d;
                Store store = null;

                // Without a cached store no line's tax is recomputed, and the tax figure stays 0.
                if (CacheManager.getStoresMap().containsKey(LibHelper.getStoreId())) {

                    store = CacheManager.getStoresMap().get(LibHelper.getStoreId());
                }

                HashMap<String, TaxAmount> taxMap_temp = new HashMap<>();
                for (DocumentItem item : getItemList()) {

                    if (!item.getProduct().isTaxFree() && store != null) {

                        item.getTaxes().clear();
                        item.setTaxTotal(0.0);

                        ArrayList<Tax> storeTaxes = new ArrayList<>();

                        if (item.getProduct().getTaxes().isEmpty()) {

                            storeTaxes = store.getTaxes();
                        } else {

                            storeTaxes = item.getProduct().getTaxes();
                        }
                        Double itemTax = item.getTotal();
                        if (LibHelper.getTaxesType().getMode() == TaxMode.INCLUDE) {
                            Double aux = 0d;
                            for (Tax x : storeTaxes) {
                                aux += x.getRate();
                            }
                            itemTax = (item.getTotal()) / ((aux/100) + 1);
                        }
                        for (Tax tax : storeTaxes) {
                            TaxAmount ta = TaxAmount.Companion.builder().rate(tax.getRate())
                                    .taxMode(LibHelper.getTaxesType().getMode()).name(tax.getName())
                                    .id(tax.getId())
                                    .build();

                            ta.setBase(itemTax);
                            item.setTaxTotal(item.getTaxTotal() + ta.getAmount());
                            item.getTaxes().add(ta);

                            if (taxMap_temp.containsKey(ta.getId())) {

                                TaxAmount ta2 = taxMap_temp.get(ta.getId());
                                ta2.setAmount(ta2.getAmount() + ta.getAmount());
                            } else {
                                taxMap_temp.put(tax.getId(), ta.clone());
                            }
                        }
                        // In this method total sums only the lines' tax totals; it becomes the tax
                        // figure.
                        total = total + item.getTaxTotal();
                    }
                    // Subtotal and discount sums include tax-free lines and run even when no store
                    // was found.
                    subtotal += item.getSubtotal();
                    taxSum += item.getDiscountAmount();
                    item.getQuantity();
                }
                // taxSum holds the sum of line discount amounts, so this is subtotal minus
                // discounts.
                grandTotal = subtotal - taxSum;
                // As in updateTotals, tax is added on top only in EXCLUDE mode.
                if (LibHelper.getTaxesType().getMode() == TaxMode.EXCLUDE) {
                    grandTotal = grandTotal + total;
                }
                taxTotal = total;
                h.subtotalText.setText(NumberUtils.format(subtotal, 2));
                // The discount field shows taxSum, the summed line discounts, and the tax field
                // shows total, the summed taxes.
                h.discountText.setText(NumberUtils.format(taxSum, 2));
                h.taxText.setText(NumberUtils.format(total, 2));
                h.totalText.setText(NumberUtils.format(grandTotal, 2));
            } else {

                // An empty cart hides the footer and clears its sums; the title is still set.
                h.itemView.setVisibility(View.GONE);
                // These sums are cleared, so getDiscountAmount returns 0 for an empty cart.
                taxTotal = 0.0;
                grandTotal = 0.0;
                h.subtotalText.setText(NumberUtils.format(0.0, 2));
                h.discountText.setText(NumberUtils.format(0.0, 2));
                h.taxText.setText(NumberUtils.format(0.0, 2));
                h.totalText.setText(NumberUtils.format(0.0, 2));
            }

        // An empty or null title falls back to the default document title string.
        h.titleText.setText(TextUtils.isEmpty(title)?
                    LibApp.getInstance().getString(R.string.document_title_default) : title);
        }

        /**
         * Fills one product row: restores its expanded state, writes the texts, turns the quantity
         * controls on or off, picks a kind icon and then starts an asynchronous image load that
         * may replace that icon.
         */
        private void bindProduct(ProductHolder h, int position) {

            final DocumentItem info = getItem(position);
            final Product productInfo = info.getProduct();
            final ItemKind productType = getItemKind(productInfo);
            if (h.detailsView != null) {

                // A missing or false entry collapses the panel and records false, so a later tap
                // on the expand button toggles from a known state.
                if (expandedStates.containsKey(productInfo.getId()) && expandedStates.get(productInfo.getId())) {
                    h.detailsView.setVisibility(View.VISIBLE);
                } else {
                    h.detailsView.setVisibility(View.GONE);
                    expandedStates.put(productInfo.getId(), false);
                }
            }
            // Row numbers are shown starting from 1.
            h.indexText.setText(String.valueOf(position + 1));
            h.nameText.setText(productInfo.getName());
            // Products without a unit show the localized pieces label after the currency.
            String codeMeasure = info.getProduct().getUnit();
            if (TextUtils.isEmpty(codeMeasure)) {
                codeMeasure = LibApp.getInstance().getString(R.string.measure_pcs);
            }
            h.totalText.setText(NumberUtils.format(info.getTotal(), 2));
            // Price and discount are underlined to mark them as tappable; taps reach the item
            // action listener through ClickHandler.
            h.priceText.setText(
                    Html.fromHtml("<u>" + NumberUtils.formatWithSuffix(info.getPrice(), 2,
                            LibHelper.getCurrency() + "/" + codeMeasure.trim()) + "</u>"));
            h.discountText.setText(Html.fromHtml("<u>" + NumberUtils.formatWithSuffix(info.getDiscount(), 2,null) + "</u> %"));
            // Fixed-quantity lines lose their step and quantity click listeners and get a neutral
            // tint. The else branch puts both back, which is needed because a recycled holder may
            // have last shown a fixed-quantity line.
            if (info.getProduct().isFixedQuantity()) {
                h.decreaseButton.setOnClickListener(null);
                h.decreaseButton.setColorFilter(ContextCompat.getColor(LibApp.getContext(), R.color.colorPrimary));
                h.increaseButton.setOnClickListener(null);
                h.increaseButton.setColorFilter(ContextCompat.getColor(LibApp.getContext(), R.color.colorPrimary));
                // Quantities are shown with three decimals, so fractional amounts stay visible.
                h.quantityText.setText(NumberUtils.formatWithSuffix(info.getQuantity(), 3,null));
                h.quantityText.setOnClickListener(null);
            } else {
                h.decreaseButton.setOnClickListener(clickHandler);
                h.decreaseButton.setColorFilter(ContextCompat.getColor(LibApp.getContext(), R.color.bright_red));
                h.increaseButton.setOnClickListener(clickHandler);
                h.increaseButton.setColorFilter(ContextCompat.getColor(LibApp.getContext(), R.color.bright_green));
                h.quantityText.setOnClickListener(clickHandler);
                h.quantityText.setText(Html.fromHtml("<u>" +
                        NumberUtils.formatWithSuffix(info.getQuantity(), 3,null) + "</u>"));
            }

            // Display product icon depending on its type
            switch (productType) {
                case INVENTORY:
                    h.productIcon.setImageResource(R.drawable.ic_inventory_item_24);
                    break;
                case SERVICE:
                    h.productIcon.setImageResource(R.drawable.ic_service_24);
                    break;
                case SET:
                    h.productIcon.setImageResource(R.drawable.ic_laptop_live_24);
                    break;

                // getItemKind never returns null, so this branch covers only other kinds, which
                // get the inventory icon.
                default:
                    h.productIcon.setImageResource(R.drawable.ic_inventory_item_24);
                    break;
            }

            // Only the product's first image is requested; an empty or "null" URL keeps the kind
            // icon.
            loadImage(productInfo.getImage(0), h);
        }

        /**
         * A null product, a null type or a null kind all count as INVENTORY, so the stock rules
         * apply by default.
         */
        private ItemKind getItemKind(Product productInfo) {

            if (productInfo == null) {

                return ItemKind.INVENTORY;
            } else {

                ProductType productType = productInfo.getTypeInfo();

                ItemKind kind = productType != null ? productType.getKind() : null;

                return kind == null ? ItemKind.INVENTORY : kind;
            }
        }

        /**
         * A line may be added when any one exemption holds or the store stock is above zero; a
         * null product is never sellable. Example: a service with stock 0 passes, while an
         * inventory product with stock 0 passes only in a return, when stock checks are disabled,
         * or when it is not counted or may be sold without stock.
         */
        private boolean isSellable(Product productInfo) {

            if (productInfo != null) {

                // Check stock only for sale, ignore for return sale
                // Skip checking if it is a service
                return getItemKind(productInfo) ==
                        ItemKind.SERVICE ||
                        saleType == DocumentType.RETURN_SALE ||
                        productInfo.getStock(storeId) > 0 ||
                        AppState.isStockCheckDisabled() ||
                        productInfo.isNotCounted() ||
                        productInfo.isSoldWithoutStock();
            }
                return false;
        }

        /**
         * Outside device mode 12 every non-null product passes. In that mode the product needs a
         * non-empty class code, a VAT id other than 0, and at least one non-empty VAT code, name
         * or value.
         */
        private boolean isTaxConfigured(Product productInfo) {

            if (productInfo != null) {

                return DeviceMode.getMode() != 12 ||
                        (!productInfo.getFiscalData().getClassCode().isEmpty() && productInfo.getFiscalData().getVat().getId() != 0 &&
                        (!productInfo.getFiscalData().getVat().getCode().isEmpty() ||
                        !productInfo.getFiscalData().getVat().getName().isEmpty() ||
                        !productInfo.getFiscalData().getVat().getValue().isEmpty()));
            }
            return false;
        }

        /**
         * A quantity of 0.0 means one unit in addProductWithNote.
         */
        public void addProduct(Product p) {

            addProductWithNote(p,null, 0.0);
        }
        /**
         * Flow: the stock check, then the tax-setup check, then either a merge into an existing
         * line or a new line. Either failed check shows an error dialog and adds nothing.
         */
        public synchronized void addProductWithNote(Product p, String note, double qty) {
            if (isSellable(p)) {

                if (isTaxConfigured(p)) {

                    // Zero means one unit; any other value, negative included, is passed on
                    // unchanged.
                    if (qty == 0.0) {
                        qty = 1.0;
                    }
                    boolean notCount = p.isNotCounted();
                    List<DocumentItem> items = getItemList();
                    // Merges into the first line of the same product unless the product needs a
                    // separate line, is not counted or has a fixed quantity. A merge goes through
                    // increaseQty with its stock cap, and the note is dropped.
                    for (int i = 0; i < items.size(); i++) {

                        DocumentItem item = items.get(i);

                        if (!p.isSeparateLine() && !notCount && !p.isFixedQuantity() &&
                                TextUtils.equals(item.getProduct().getId(), p.getId())) {

                            increaseQty(i, qty);

                            return;
                        }
                    }
                    DocumentItem newItem = new DocumentItem(p);
                    if (!TextUtils.isEmpty(note)) {
                        newItem.setNote(note);
                    }
                    // The price is taken for the current store id.
                    newItem.setPrice(p.getPrice(storeId));

                    // Starting at zero makes changeQty log the change from 0 to the added amount.
                    newItem.setQuantity(0.0d);
                    // Check stock only for sale, ignore for return sale.
                    // Skip checking if it is a service
                    if (saleType == DocumentType.RETURN_SALE ||
                            getItemKind(p) ==
                                    ItemKind.SERVICE || AppState.isStockCheckDisabled() || notCount) {
                        // Exempt lines take the full quantity with no stock cap.
                        changeQty(newItem, qty);
                    } else {
                        // Otherwise the quantity is capped at store stock: stock 2 with qty 5 adds
                        // a line of 2. isSellable has already ensured stock above zero unless an
                        // exemption applies.
                        changeQty(newItem, Math.min(p.getStock(storeId), qty));
                    }
                    // The larger of the global and the product discount wins; on a tie the
                    // product's own discount is used. Example: global 10 and product 5 → 10 with
                    // the global type; global 5 and product 5 → 5 tagged "product".
                    if(discountValue > p.getDiscount()) {
                        applyItemDiscount(newItem, discountValue, discountType);
                    }else {
                        applyItemDiscount(newItem, p.getDiscount(), "product");

                    }

                    // The index is taken before adding, so it is the new line's position.
                    int index = items.size();

                    items.add(newItem);

                    notifyItemInserted(index);

                    // The footer has moved down to the new items.size() and is rebound for the new
                    // sums.
                    notifyItemRangeChanged(items.size(), 1);

                    if (listenerRef != null) {

                        listenerRef.get().onItemsChanged(items);
                    }

                    // Show confirmation
                    try {
                        // A failing toast is only logged; the line has already been added.
                        LibHelper.showToast(context, R.string.message_added_to_doc, Toast.LENGTH_SHORT);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }
                } else {

                    try {
                        // The product fails the tax-setup check, so the line is not added and an
                        // error dialog and sound follow.
                        LibHelper.showErrorDialog(context, R.string.message_product_has_no_tax_configured, R.string.message_product_not_available);
                        Feedback.playSound(context, 2131886081);
                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }
                }
            } else {

                try {
                    // The product fails the stock check, so nothing is added.
                    LibHelper.showErrorDialog(context, R.string.message_product_not_in_stock, R.string.message_product_not_available);
                    Feedback.playError(context);
                } catch (Exception ex) {

                    ex.printStackTrace();
                }
            }
        }
        /**
         * The full rebind also rebinds the footer, which then hides itself because the list is
         * empty.
         */
        public synchronized void clearItems() {
            items.clear();
            expandedStates.clear(); // Очищаем состояния, но переменные сохраняются
            notifyDataSetChanged();
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(items);
            }
        }

        // НЕ сбрасываем глобальные скидки!
        public synchronized double getDiscountValue() { return discountValue; }
        /**
         * Returns the stored global discount type, an empty string until one is set.
         */
        public String getDiscountType() { return discountType; }

        /**
         * Throws IndexOutOfBoundsException for the footer position, so callers check the range
         * first.
         */
        public DocumentItem getItem(int index) {

            return items.get(index);
        }

        /**
         * Returns the live list: changes made through it bypass notifications and listener calls.
         */
        public List<DocumentItem> getItemList() {

            return items;
        }

        /**
         * Returns the grand total from the last footer bind, or 0 before the first one and for an empty cart.
         */
        public double getDiscountAmount() {

            return grandTotal;
        }

        /**
         * Position must be a line index, not the footer. The expanded state is dropped by product
         * id, which also resets any other line of the same product.
         */
        public synchronized void removeItem(int position) {

            final DocumentItem info = getItem(position);

            Analytics.logEvent("line_removed", "product_id", info.getProduct().getId(),
                    "product_name", info.getProduct().getName(),
                    "product_qty", info.getQuantity());

            expandedStates.remove(info.getProduct().getId());

            items.remove(position);

            notifyItemRemoved(position);

            // Перепривязываем все оставшиеся по индексам, чтобы номера не "сдвигались"
            if (position < items.size()) {
                // Rows after the removed one shift up and need their numbers refreshed: with five
                // lines, removing position 1 leaves four and rebinds positions 1 to 3.
                notifyItemRangeChanged(position, items.size() - position);
            }

            notifyItemRangeChanged(items.size(), 1); // обновляем footer

            if (items.size() == 0) {

                // Emptying the cart this way is logged as a separate analytics event.
                Analytics.logEvent("doc_cleaned");
            }

            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(items);
            }
        }

        /**
         * Adds change to the line's quantity, never going below 1. Exempt lines have no upper cap.
         * Limited lines are capped at store stock, and an error dialog shows whenever the request
         * goes over it. Example: stock 3 and old 2, change 2 → new 4 is set to 3 with a dialog;
         * with old 3 nothing changes, but the dialog still shows.
         */
        private synchronized void increaseQty(int position, double change) {

            // A zero change does nothing and does not notify the listener.
            if (change == 0.0) return;

            final DocumentItem info = getItem(position);
            final Product productInfo = info.getProduct();
            final ItemKind productType = getItemKind(productInfo);
            final boolean serviceOn = productInfo.isNotCounted();
            final double oldQuantity = info.getQuantity();
            final double maxValue = productInfo.getStock(storeId);
            final double newQuantity = oldQuantity + change;

            if (saleType == DocumentType.RETURN_SALE ||
                    productType == ItemKind.SERVICE ||
                    serviceOn ||
                    AppState.isStockCheckDisabled()) {
                // Going below 1 clamps to 1, and the line is written only when it is not already
                // 1.
                if (newQuantity < 1.0) {
                    if (oldQuantity != 1.0) {
                        changeQty(info, 1.0);
                        notifyItemChanged(position);
                    }
                } else {
                    changeQty(info, newQuantity);
                    notifyItemChanged(position);
                }
            } else {
                if (newQuantity > maxValue) {
                    if (oldQuantity != maxValue) {
                        changeQty(info, maxValue);
                        notifyItemChanged(position);
                    }

                    try {
                        LibHelper.showErrorDialog(context,
                                R.string.error_stock_limit,
                                R.string.message_product_not_available);
                        Feedback.playError(context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (newQuantity < 1.0) {
                        if (oldQuantity != 1.0) {
                            changeQty(info, 1.0);
                            notifyItemChanged(position);
                        }
                    } else {
                        changeQty(info, newQuantity);
                        notifyItemChanged(position);
                    }
                }
            }
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(items);
            }
        }

        /**
         * Same rules as increaseQty for a tapped row, plus a shake of the quantity text when a
         * limit is hit. In the stock-limited branch the floor is min(1, stock), and a line whose
         * stock is under 0.001 is removed instead. Example: stock 0, old 1, step -1 → removed with
         * a toast; stock 0.5, old 0.5, step -1 → unchanged and shaken.
         */
        private synchronized void changeQtyFromView(ProductHolder h, double change) {
            if (change == 0.0) return;
            // ClickHandler has already rejected NO_POSITION, so this is a line index for a product
            // row.
            final int position = h.getAdapterPosition();
            final DocumentItem info = getItem(position);
            final Product productInfo = info.getProduct();
            final ItemKind productType = getItemKind(productInfo);
            final boolean serviceOn = productInfo.isNotCounted();
            final double oldQuantity = info.getQuantity();
            final double maxValue = productInfo.getStock(storeId);
            final double newQuantity = oldQuantity + change;

            if (saleType == DocumentType.RETURN_SALE ||
                    productType == ItemKind.SERVICE ||
                    serviceOn ||
                    AppState.isStockCheckDisabled()) {
                if (newQuantity < 1.0) {
                    if (oldQuantity != 1.0) {
                        changeQty(info, 1.0);
                        notifyItemChanged(position);
                    }
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.shake_small);
                    h.quantityText.startAnimation(anim);
                } else {
                    changeQty(info, newQuantity);
                    notifyItemChanged(position);
                }
            } else {
                if (newQuantity > maxValue) {
                    if (oldQuantity != maxValue) {
                        changeQty(info, maxValue);
                        notifyItemChanged(position);
                    }
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.shake_small);
                    h.quantityText.startAnimation(anim);
                    try {
                        LibHelper.showErrorDialog(context,
                                R.string.error_stock_limit,
                                R.string.message_product_not_available);
                        Feedback.playError(context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (newQuantity < 1.0) {
                        // With stock under 0.001 no valid quantity is left, so the line is
                        // removed. The listener is still notified afterwards.
                        if (Math.min(1.0, maxValue) < 0.001) {
                            removeItem(position);
                            try {
                                LibHelper.showToast(context, R.string.message_error_unable_decrease_quantity_below_zero, Toast.LENGTH_SHORT);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            if (oldQuantity != Math.min(1.0, maxValue)) {
                                changeQty(info, Math.min(1.0, maxValue));
                                notifyItemChanged(position);
                            }
                            Animation anim = AnimationUtils.loadAnimation(context, R.anim.shake_small);
                            h.quantityText.startAnimation(anim);
                        }
                    } else {
                        changeQty(info, newQuantity);
                        notifyItemChanged(position);
                    }
                }
            }
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(items);
            }
        }

        /**
         * Logs the old and new price before overwriting. It does not notify the RecyclerView;
         * callers notify the row themselves.
         */
        public synchronized void changePrice(DocumentItem info, double price) {

            Analytics.logEvent("price_changed", "product_id", info.getProduct().getId(),
                    "product_name", info.getProduct().getName(),
                    "price_old", info.getPrice(),
                    "price_new", price);

            info.setPrice(price);

            if (listenerRef != null) {

                listenerRef.get().onItemsChanged(getItemList());
            }
        }

        /**
         * The analytics event records the old quantity, so it must run before setQuantity. Row
         * notification is left to callers.
         */
        public synchronized void changeQty(DocumentItem info, double quantity) {

            Analytics.logEvent("qty_changed", "product_id", info.getProduct().getId(),
                    "product_name", info.getProduct().getName(),
                    "qty_old", info.getQuantity(),
                    "qty_new", quantity);

            info.setQuantity(quantity);

            if (listenerRef != null) {

                listenerRef.get().onItemsChanged(getItemList());
            }
        }

        /**
         * Logs only when the discount is non-zero and differs from the line's current one, but
         * always sets it, so clearing to 0 is silent.
         */
        public synchronized void applyItemDiscount(DocumentItem info, double discount, String discountType) {

            Clock.now();

            if (discount != 0.0 && discount != info.getDiscount()) {
                Analytics.logEvent("discount_to_prod", "product_id", info.getProduct().getId(),
                        "product_name", info.getProduct().getName(),
                        "discount", discount,
                        "discount_type", discountType);
            }

            info.setDiscount(discount);
        }

        /**
         * Sets a money discount amount on the line rather than a percentage. An empty type skips
         * the event, which the rounding correction in applyPercentDiscount relies on to stay
         * silent; the logged value is the line's percentage discount.
         */
        public synchronized void applyItemPercent(DocumentItem info, double discount, String discountType) {

            if (! TextUtils.isEmpty(discountType)) {
                if (discount != 0.0 && discount != info.getDiscountAmount()) {
                    Analytics.logEvent("discount_to_prod", "product_id", info.getProduct().getId(),
                            "product_name", info.getProduct().getName(),
                            "discount", info.getDiscount(),
                            "discount_type", discountType);
                }
            }
            info.setDiscountAmount(discount);
        }
        /**
         * Three modes. An empty key stores the global discount and applies it to every line. A
         * valid position k changes that line only if its product id matches, with no search
         * otherwise. Any other k changes the first line with that product id.
         */
        public synchronized void applyDiscount(final String key, int k, double value, String discountType) {
            List<DocumentItem> items = getItemList();
            final int count = items.size();
            if (TextUtils.isEmpty(key)) {
                discountValue = value;
                this.discountType = discountType;
                for (DocumentItem item : items) {
                    // For "client" discounts a product's own discount is kept when it is equal or
                    // larger: client 10 against product 15 leaves 15 tagged "product". Every other
                    // type overrides the product discount.
                    if (discountType.equals("client")) {
                            if (value > item.getProduct().getDiscount()) {
                                applyItemDiscount(item, value, discountType);
                            } else {
                                applyItemDiscount(item, item.getProduct().getDiscount(), "product");
                            }
                    } else {
                        applyItemDiscount(item, this.discountValue, this.discountType);
                    }
                }
                // Every row may have changed, so all of them are rebound.
                notifyDataSetChanged();
            } else if (k >= 0 && k < count) {
                DocumentItem item = items.get(k);
                if (TextUtils.equals(key, item.getProduct().getId())) {
                    applyItemDiscount(item, value, discountType);
                    notifyItemChanged(k);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    DocumentItem item = items.get(i);
                    if (TextUtils.equals(key, item.getProduct().getId())) {
                        applyItemDiscount(item, value, discountType);
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(this.items);
            }
        }

        /**
         * Value is a money amount, rounded to two decimals first. With an empty key it becomes a
         * percentage of the summed subtotals and is applied to all lines; otherwise it is set as
         * one line's discount amount, located as in applyDiscount.
         */
        public synchronized void applyPercentDiscount(final String key, int k, double value, String discountType) {
            value = NumberUtils.round(value, 2);
            List<DocumentItem> items = getItemList();
            final int count = items.size();
            if (TextUtils.isEmpty(key)) {
                // вычисляем % для всего документа по сумме
                double sumItems = 0;
                double sumTax = 0;
                for (DocumentItem item : items) {
                    sumItems += item.getSubtotal();
                }
                // Example: amount 10 over subtotals 30 and 30 → sumItems 60, and the global
                // discount is round(1000 / 60, 2) = 16.67 percent.
                this.discountValue = NumberUtils.round((value * 100) / NumberUtils.round(sumItems, 2), 2);

                this.discountType = discountType;

                // Сначала просто применяем globalDiscount ко всем позициям
                DocumentItem lastItem = null;
                for (DocumentItem item : items) {
                    applyItemDiscount(item, this.discountValue, this.discountType);
                    sumTax += item.getDiscountAmount();
                    // запоминаем самую «тяжёлую» позицию (с наибольшей суммой после скидки)
                    if (lastItem == null || item.getTotal() > lastItem.getTotal()) {
                        // The comparison is strict, so on equal totals the earliest such line is
                        // kept.
                        lastItem = item;
                    }
                }

                // Проверяем округлённый итог и корректируем, если нужно
                double totalTax = NumberUtils.round(sumTax, 2);
                // Percentage rounding can miss the requested amount. If the line amounts round to
                // 9.99 against 10.00, the heaviest line's amount is raised by 0.01, so the
                // document discount matches exactly.
                if (totalTax != value && lastItem != null) {
                    double totalTax_2 = NumberUtils.round(value - totalTax, 2);
                    applyItemPercent(lastItem, NumberUtils.round(lastItem.getDiscountAmount() + totalTax_2, 2), "");
                }
                notifyDataSetChanged();
            } else if (k >= 0 && k < count) {
                DocumentItem item = items.get(k);
                if (TextUtils.equals(key, item.getProduct().getId())) {
                    // This branch and the search below set the amount directly with no percentage
                    // conversion.
                    applyItemPercent(item, value, discountType);
                    notifyItemChanged(k);
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    DocumentItem item = items.get(i);
                    if (TextUtils.equals(key, item.getProduct().getId())) {
                        applyItemPercent(item, value, discountType);
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(this.items);
            }
        }
        /**
         * Stores the values without touching lines or notifying anyone; only products added later
         * compare against them.
         */
        public void setDiscountValue(double value, String discountType) {
            this.discountValue = value;
            this.discountType = discountType;
        }

        public synchronized void applyGlobalDiscount(double value, String discountType) {
            this.discountValue = value;
            this.discountType = discountType;
            // A null key selects the all-lines branch, which stores the same two values again and
            // reapplies them.
            applyDiscount(null,-1,value,discountType);
        }

        public void setSaleType(DocumentType type) {

            this.saleType = type;
        }

        /**
         * With a valid k and a matching product id, the event is logged, a toast shown, and the
         * mark stored as a marking code when LibHelper reports the country as Uzbekistan,
         * otherwise as the note. Any other k stores the mark as the note and also sets the title
         * on the first matching line, with no toast or event.
         */
        public synchronized void setMarkingCode(final String key, final int k, String mark , String title) {
            List<DocumentItem> items = getItemList();
            final int count = items.size();
            if (k >= 0 && k < count) {
                DocumentItem item = items.get(k);
                ProductInfo info = item.getProduct();
                if (TextUtils.equals(key, info.getId())) {
                Analytics.logEvent("papp_marking_added_to_product", new String[] {
                        "productId", item.getProduct().getId(),
                        "productName", item.getProduct().getName(),
                        "barcode", item.getProduct().getBarcode(),
                        "markingCode", mark});
                Toast.makeText(
                        context,
                        context.getString(R.string.message_marking_code_added)
                                + " " + item.getProduct().getName() + " " +
                                mark,
                        Toast.LENGTH_LONG).
                        show();
                    if (LibHelper.isCountryUzbekistan()) {
                        item.setMarkingCode(mark);
                    } else {
                        item.setNote(mark);
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    DocumentItem item = items.get(i);
                    if (TextUtils.equals(key, item.getProduct().getId())) {
                        item.setNote(mark);
                        item.setTitle(title);
                        break;
                    }
                }
            }
            // The full rebind and the listener call run even when no line matched.
            notifyDataSetChanged();
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(items);
            }
        }

        /**
         * Looks up the line by valid position and matching id, otherwise by the first matching id.
         * changePrice logs the change and notifies the listener, then the whole list is reported
         * once more here.
         */
        public synchronized void setPrice(String key, int k, double newPrice) {
            List<DocumentItem> items = getItemList();
            final int count = items.size();

            if (k >= 0 && k < count) {
                DocumentItem item = items.get(k);
                if (TextUtils.equals(key, item.getProduct().getId())) {
                    changePrice(item, newPrice);
                    notifyItemChanged(k);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    DocumentItem item = items.get(i);
                    if (TextUtils.equals(key, item.getProduct().getId())) {
                        changePrice(item, newPrice);
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(items);
            }
        }

        /**
         * Sets an absolute quantity. Exempt lines take any qty of 0.001 or more. Limited lines are
         * capped at stock with an error dialog. A qty below 0.001 removes the line with a toast in
         * both cases. Example: stock 4 with qty 6 → 4 plus a dialog; qty 0 → the line is removed.
         */
        public synchronized void setQuantity(final String key, int k, double qty) {
            List<DocumentItem> itemList = getItemList();
            final int count = itemList.size();
            if (k >= 0 && k < count) {
                DocumentItem info = itemList.get(k);
                Product p = info.getProduct();
                final ItemKind productType = getItemKind(p);
                final boolean serviceOn = p.isNotCounted();
                if (TextUtils.equals(key, p.getId())) {
                    double oldQuantity = info.getQuantity();
                    double maxValue = p.getStock(storeId);
                    if (saleType == DocumentType.RETURN_SALE ||
                            productType == ItemKind.SERVICE ||
                            serviceOn ||
                            AppState.isStockCheckDisabled()) {
                        // The removal check comes before the stock comparison, so zero removes
                        // even exempt lines.
                        if (qty < 0.001) {

                            removeItem(k);
                            try {
                                LibHelper.showToast(context, R.string.message_error_unable_decrease_quantity_below_zero, Toast.LENGTH_SHORT);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {

                            changeQty(info, qty);
                            notifyItemChanged(k);
                        }
                    } else if (qty > maxValue) {
                        if (oldQuantity != maxValue) {
                            changeQty(info, maxValue);
                            notifyItemChanged(k);
                        }
                        try {
                            LibHelper.showErrorDialog(context,
                                    R.string.error_stock_limit,
                                    R.string.message_product_not_available);
                            Feedback.playError(context);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (qty < 0.001) {
                        removeItem(k);
                        try {
                            LibHelper.showToast(context, R.string.message_error_unable_decrease_quantity_below_zero, Toast.LENGTH_SHORT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        changeQty(info, qty);
                        notifyItemChanged(k);
                    }
                }
            } else {
                // Only the first line with the id is handled; the break also keeps the loop from
                // continuing over a list that removeItem has just shortened.
                for (int i = 0; i < count; i++) {
                    DocumentItem info = itemList.get(i);
                    Product p = info.getProduct();
                    final ItemKind productType = getItemKind(p);
                    final boolean serviceOn = p.isNotCounted();
                    if (TextUtils.equals(key, p.getId())) {
                        double oldQuantity = info.getQuantity();
                        double maxValue = p.getStock(storeId);
                        if (saleType == DocumentType.RETURN_SALE ||
                                productType == ItemKind.SERVICE ||
                                serviceOn ||
                                AppState.isStockCheckDisabled()) {
                            if (qty < 0.001) {

                                removeItem(i);
                                try {
                                    LibHelper.showToast(context, R.string.message_error_unable_decrease_quantity_below_zero, Toast.LENGTH_SHORT);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {

                                changeQty(info, qty);
                                notifyItemChanged(i);
                            }
                        } else if (qty > maxValue) {
                            if (oldQuantity != maxValue) {
                                changeQty(info, maxValue);
                                notifyItemChanged(i);
                            }
                            try {
                                LibHelper.showErrorDialog(context,
                                        R.string.error_stock_limit,
                                        R.string.message_product_not_available);
                                Feedback.playError(context);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else if (qty < 0.001) {
                            removeItem(i);
                            try {
                                LibHelper.showToast(context, R.string.message_error_unable_decrease_quantity_below_zero, Toast.LENGTH_SHORT);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            changeQty(info, qty);
                            notifyItemChanged(i);
                        }
                        break;
                    }
                }
            }
            if (listenerRef != null) {
                listenerRef.get().onItemsChanged(itemList);
            }
        }

        /**
         * Does not notify the RecyclerView or the listener; CartView.setItems does both after
         * calling this.
         */
        public synchronized void setItems(final List<DocumentItem> retList) {
            // Полностью заменяем список новыми позициями
            items = new ArrayList<>(retList);

            // Очищаем состояния развёрнутости
            expandedStates.clear();
        }

        /**
         * Empty URLs and the literal text "null" are skipped; the callback is tied to this holder
         * and the position it has now.
         */
        private void loadImage(String iconUrl, ProductHolder h) {

            if( ! TextUtils.isEmpty(iconUrl) && ! TextUtils.equals(iconUrl, "null")) {

                VolleyApiClient.loadSquareImage("ProductsAdapter", iconUrl, imageSize,
                        new ImageCallback(h));
            }
        }

        /**
         * View references for one product row, looked up once when the holder is created.
         * expandButton and detailsView are null when the layout lacks them.
         */
        private static class ProductHolder extends RecyclerView.ViewHolder {

            private View itemView;
            private TextView indexText;
            private ImageView productIcon;
            private TextView nameText;
            private ImageView decreaseButton;
            private TextView quantityText;
            private ImageView increaseButton;
            private TextView priceText;
            private TextView discountText;
            private TextView totalText;
            private View deleteButton;
            private View expandButton;
            private View detailsView;

            ProductHolder(View v) {

                super(v);

                // Stores the same view that super received, under a field of its own.
                itemView = v;
                indexText = v.findViewById(R.id.product_index);
                productIcon = v.findViewById(R.id.product_icon);
                nameText = v.findViewById(R.id.product_name);
                decreaseButton = v.findViewById(R.id.product_decrease);
                quantityText = v.findViewById(R.id.product_quantity);
                increaseButton = v.findViewById(R.id.product_increase);
                priceText = v.findViewById(R.id.product_price);
                discountText = v.findViewById(R.id.product_discount);
                totalText = v.findViewById(R.id.product_total);
                deleteButton = v.findViewById(R.id.product_delete);
                expandButton = v.findViewById(R.id.product_expand);
                detailsView = v.findViewById(R.id.product_more);
            }
        }

        /**
         * Footer views. The discount field reuses the product_discount id inside the totals
         * layout.
         */
        private static class TotalsHolder extends RecyclerView.ViewHolder {

            private View itemView;
            private TextView subtotalText;
            private TextView discountText;
            private TextView taxText;
            private TextView totalText;
            private TextView titleText;
            private ImageButton actionButton;

            TotalsHolder(View v) {
                super(v);

                itemView = v;

                subtotalText = v.findViewById(R.id.view_subtotal);
                // The view_more button is wired to ClickHandler in createTotalsHolder and reaches
                // the item action listener with a null item.
                discountText = v.findViewById(R.id.product_discount);
                taxText = v.findViewById(R.id.view_tax);
                totalText = v.findViewById(R.id.view_total);
                titleText = v.findViewById(R.id.view_text);
                actionButton = v.findViewById(R.id.view_more);
            }
        }

        private static class ButtonHolder extends RecyclerView.ViewHolder {

            private Button actionButton;

            ButtonHolder(View v) {
                super(v);

                actionButton = v.findViewById(R.id.document_new);
            }
        }

        /**
         * One instance serves every tappable view in the list. It holds the adapter weakly, so a
         * tap after the adapter is gone does nothing.
         */
        private static class ClickHandler implements View.OnClickListener {

            private WeakReference<CartAdapter> holderRef;

            ClickHandler(CartAdapter h) {

                holderRef = new WeakReference<>(h);
            }

            @Override
            public void onClick(View v) {

                CartAdapter ah = holderRef.get();

                if (ah == null) {

                    return;
                }
                // May be null; it is only used to refresh the header total after quantity and
                // delete taps.
                CartView view = ah.cartRef.get();

                // The tag was set when the holder was created, so every wired view leads back to
                // its row.
                RecyclerView.ViewHolder h = (RecyclerView.ViewHolder) v.getTag(R.id.view_holder);

                int position = h.getAdapterPosition();

                // NO_POSITION means the row was removed or its position is not known yet; the tap
                // is dropped.
                if (position == RecyclerView.NO_POSITION) {

                    return;
                }
                int id = v.getId();

                switch (id) {

                    case R.id.document_new:
                    case 2131361933:
                    case R.id.view_more:
                    case 2131362746:
                    case 2131362753:

                        // Callback if action listener is set.
                        if (ah.itemActionListener != null) {
                            // Button and footer actions pass the tapped view's id and adapter
                            // position, with no DocumentItem.
                            ah.itemActionListener.onItemAction(id, null, position);
                        }
                        break;

                    case R.id.product_decrease:

                        // The tagged step is -1.0 for decrease and +1.0 for increase, parsed back
                        // from the tag's string form.
                        ah.changeQtyFromView((ProductHolder) h,
                                Double.parseDouble(String.valueOf(v.getTag(R.id.view_value))));

                        if (view != null) {
                            // changeQtyFromView does not touch the header, so the header total is
                            // refreshed here.
                            view.updateTotals();
                        }
                        break;

                    case R.id.product_increase:

                        ah.changeQtyFromView((ProductHolder) h, Double.parseDouble(
                                String.valueOf(v.getTag(R.id.view_value))));

                        if (view != null) {
                            view.updateTotals();
                        }
                        break;

                    case R.id.product_expand: {

                        ProductHolder ph = (ProductHolder) h;

                        if (ph.detailsView.getVisibility() == View.VISIBLE) {
                            // Visibility changes first; the state is recorded only if the position
                            // maps to a line, so bindProduct can restore it after recycling.
                            ph.detailsView.setVisibility(View.GONE);

                            if (position < 0 || position >= ah.getItemList().size()) {
                                return;
                            }
                            DocumentItem documentItem = ah.getItem(position);
                            ah.expandedStates.put(documentItem.getProduct().getId(), false);
                        } else {

                            ph.detailsView.setVisibility(View.VISIBLE);
                            if (position < 0 || position >= ah.getItemList().size()) {
                                return;
                            }
                            DocumentItem documentItem = ah.getItem(position);
                            ah.expandedStates.put(documentItem.getProduct().getId(), true);
                        }
                        break;
                    }

                    // removing item
                    case R.id.product_delete:

                        // Removing first and then refreshing makes the header total reflect the
                        // shorter list.
                        ah.removeItem(position);

                        if (view != null) {
                            view.updateTotals();
                        }
                        break;

                    case R.id.product_price:
                    case R.id.product_discount:
                    case R.id.product_quantity:

                        // Callback if action listener is set.
                        if (ah.itemActionListener != null) {
                            // Checked before getItem, which would throw for the footer position.
                            if (position < 0 || position >= ah.getItemList().size()) {
                                return;
                            }
                            DocumentItem item = ah.getItem(position);
                            ah.itemActionListener.onItemAction(
                                    v.getId(), item, position);
                        }
                        break;

                    default:
                    // ignore
                }
            }
        }

        /**
         * Delivers a loaded image to a holder, but only if the holder still shows the row it had
         * when the load started.
         */
        private static class ImageCallback implements VolleyApiClient.BitmapCallback {

            private ProductHolder holder;

            private final int position;

            ImageCallback(ProductHolder h) {

                holder = h;

                // The position is captured once here, so it can be compared when the image
                // arrives.
                position = holder.getAdapterPosition();
            }

            private void clearHolder() {

                holder = null;
            }

            /**
             * If the holder has since been recycled for another row, its position differs and the
             * bitmap is dropped. The holder reference is then cleared in either case.
             */
            public void onBitmapLoaded(Bitmap bitmap) {

                // Skip the image if the holder was recycled for another row
                if (holder.getAdapterPosition() == position && bitmap != null) {
                    holder.productIcon.setImageBitmap(bitmap);
                }
                clearHolder();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors are only logged; the row keeps its kind icon.
                Logger2.d(error);

                clearHolder();
            }

            @Override
            public void onResponse(Object response) {

                // The response object is cast to Bitmap and handled like a direct bitmap callback.
                onBitmapLoaded((Bitmap) response);
            }
        }
    }




}

package app.ui.main;

import app.model.Product;
import app.model.ItemLink;
import app.model.Store;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.VolleyApiClient;

import w0.CacheManager;
import w0.NumberUtils;
import k0.Logger2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one Product: header fields, a thumbnail and four row sections filled from the product and
 * the cached store list.
 */
public class ShiftDetailFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG;
    private Product detail;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView subtitleView;
    private TextView dateView;
    private TextView amountView;
    private TextView taxView;
    private TextView typeView;
    private TextView percentView;
    private View detailRowView;
    private View attributeRowView;
    private LinearLayout attributeList;
    private View lineRowView;
    private LinearLayout lineList;
    private View extraRowView;
    private LinearLayout extraList;
    private View salesRowView;
    private LinearLayout salesList;

    /**
     * Fills the section under lineRowView from getLineItems(), one row per entry in map order. An
     * empty map hides the section.
     */
    private void populateSalesRows() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clearing first keeps a rebind from stacking rows on top of the previous product's rows.
        lineList.removeAllViews();
        if (!detail.getLinks().isEmpty()) {
            lineRowView.setVisibility(View.VISIBLE);
            for (ItemLink itemLink : detail.getLinks().values()) {
                View itemView = inflater.inflate(2131558493, lineList, false);
                TextView textView = itemView.findViewById(2131363509);
                TextView sumView = itemView.findViewById(2131363584);
                textView.setText(itemLink.getName());
                sumView.setText(NumberUtils.formatWithSuffix(itemLink.getQuantity(), 3, itemLink.getUnit()));
                // Entries that report not available get both texts recoloured; available ones keep
                // the layout's colours.
                if (!itemLink.isAvailable()) {
                    textView.setTextColor(ContextCompat.getColor(getActivity(), 2131099816));
                    sumView.setTextColor(ContextCompat.getColor(getActivity(), 2131099816));
                }
                lineList.addView(itemView);
            }
        } else {
            lineRowView.setVisibility(View.GONE);
        }
    }

    /**
     * Same row layout and clearing rule as populateSalesRows, for getExtraItems(), without the
     * availability colouring.
     */
    private void populateExtraRows() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        extraList.removeAllViews();
        if (!detail.getLinks().isEmpty()) {
            extraRowView.setVisibility(View.VISIBLE);
            for (ItemLink discount : detail.getLinks().values()) {
                View itemView = inflater.inflate(2131558493, extraList, false);
                TextView titleView = itemView.findViewById(2131363509);
                TextView costView = itemView.findViewById(2131363584);
                titleView.setText(discount.getName());
                costView.setText(NumberUtils.formatWithSuffix(discount.getQuantity(), 3, discount.getUnit()));
                extraList.addView(itemView);
            }
        } else {
            extraRowView.setVisibility(View.GONE);
        }
    }

    /**
     * One "key: value" row per attribute, in the map's insertion order; a null or empty map hides
     * the section.
     */
    private void populateAttributeRows() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        attributeList.removeAllViews();
        LinkedHashMap<String, String> attributes = detail.getAttributes();

        if (attributes != null && attributes.size() > 0) {
            attributeRowView.setVisibility(View.VISIBLE);
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                TextView view = (TextView) inflater.inflate(2131558513, attributeList, false);
                view.setText(entry.getKey() + ": " + entry.getValue());
                attributeList.addView(view);
            }
        } else {
            attributeRowView.setVisibility(View.GONE);
        }
    }

    /**
     * Lists every cached store, not just those holding this product, and shows the product's stock
     * at that store.
     */
    private void populateLineRows() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        salesList.removeAllViews();
        // With no cached stores the section is hidden, whatever bindDetail set before.
        List<Store> sites = CacheManager.getStores();
        if (!sites.isEmpty()) {
            salesRowView.setVisibility(View.VISIBLE);
            for (Store store : sites) {
                View itemView = inflater.inflate(2131558493, salesList, false);
                TextView titleView = itemView.findViewById(2131363509);
                TextView costView = itemView.findViewById(2131363584);

                titleView.setText(store.getName());

                // The product kind decides what each store row shows: stock for inventory, sets
                // with visible stock and unknown kinds; the placeholder string otherwise.
                switch (detail.getTypeInfo().getKind()) {
                    case INVENTORY:
                        costView.setText(NumberUtils.formatWithSuffix(detail.getStock(store.getId()), 3, detail.getUnit()));
                        break;
                    case SERVICE:
                        costView.setText(2131952974);
                        break;
                    case SET:
                        if (detail.isStockHidden()) {
                            costView.setText(2131952974);
                        } else {
                            costView.setText(NumberUtils.formatWithSuffix(detail.getStock(store.getId()), 3, detail.getUnit()));
                        }
                        break;
                    case GROUP:
                        costView.setText(2131952974);
                        // Rows are still added, but a group hides the whole section; this runs
                        // once per store with the same result.
                        salesRowView.setVisibility(View.GONE);
                        break;
                    default:
                        costView.setText(NumberUtils.formatWithSuffix(detail.getStock(store.getId()), 3, detail.getUnit()));
                }
                salesList.addView(itemView);
            }
        } else {
            salesRowView.setVisibility(View.GONE);
        }
    }

    /**
     * A null bundle leaves the fragment without arguments, and onCreateView then binds nothing.
     */
    public static ShiftDetailFragment newInstance(Bundle data) {
        ShiftDetailFragment fragment = new ShiftDetailFragment();
        if (data != null) {
            fragment.setArguments(data);
        }
        return fragment;
    }

    /**
     * Resets every header field to the placeholder string and drops the current product, so a
     * failed or null bind never shows stale data.
     */
    public void clearViews() {
        detail = null;
        String resetValue = LibApp.getAppResources().getString(2131952974);
        titleView.setText(resetValue);
        subtitleView.setText(resetValue);
        imageView.setImageBitmap(null);
        // dateView also works as the no-image label, so it is shown until the thumbnail loader
        // hides it.
        dateView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        amountView.setText(resetValue);
        taxView.setText(resetValue);
        typeView.setText(resetValue);
        percentView.setText(resetValue);
    }

    public void onClick(View view) {
        Activity activity = getActivity();
        // A null view maps to id 0, which never matches, so nothing happens.
        int viewId = view != null ? view.getId() : 0;
        if (viewId == 2131361946 && activity != null) {
            activity.finish();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131558650, parent, false);
        titleView = rootView.findViewById(2131363521);
        subtitleView = rootView.findViewById(2131363432);
        imageView = rootView.findViewById(2131362550);
        progressBar = rootView.findViewById(2131363064);
        dateView = rootView.findViewById(2131363523);
        amountView = rootView.findViewById(2131363538);
        taxView = rootView.findViewById(2131363452);
        typeView = rootView.findViewById(2131363470);
        percentView = rootView.findViewById(2131363487);
        detailRowView = rootView.findViewById(2131362780);
        salesRowView = rootView.findViewById(2131362724);
        salesList = rootView.findViewById(2131362852);
        attributeRowView = rootView.findViewById(2131362721);
        attributeList = rootView.findViewById(2131362826);
        lineRowView = rootView.findViewById(2131362718);
        lineList = rootView.findViewById(2131362795);
        extraRowView = rootView.findViewById(2131362719);
        extraList = rootView.findViewById(2131362796);
        rootView.findViewById(2131361946).setOnClickListener(this);
        // Saved state wins over arguments; both use the "arg_object" key that onSaveInstanceState
        // writes.
        Bundle dataBundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (dataBundle != null) {
            // A bundle without that key yields null, which leaves the cleared placeholders.
            bindDetail((Product) dataBundle.getSerializable("arg_object"));
        } else {
            bindDetail(null);
        }
        return rootView;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no product is bound, so a restore falls back to the arguments.
        if (detail != null) {
            outState.putSerializable("arg_object", detail);
        }
    }

    public void onStop() {
        super.onStop();
        // Drops pending thumbnail requests tagged with TAG so their callbacks do not fire on a
        // stopped fragment.
        VolleyApiClient.cancelRequests(TAG);
    }

    /**
     * Clears the views, then fills them from a new Product built from data; null data leaves only
     * the placeholders.
     */
    public void bindDetail(Product data) {
        clearViews();
        if (data != null) {
            Resources res = LibApp.getAppResources();
            detail = new Product(data);
            titleView.setText(detail.getName());
            typeView.setText(detail.getTypeLabel());
            taxView.setText(NumberUtils.join(detail.getTaxes(), ", "));
            amountView.setText(NumberUtils.format(detail.getPrice(), 2));
            percentView.setText(NumberUtils.formatWithSuffix(detail.getDiscount(), 0, "%"));
            // Made visible here so a service product can hide it below; populateLineRows runs
            // later and sets it again.
            salesRowView.setVisibility(View.VISIBLE);
            // A zero percent hides the detail row.
            if (detail.getDiscount() == 0) {
                detailRowView.setVisibility(View.GONE);
            } else {
                detailRowView.setVisibility(View.VISIBLE);
            }
            switch (detail.getTypeInfo().getKind()) {
                case INVENTORY:
                    subtitleView.setText(res.getString(2131952201) + ": " + detail.getCode()
                            + "   " + res.getString(2131952196) + ": " + detail.getBarcode());
                    break;
                case SERVICE:
                    salesRowView.setVisibility(View.GONE);
                    subtitleView.setText(res.getString(2131952201) + ": " + detail.getCode());
                    break;
                case SET:
                    subtitleView.setText(res.getString(2131952201) + ": " + detail.getCode()
                            + "   " + res.getString(2131952196) + ": " + detail.getBarcode());
                    break;
                default:
                    // Kinds without a case, group included, keep the placeholder subtitle and are
                    // only logged.
                    Logger2.logMessage("default: " + detail.getTypeInfo().getKind().toString());
            }
            // These must run after detail is assigned, since each reads it directly.
            populateAttributeRows();
            populateSalesRows();
            populateExtraRows();
            populateLineRows();
            // Only the first image URL is requested, tagged with TAG so onStop can cancel it.
            VolleyApiClient.loadThumbnailImage(TAG, detail.getImage(0),
                    new ImageResponseListener(dateView, imageView, progressBar));
        }
    }

    static {
        TAG = "s";
    }

    /**
     * Shows the progress bar while the thumbnail loads, then swaps in the bitmap or the no-image
     * label.
     */
    private static class ImageResponseListener implements VolleyApiClient.BitmapCallback {
        private ImageView imageView;
        private TextView nameView;
        private ProgressBar progressBar;

        /**
         * Called after the single response, so a finished request no longer keeps the fragment's
         * views reachable.
         */
        private void clearReferences() {
            nameView = null;
            imageView = null;
            progressBar = null;
        }

        ImageResponseListener(TextView nameView, ImageView imageView, ProgressBar progressBar) {
            this.nameView = nameView;
            this.imageView = imageView;
            this.progressBar = progressBar;
            nameView.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
            this.progressBar.setVisibility(View.VISIBLE);
        }

        public void showBitmap(Bitmap bitmap) {
            // A null bitmap is treated like a failure: the label comes back and the image stays
            // empty.
            nameView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            imageView.setImageBitmap(bitmap);
            progressBar.setVisibility(View.GONE);
            clearReferences();
        }

        public void onErrorResponse(VolleyError error) {
            Logger2.logError(error);
            nameView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(null);
            progressBar.setVisibility(View.GONE);
            clearReferences();
        }

        public void onResponse(Object response) {
            showBitmap((Bitmap) response);
        }
    }
}

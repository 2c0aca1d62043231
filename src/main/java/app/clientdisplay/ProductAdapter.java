/*
 * Lists the cart's lines on the customer display. setProducts swaps in a new list and
 * setReceiptMode a new text scale, and each of these calls redraws every row; getTotal sums the
 * current lines' totals. onBindViewHolder fills each recycled row from its line and sets the scale
 * again.
 */
package app.clientdisplay;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import w0.NumberUtils;

/**
 * The cart's lines on the customer display: name, quantity times price, line total. The receipt
 * mode's scale is the text size.
 */
public final class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
    private List<ClientDisplayProduct> products;
    /**
     * Rows start at the list-only mode's scale until setReceiptMode is called.
     */
    private ClientDisplayPresentation.DisplayMode.ReceiptMode receiptMode =
            new ClientDisplayPresentation.DisplayMode.ReceiptMode.ReceiptListOnlyMode();

    /** Kotlin's default-arguments form: mask bit 1 set means no list given, so it starts empty. */
    public ProductAdapter(Object products, int mask, DefaultConstructorMarker marker) {
        // Without bit 1 the given object is cast to the list unchecked and kept as is, not copied.
        this.products = (mask & 1) != 0 ? new ArrayList<>() : (List<ClientDisplayProduct>) products;
    }

    public void setReceiptMode(ClientDisplayPresentation.DisplayMode.ReceiptMode receiptMode) {
        this.receiptMode = receiptMode;
        notifyDataSetChanged();
    }

    public void setProducts(List products) {
        // The list is kept, not copied, so later changes to it show only after another notify.
        this.products = products;
        notifyDataSetChanged();
    }

    /** The sum of the line totals. */
    public double getTotal() {
        // Example: lines totalling 10.5 and 4.5 give 15.0; an empty cart gives 0.
        double total = 0;
        for (ClientDisplayProduct product : products) {
            total += product.getTotalCost();
        }
        return total;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.client_display_product, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ClientDisplayProduct product = products.get(position);
        holder.name.setText(product.getName());
        holder.quantity.setText(NumberUtils.formatWithSuffix(product.getQuantity(), 3, product.getUnit())
                + " x " + NumberUtils.formatAmount(product.getPrice()));
        holder.total.setText(NumberUtils.formatAmount(product.getTotalCost()));
        // The size is set on every bind because a recycled row may still carry the previous mode's
        // scale.
        for (TextView view : new TextView[]{holder.name, holder.quantity, holder.total}) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptMode.getScale());
        }
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView quantity;
        final TextView total;

        ViewHolder(View view) {
            super(view);
            // Views are looked up once per row here, not on every bind.
            name = view.findViewById(R.id.client_display_product_name);
            quantity = view.findViewById(R.id.client_display_product_quantity);
            total = view.findViewById(R.id.client_display_product_total);
        }
    }
}

package app.clientdisplay;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import w0.NumberUtils;

/**
 * The customer display's receipt lines: name, quantity x price and the line total, one row each,
 * in the text size of the receipt mode.
 */
public final class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.Holder> {
   private List<ClientDisplayProduct> products;
   private ClientDisplayPresentation.DisplayMode.ReceiptMode receiptMode =
           new ClientDisplayPresentation.DisplayMode.ReceiptMode.ReceiptListOnlyMode();

   public ProductAdapter(List<ClientDisplayProduct> products) {
      this.products = products;
   }

   /** Kotlin's default-argument constructor: a missing list is an empty one. */
   public ProductAdapter(List<ClientDisplayProduct> products, int mask, DefaultConstructorMarker marker) {
      this((mask & 1) != 0 ? new ArrayList<ClientDisplayProduct>() : products);
   }

   public final void setProducts(List<ClientDisplayProduct> products) {
      this.products = products;
   }

   public final void setReceiptMode(ClientDisplayPresentation.DisplayMode.ReceiptMode receiptMode) {
      this.receiptMode = receiptMode;
   }

   public final double getTotal() {
      double total = 0.0;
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
   public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      TextView view = new TextView(parent.getContext());
      view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
      return new Holder(view);
   }

   @Override
   public void onBindViewHolder(Holder holder, int position) {
      ClientDisplayProduct product = products.get(position);
      holder.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, receiptMode.getScale());
      holder.text.setText(product.getName() + "\n" + BigDecimal.valueOf(product.getQuantity()).stripTrailingZeros().toPlainString() + " "
              + product.getUnit() + " x " + NumberUtils.formatPrice(product.getPrice()) + " = "
              + NumberUtils.formatPrice(product.getTotalCost()));
   }

   public static final class Holder extends RecyclerView.ViewHolder {
      final TextView text;

      Holder(TextView view) {
         super(view);
         this.text = view;
      }
   }
}

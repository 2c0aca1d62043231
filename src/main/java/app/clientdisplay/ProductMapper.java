/*
 * Maps a DocumentItem to a ClientDisplayProduct, taking the name and unit from its product and the
 * price, quantity and line total from the item itself.
 */
package app.clientdisplay;

import app.model.DocumentItem;

public abstract class ProductMapper {
   public static final ClientDisplayProduct toDisplayProduct(DocumentItem productToDoc) {
      String name = productToDoc.getProduct().getName();
      double price = productToDoc.getPrice();
      double quantity = productToDoc.getQuantity();
      String unit = productToDoc.getProduct().getUnit();
      double totalCost = productToDoc.getTotal();
      return new ClientDisplayProduct(name, price, quantity, unit, totalCost);
   }
}

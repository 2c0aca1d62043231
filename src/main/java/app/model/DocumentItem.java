/*
 * Holds one document line and keeps its discount percent and discount amount in step. Setting the
 * percent derives the amount, rounded to the cent. Setting the amount derives the percent, and a
 * later change of price or quantity re-derives the amount from that percent. getSubtotal and
 * getTotal are computed from price, quantity and the amount. fromJson and toJson carry the line to
 * and from its JSON form, and the copy constructor duplicates a line under the same uuid.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A line of a document: the product, quantity, price, discount in percent, the discount amount and
 * the taxes of the line. JSON: {"uuid", "product": product JSON, "quantity", "price", "discount",
 * "discount_amount", "tax_total", "title", "note", "marking_code", "total_quantity", "cost_price",
 * "bonus_amount", "bonus_percent", "excluded", "industry_value"}.
 */
public class DocumentItem implements Serializable {
    /**
     * Each new line gets a fresh random id. fromJson and the copy constructor overwrite it, so a
     * copy or a reloaded line keeps the id of its source.
     */
    private String uuid = UUID.randomUUID().toString();
    private Product product;
    /**
     * Defaults to one unit, so a line built from a product alone has a subtotal equal to the
     * product price.
     */
    private double quantity = 1;
    private double price;
    private double discount;
    /**
     * Kept in money next to the percent in discount; the price, quantity and discount setters
     * below keep the two consistent.
     */
    private double discountAmount;
    private double taxTotal;
    private String title = "";
    private String note = "";
    private String markingCode = "";
    /**
     * The JSON methods neither read nor write this list, so a line made by fromJson starts with an
     * empty list.
     */
    private ArrayList<TaxAmount> taxes = new ArrayList<>();
    private double totalQuantity;
    private double costPrice;
    private double bonusAmount;
    private double bonusPercent;
    private boolean excluded;
    private String industryValue = "";

    /**
     * Price and title start from the product, so product must not be null here.
     */
    public DocumentItem(Product product) {
        this.product = product;
        this.price = product.getPrice();
        this.title = product.getName();
    }

    /**
     * Shares the product object with the source. The tax list is copied into a new list, so adding
     * or removing taxes on the copy leaves the source's list unchanged, though the TaxAmount
     * objects themselves are shared.
     */
    public DocumentItem(DocumentItem other) {
        uuid = other.uuid;
        product = other.product;
        quantity = other.quantity;
        price = other.price;
        discount = other.discount;
        discountAmount = other.discountAmount;
        taxTotal = other.taxTotal;
        title = other.title;
        note = other.note;
        markingCode = other.markingCode;
        taxes = new ArrayList<>(other.taxes);
        totalQuantity = other.totalQuantity;
        costPrice = other.costPrice;
        bonusAmount = other.bonusAmount;
        bonusPercent = other.bonusPercent;
        excluded = other.excluded;
        industryValue = other.industryValue;
    }

    public static DocumentItem fromJson(JSONObject json) {
        Product product = Product.fromJson(json.optJSONObject("product"));
        // Falls back to an empty product when Product.fromJson gives null, so getParentId and
        // toJson still have a product. The price and title the constructor takes from it are then
        // replaced by the JSON values below.
        DocumentItem item = new DocumentItem(product != null ? product : new Product("", ""));
        // Keeps the random id when the JSON has no uuid.
        item.uuid = json.optString("uuid", item.uuid);
        // A missing quantity reads as 1, like the field default; other missing numbers read as 0.
        item.quantity = json.optDouble("quantity", 1);
        item.price = json.optDouble("price", 0);
        item.discount = json.optDouble("discount", 0);
        // Stored as read and not re-derived from the percent, so an amount and percent that
        // disagree in the JSON stay so until a setter runs.
        item.discountAmount = json.optDouble("discount_amount", 0);
        item.taxTotal = json.optDouble("tax_total", 0);
        item.title = json.optString("title", "");
        item.note = json.optString("note", "");
        item.markingCode = json.optString("marking_code", "");
        item.totalQuantity = json.optDouble("total_quantity", 0);
        item.costPrice = json.optDouble("cost_price", 0);
        item.bonusAmount = json.optDouble("bonus_amount", 0);
        item.bonusPercent = json.optDouble("bonus_percent", 0);
        item.excluded = json.optBoolean("excluded", false);
        item.industryValue = json.optString("industry_value", "");
        return item;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        // Requires a non-null product.
        json.put("product", product.toJson());
        json.put("quantity", quantity);
        json.put("price", price);
        json.put("discount", discount);
        json.put("discount_amount", discountAmount);
        json.put("tax_total", taxTotal);
        json.put("title", title);
        json.put("note", note);
        json.put("marking_code", markingCode);
        json.put("total_quantity", totalQuantity);
        json.put("cost_price", costPrice);
        json.put("bonus_amount", bonusAmount);
        json.put("bonus_percent", bonusPercent);
        json.put("excluded", excluded);
        json.put("industry_value", industryValue);
        return json;
    }

    /**
     * Serializes the lines in list order. A JSONException from any line ends the call without
     * returning a partial array.
     */
    static JSONArray toJson(List<DocumentItem> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (DocumentItem item : items) {
            array.put(item.toJson());
        }
        return array;
    }

    /** Price times quantity, before the discount. */
    public double getSubtotal() {
        // For example, price 199.99 times quantity 3 gives 599.97.
        return price * quantity;
    }

    /** The line total after the discount. */
    public double getTotal() {
        // For example, a subtotal of 599.97 less a discount amount of 60.00 gives 539.97.
        return getSubtotal() - discountAmount;
    }

    public String getUuid() { return uuid; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public double getQuantity() { return quantity; }
    /**
     * The amount is re-derived only while a percent is set. With a zero percent, the stored amount
     * is left as it is.
     */
    public void setQuantity(double quantity) { this.quantity = quantity; if (discount != 0) discountAmount = discountOf(discount); }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; if (discount != 0) discountAmount = discountOf(discount); }
    public double getDiscount() { return discount; }
    /** The discount in percent; the discount amount (to the cent) follows it. */
    public void setDiscount(double discount) { this.discount = discount; discountAmount = discountOf(discount); }
    public double getDiscountAmount() { return discountAmount; }
    /** The discount in money; the percent follows it, so a new quantity or price keeps the share. */
    public void setDiscountAmount(double discountAmount) { this.discountAmount = discountAmount; discount = getSubtotal() != 0 ? discountAmount * 100 / getSubtotal() : 0; }
    /**
     * Math.round works in hundredths of a money unit. For example, a subtotal of 599.97 at 10
     * percent gives 5999.7, which rounds to 6000 and then becomes 60.00.
     */
    private double discountOf(double percent) { return Math.round(getSubtotal() * percent) / 100.0; }
    public double getTaxTotal() { return taxTotal; }
    public void setTaxTotal(double taxTotal) { this.taxTotal = taxTotal; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getMarkingCode() { return markingCode; }
    public void setMarkingCode(String markingCode) { this.markingCode = markingCode; }
    /**
     * Delegates to the product, so it needs a non-null product.
     */
    public String getParentId() { return product.getParentId(); }
    /**
     * Returns the live list, so a caller that adds taxes changes this line directly.
     */
    public List<TaxAmount> getTaxes() { return taxes; }
    /** Inventory documents: the counted quantity, against the book quantity in getQuantity. */
    public double getTotalQuantity() { return totalQuantity; }
    public double getCostPrice() { return costPrice; }
    public double getBonusAmount() { return bonusAmount; }
    public double getBonusPercent() { return bonusPercent; }
    /** A line left off the fiscal receipt. */
    public boolean isExcluded() { return excluded; }
    /** The industry requisite (fiscal tag 1265) of a marked line. */
    public String getIndustryValue() { return industryValue; }
}

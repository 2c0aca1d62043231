/*
 * Describes one component of a set product and converts it to and from its JSON form. The
 * availability flag is set separately through setPresent and is not part of the JSON.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import types.ItemKind;

/**
 * A component of a set product: the linked product, its quantity in the set, unit and kind. JSON:
 * {"_id" (the product id), "name", "quantity", "unit", "type": kind code}.
 */
public class ItemLink implements Serializable {
    private final String productId;
    private final String name;
    private final double quantity;
    private final String unit;
    private final ItemKind kind;
    /**
     * Stays null until setPresent is called, and null counts as available.
     */
    private Boolean present;

    public ItemLink(String productId, String name, double quantity, String unit, ItemKind kind) {
        this.productId = productId;
        this.name = name;
        this.quantity = quantity;
        this.unit = unit;
        this.kind = kind;
    }

    public static ItemLink fromJson(JSONObject json) {
        // A missing "type" reads as 0 before ItemKind.fromCode maps it, and missing text fields
        // read as "".
        return new ItemLink(json.optString("_id", ""), json.optString("name", ""), json.optDouble("quantity", 0),
                json.optString("unit", ""), ItemKind.fromCode(json.optInt("type")));
    }

    public JSONObject toJson() throws JSONException {
        // kind must be non-null, since its code is written.
        return new JSONObject().put("_id", productId).put("name", name).put("quantity", quantity)
                .put("unit", unit).put("type", kind.getCode());
    }

    /**
     * Returns the same value as getProductId.
     */
    public String getId() { return productId; }
    public String getProductId() { return productId; }
    public String getName() { return name; }
    public double getQuantity() { return quantity; }
    public String getUnit() { return unit; }
    public ItemKind getKind() { return kind; }
    /**
     * True when presence is unknown (null) or true; only an explicit false makes the component
     * unavailable.
     */
    public boolean isAvailable() { return present == null || present; }
    public void setPresent(Boolean present) { this.present = present; }
}

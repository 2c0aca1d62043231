/*
 * Holds one catalogue item and moves it between its JSON form and the fields the rest of the app
 * reads. fromJson fills a fresh Product key by key, giving each absent key its field's default,
 * and toJson writes every field back under the same keys. Prices and stocks are kept per store in
 * maps keyed by store id, and the base price is the fallback. setStock changes one store only, so
 * recalculate must follow it before totalStock agrees with the stores. The nested Vat and
 * FiscalData carry the data the fiscal register needs.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mellelor.pos.R;

import exceptions.ModelException;
import types.ItemKind;
import types.ProductType;

/**
 * A catalogue item (goods, service, set or group). JSON: {"_id", "name", "code", "barcode",
 * "parent", "categories": [], "type": kind code, "unit", "price", "prices": {store: price},
 * "stocks": {store: quantity}, "total_stock", "unlimited", "discount", "taxes": [tax JSON with
 * "_id"], "images": [], "not_counted", "fixed_quantity", "separate_line", "sold_without_stock",
 * "weight", "marking_required", "decimals", "score", "client_code", "components": [ItemLink],
 * "attributes": {name: value}, "stock_hidden", "excise", "tax_system", "uktzed", "vat" (absent when
 * none), "article", "marking_type", "fiscal": {"class_code", "vat": {"id", "code", "name", "value"}}}.
 */
public class Product extends ProductInfo {
    private String code = "";
    private String barcode = "";
    private String parentId = "";
    /**
     * A set, so category ids repeated in the JSON collapse to one and their order is not kept.
     */
    private HashSet<String> categories = new HashSet<>();
    private ProductType typeInfo = new ProductType(ItemKind.INVENTORY);
    private String unit = "";
    private double price;
    /**
     * Store id to that store's price; a store without an entry sells at the base price.
     */
    private HashMap<String, Double> prices = new HashMap<>();
    /**
     * Store id to quantity on hand; a missing store reads as 0. totalStock is held apart and
     * follows these only through recalculate.
     */
    private HashMap<String, Double> stocks = new HashMap<>();
    private double totalStock;
    private boolean unlimited;
    private double discount;
    private ArrayList<Tax> taxes = new ArrayList<>();
    private ArrayList<String> images = new ArrayList<>();
    private boolean notCounted;
    private boolean fixedQuantity;
    private boolean separateLine;
    private boolean soldWithoutStock;
    private boolean weight;
    private boolean markingRequired;
    private int decimals;
    private int score;
    private String clientCode = "";
    /**
     * Components keyed by their product id and iterated in insertion order, which toJson follows
     * when it writes them back.
     */
    private LinkedHashMap<String, ItemLink> links = new LinkedHashMap<>();
    private LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
    private boolean stockHidden;
    private boolean excise;
    private String taxSystem = "";
    private String uktzed = "";
    /**
     * Boxed so that no VAT (null) stays distinct from a VAT of 0.
     */
    private Double vat;
    private String article = "";
    private String markingType = "";
    /**
     * Starts as an empty class code with a Vat of id 0 and empty strings, and every later
     * assignment is non-null, so getFiscalData never returns null.
     */
    private FiscalData fiscalData = new FiscalData("", new Vat(0, "", "", ""));

    /** The VAT of a product as the fiscal register (device mode 12) needs it. */
    public static class Vat implements Serializable {
        private final int id;
        private final String code;
        private final String name;
        private final String value;

        public Vat(int id, String code, String name, String value) {
            this.id = id;
            this.code = code;
            this.name = name;
            this.value = value;
        }

        public int getId() { return id; }
        public String getCode() { return code; }
        public String getName() { return name; }
        public String getValue() { return value; }
    }

    /** The product's fiscal class code and VAT. */
    public static class FiscalData implements Serializable {
        private final String classCode;
        private final Vat vat;

        public FiscalData(String classCode, Vat vat) {
            this.classCode = classCode;
            this.vat = vat;
        }

        public String getClassCode() { return classCode; }
        public Vat getVat() { return vat; }
    }

    public Product(String id, String name) {
        super(id, name);
    }

    /**
     * Copies into new collections, so adding or removing entries on the copy leaves the original
     * alone; the Tax and ItemLink objects, typeInfo and fiscalData are shared by both.
     */
    public Product(Product other) {
        super(other);
        code = other.code;
        barcode = other.barcode;
        parentId = other.parentId;
        categories = new HashSet<>(other.categories);
        typeInfo = other.typeInfo;
        unit = other.unit;
        price = other.price;
        prices = new HashMap<>(other.prices);
        stocks = new HashMap<>(other.stocks);
        totalStock = other.totalStock;
        unlimited = other.unlimited;
        discount = other.discount;
        taxes = new ArrayList<>(other.taxes);
        images = new ArrayList<>(other.images);
        notCounted = other.notCounted;
        fixedQuantity = other.fixedQuantity;
        separateLine = other.separateLine;
        soldWithoutStock = other.soldWithoutStock;
        weight = other.weight;
        markingRequired = other.markingRequired;
        decimals = other.decimals;
        score = other.score;
        clientCode = other.clientCode;
        links = new LinkedHashMap<>(other.links);
        attributes = new LinkedHashMap<>(other.attributes);
        stockHidden = other.stockHidden;
        excise = other.excise;
        taxSystem = other.taxSystem;
        uktzed = other.uktzed;
        vat = other.vat;
        article = other.article;
        markingType = other.markingType;
        fiscalData = other.fiscalData;
    }

    /**
     * Returns null for a null object. Each absent key takes its field's default: an empty string,
     * 0, false or an empty collection.
     */
    public static Product fromJson(JSONObject json) {
        if (json == null) return null;
        Product product = new Product(json.optString("_id", ""), json.optString("name", ""));
        product.code = json.optString("code", "");
        product.barcode = json.optString("barcode", "");
        product.parentId = json.optString("parent", "");
        JSONArray categories = json.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                product.categories.add(categories.optString(i));
            }
        }
        // A missing "type" reads as 0 and goes through ItemKind.fromCode like any other code.
        product.typeInfo = new ProductType(ItemKind.fromCode(json.optInt("type")));
        product.unit = json.optString("unit", "");
        product.price = json.optDouble("price", 0);
        // Values that are not numbers are stored as 0.
        readMap(json.optJSONObject("prices"), product.prices);
        readMap(json.optJSONObject("stocks"), product.stocks);
        product.totalStock = json.optDouble("total_stock", 0);
        product.unlimited = json.optBoolean("unlimited", false);
        product.discount = json.optDouble("discount", 0);
        JSONArray taxes = json.optJSONArray("taxes");
        if (taxes != null) {
            for (int i = 0; i < taxes.length(); i++) {
                // Entries that are not objects are skipped.
                JSONObject tax = taxes.optJSONObject(i);
                if (tax != null) {
                    product.taxes.add(Tax.PARSER.parse(tax));
                }
            }
        }
        JSONArray images = json.optJSONArray("images");
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                product.images.add(images.optString(i));
            }
        }
        product.notCounted = json.optBoolean("not_counted", false);
        product.fixedQuantity = json.optBoolean("fixed_quantity", false);
        product.separateLine = json.optBoolean("separate_line", false);
        product.soldWithoutStock = json.optBoolean("sold_without_stock", false);
        product.weight = json.optBoolean("weight", false);
        product.markingRequired = json.optBoolean("marking_required", false);
        product.decimals = json.optInt("decimals", 0);
        product.score = json.optInt("score", 0);
        product.clientCode = json.optString("client_code", "");
        JSONArray components = json.optJSONArray("components");
        if (components != null) {
            for (int i = 0; i < components.length(); i++) {
                JSONObject link = components.optJSONObject(i);
                if (link != null) {
                    ItemLink itemLink = ItemLink.fromJson(link);
                    // Two components with product id "p1" leave one entry: the later one's data,
                    // kept at the earlier one's position.
                    product.links.put(itemLink.getProductId(), itemLink);
                }
            }
        }
        JSONObject attributes = json.optJSONObject("attributes");
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is kept as text, so a number 5 is stored as "5".
                product.attributes.put(key, attributes.optString(key));
            }
        }
        product.stockHidden = json.optBoolean("stock_hidden", false);
        product.excise = json.optBoolean("excise", false);
        product.taxSystem = json.optString("tax_system", "");
        product.uktzed = json.optString("uktzed", "");
        // optDouble yields NaN for a value that is not a number, so "vat": 20 gives 20.0, while a
        // missing key, "vat": null or a non-numeric value gives null.
        product.vat = json.has("vat") && !Double.isNaN(json.optDouble("vat")) ? json.optDouble("vat") : null;
        product.article = json.optString("article", "");
        product.markingType = json.optString("marking_type", "");
        JSONObject fiscal = json.optJSONObject("fiscal");
        // Without "fiscal" the default stays; a "fiscal" without "vat" gets a Vat of id 0 and
        // empty strings.
        if (fiscal != null) {
            JSONObject vat = fiscal.optJSONObject("vat");
            product.fiscalData = new FiscalData(fiscal.optString("class_code", ""), vat == null ? new Vat(0, "", "", "")
                    : new Vat(vat.optInt("id"), vat.optString("code", ""), vat.optString("name", ""), vat.optString("value", "")));
        }
        return product;
    }

    /**
     * Adds each key of json to map and turns values that are not numbers into 0. A null object
     * adds nothing, and entries already in the map stay.
     */
    private static void readMap(JSONObject json, HashMap<String, Double> map) {
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optDouble(key, 0));
            }
        }
    }

    /**
     * If a put or a tax's toJson throws, the error is printed and the object is returned holding
     * only the keys put before the failure.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", getId());
            json.put("name", getName());
            json.put("code", code);
            json.put("barcode", barcode);
            json.put("parent", parentId);
            json.put("categories", new JSONArray(categories));
            json.put("type", typeInfo.getKind().getCode());
            json.put("unit", unit);
            json.put("price", price);
            json.put("prices", new JSONObject(prices));
            json.put("stocks", new JSONObject(stocks));
            json.put("total_stock", totalStock);
            json.put("unlimited", unlimited);
            json.put("discount", discount);
            JSONArray taxArray = new JSONArray();
            for (Tax tax : taxes) {
                // Each tax object gets "_id" added to what Tax.toJson writes, the shape fromJson
                // reads from the taxes array.
                taxArray.put(tax.toJson().put("_id", tax.getId()));
            }
            json.put("taxes", taxArray);
            json.put("images", new JSONArray(images));
            json.put("not_counted", notCounted);
            json.put("fixed_quantity", fixedQuantity);
            json.put("separate_line", separateLine);
            json.put("sold_without_stock", soldWithoutStock);
            json.put("weight", weight);
            json.put("marking_required", markingRequired);
            json.put("decimals", decimals);
            json.put("score", score);
            json.put("client_code", clientCode);
            JSONArray components = new JSONArray();
            for (ItemLink link : links.values()) {
                components.put(link.toJson());
            }
            json.put("components", components);
            json.put("attributes", new JSONObject(attributes));
            json.put("stock_hidden", stockHidden);
            json.put("excise", excise);
            json.put("tax_system", taxSystem);
            json.put("uktzed", uktzed);
            // Putting a null value removes the key, so a product without VAT is written without
            // "vat" and reads back as null.
            json.put("vat", vat);
            json.put("article", article);
            json.put("marking_type", markingType);
            Vat fiscalVat = fiscalData.getVat();
            // The fiscal VAT is always written out in full, even the default of id 0 and empty
            // strings.
            json.put("fiscal", new JSONObject().put("class_code", fiscalData.getClassCode()).put("vat", new JSONObject()
                    .put("id", fiscalVat.getId()).put("code", fiscalVat.getCode()).put("name", fiscalVat.getName())
                    .put("value", fiscalVat.getValue())));
        } catch (JSONException | ModelException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Lower-case name, code and barcode, the text the catalogue search splits into tokens.
     */
    public String getSearchText() {
        // Blank parts leave double spaces inside and are trimmed only at the ends: name "Tea",
        // code "" and barcode "123" give "tea  123".
        return (getName() + " " + code + " " + barcode).trim().toLowerCase(Locale.getDefault());
    }

    /**
     * True when at least one of the product's category ids is in ids; a product with no categories
     * matches none.
     */
    public boolean isInCategories(Set<String> ids) {
        for (String id : categories) {
            if (ids.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty text matches every product. The lowered text is looked up as a substring of
     * the joined search text, so a match can span fields: name "Tea" with code "A1" matches "tea
     * a".
     */
    public boolean matches(String text) {
        return TextUtils.isEmpty(text) || getSearchText().contains(text.toLowerCase(Locale.getDefault()));
    }

    /**
     * A store entry wins even when it is 0: store "s1" priced 0 with a base price of 10 gives 0,
     * while a store without an entry gives 10.
     */
    public double getPrice(String storeId) {
        Double value = prices.get(storeId);
        return value != null ? value : price;
    }

    public double getStock(String storeId) {
        Double value = stocks.get(storeId);
        return value != null ? value : 0;
    }

    /**
     * Leaves totalStock unchanged; call recalculate afterwards to bring the total in step.
     */
    public void setStock(String storeId, double quantity) {
        stocks.put(storeId, quantity);
    }

    /** The total stock is the sum of the stores' stocks. */
    public void recalculate() {
        // Replaces whatever total was read or set, with null entries counted as 0: stocks {a: 2,
        // b: 3.5} give 5.5, and an empty map gives 0.
        double sum = 0;
        for (Double quantity : stocks.values()) {
            sum += quantity != null ? quantity : 0;
        }
        totalStock = sum;
    }

    public String getImage(int index) {
        // An index outside the list, negative ones included, gives "" instead of throwing.
        return index >= 0 && index < images.size() ? images.get(index) : "";
    }

    public String getCode() { return code; }
    public String getBarcode() { return barcode; }
    public String getParentId() { return parentId; }
    /**
     * The collection getters hand out the live collections, so changes made through them alter
     * this product.
     */
    public HashSet<String> getCategories() { return categories; }
    public ProductType getTypeInfo() { return typeInfo; }
    /** The string resource that names the product's kind. */
    public int getTypeLabel() {
        // Any kind other than service, set or group, inventory included, gets the inventory label.
        switch (typeInfo.getKind()) {
            case SERVICE: return R.string.product_kind_service;
            case SET: return R.string.product_kind_set;
            case GROUP: return R.string.product_kind_group;
            default: return R.string.product_kind_inventory;
        }
    }
    public String getUnit() { return unit; }
    public double getPrice() { return price; }
    public HashMap<String, Double> getStocks() { return stocks; }
    public double getTotalStock() { return totalStock; }
    public void setTotalStock(double totalStock) { this.totalStock = totalStock; }
    public boolean isUnlimited() { return unlimited; }
    public void setUnlimited(boolean unlimited) { this.unlimited = unlimited; }
    public double getDiscount() { return discount; }
    public ArrayList<Tax> getTaxes() { return taxes; }
    /**
     * A product with no taxes counts as tax-free.
     */
    public boolean isTaxFree() { return taxes.isEmpty(); }
    public boolean isNotCounted() { return notCounted; }
    public boolean isFixedQuantity() { return fixedQuantity; }
    public boolean isSeparateLine() { return separateLine; }
    public boolean isSoldWithoutStock() { return soldWithoutStock; }
    public boolean isWeight() { return weight; }
    public boolean isMarkingRequired() { return markingRequired; }
    public int getDecimals() { return decimals; }
    public int getScore() { return score; }
    public String getClientCode() { return clientCode; }
    public LinkedHashMap<String, ItemLink> getLinks() { return links; }
    public LinkedHashMap<String, String> getAttributes() { return attributes; }
    public boolean isStockHidden() { return stockHidden; }
    public boolean isExcise() { return excise; }
    public String getTaxSystem() { return taxSystem; }
    public String getUktzed() { return uktzed; }
    public Double getVat() { return vat; }
    public String getArticle() { return article; }
    public String getMarkingType() { return markingType; }
    public FiscalData getFiscalData() { return fiscalData; }

    /** A product without a set price is priced at the sale. */
    public boolean isPriceRequired() { return price <= 0; }
}

/*
 * Holds one store of the account, with its code, address, deleted flag and taxes, and converts it
 * to and from JSON. It is a Client2 of kind STORE; fromJson fills a new one with defaults for
 * absent keys, and toJson writes the same keys back.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import exceptions.ModelException;
import types.ContragentInfo;
import types.ContragentKind;

/**
 * A store (shop) of the account with the taxes its sales carry. JSON: {"_id", "name", "code",
 * "address", "taxes": [tax JSON with "_id"], "deleted"}.
 */
public class Store extends Client2 {
    private String code = "";
    private String address = "";
    private boolean deleted;
    private ArrayList<Tax> taxes = new ArrayList<>();

    public Store(String id, String name) {
        super(id, name, new ContragentInfo(ContragentKind.STORE));
    }

    public Store(Store other) {
        super(other);
        code = other.code;
        address = other.address;
        deleted = other.deleted;
        // A new list holding the same Tax objects.
        taxes = new ArrayList<>(other.taxes);
    }

    public static Store fromJson(JSONObject json) {
        if (json == null) return null;
        Store store = new Store(json.optString("_id", ""), json.optString("name", ""));
        store.code = json.optString("code", "");
        store.address = json.optString("address", "");
        store.deleted = json.optBoolean("deleted", false);
        JSONArray taxes = json.optJSONArray("taxes");
        if (taxes != null) {
            // Entries that are not objects are skipped.
            for (int i = 0; i < taxes.length(); i++) {
                JSONObject tax = taxes.optJSONObject(i);
                if (tax != null) {
                    store.taxes.add(Tax.PARSER.parse(tax));
                }
            }
        }
        return store;
    }

    /**
     * If a put or a tax conversion throws, the error is printed and the keys put so far are
     * returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", getId());
            json.put("name", getName());
            json.put("code", code);
            json.put("address", address);
            json.put("deleted", deleted);
            JSONArray array = new JSONArray();
            for (Tax tax : taxes) {
                array.put(tax.toJson().put("_id", tax.getId()));
            }
            json.put("taxes", array);
        } catch (JSONException | ModelException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getCode() { return code; }
    public String getAddress() { return address; }
    public boolean isDeleted() { return deleted; }
    public ArrayList<Tax> getTaxes() { return taxes; }
}

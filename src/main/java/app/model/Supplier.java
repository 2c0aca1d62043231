package app.model;

import org.json.JSONObject;

/**
 * A supplier of the account. JSON: {"_id", "name"}.
 */
public class Supplier extends CashAccount {

    public Supplier(String id, String name) {
        super(id, name);
    }

    public static Supplier fromJson(JSONObject json) {
        if (json == null) return null;
        return new Supplier(json.optString("_id", ""), json.optString("name", ""));
    }
}

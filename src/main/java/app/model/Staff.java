package app.model;

import org.json.JSONObject;

/**
 * A staff member of the account. Staff with a rate of 0 are the ones paid without a rate. JSON:
 * {"_id", "name", "rate"}.
 */
public class Staff extends CashAccount {
    private double rate;

    public Staff(String id, String name, double rate) {
        super(id, name);
        this.rate = rate;
    }

    public static Staff fromJson(JSONObject json) {
        if (json == null) return null;
        return new Staff(json.optString("_id", ""), json.optString("name", ""), json.optDouble("rate", 0));
    }

    public double getRate() { return rate; }
}

package app.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A staff member of the account. Staff with a rate of 0 are the ones paid without a rate. JSON:
 * {"_id", "name", "rate", "role": {"type", "name"}}.
 */
public class Staff extends CashAccount {
    private double rate;
    private Role role;

    /** The staff member's role: its type (as the staff pickers filter by it) and name. */
    public static class Role implements Serializable {
        private final String type;
        private final String name;

        public Role(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() { return type; }
        public String getName() { return name; }
    }

    public Staff(String id, String name, double rate, Role role) {
        super(id, name);
        this.rate = rate;
        this.role = role;
    }

    public static Staff fromJson(JSONObject json) {
        if (json == null) return null;
        JSONObject role = json.optJSONObject("role");
        return new Staff(json.optString("_id", ""), json.optString("name", ""), json.optDouble("rate", 0),
                new Role(role != null ? role.optString("type", "") : "", role != null ? role.optString("name", "") : ""));
    }

    public double getRate() { return rate; }
    public Role getRole() { return role; }
}

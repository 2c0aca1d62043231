/*
 * Wraps a PaymentType and moves it to and from the account JSON, which stores only the numeric
 * code.
 */
package types;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The kind of a money account as the account JSON keeps it: {"type": code}.
 */
public class PaymentTypeInfo implements Serializable {
    private final PaymentType type;

    public PaymentTypeInfo(PaymentType type) {
        this.type = type;
    }

    public PaymentType getType() {
        return type;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A null object, a missing or non-numeric "type" and an unknown code all give NONE: optInt
     * yields 0 and fromCode falls back, e.g. {"type": 9} gives NONE.
     */
    public static PaymentTypeInfo fromJson(JSONObject json) {
        return new PaymentTypeInfo(PaymentType.fromCode(json == null ? 0 : json.optInt("type")));
    }
}

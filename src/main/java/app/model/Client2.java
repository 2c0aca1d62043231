/*
 * Holds one party of an operation: the id and name handled by CashAccount plus a ContragentInfo
 * kind. It converts to and from a flat JSON object that stores the kind as its numeric code.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import types.ContragentInfo;
import types.ContragentKind;

/**
 * A party of a document or money operation (client, store, account, staff member, company) with
 * its kind. JSON: {"_id", "name", "type": kind code}.
 */
public class Client2 extends CashAccount {
    private ContragentInfo type;

    public Client2() {
        this("", "", new ContragentInfo(ContragentKind.NONE));
    }

    public Client2(String id, String name, ContragentInfo type) {
        super(id, name);
        this.type = type;
    }

    /**
     * Copies the base fields through CashAccount's copy constructor and shares the other party's
     * ContragentInfo object rather than copying it.
     */
    public Client2(Client2 other) {
        super(other);
        this.type = other.type;
    }

    public ContragentInfo getKind() {
        return type;
    }

    public void setType(ContragentInfo type) {
        this.type = type;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", getId());
            json.put("name", getName());
            // A null kind is written as the NONE code, so the "type" key is present in every
            // output.
            json.put("type", type != null ? type.getCode() : ContragentKind.NONE.getCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static Client2 fromJson(JSONObject json) {
        if (json == null) return null;
        // Missing keys fall back to an empty id and name. A missing "type" gives optInt's 0, which
        // is passed to ContragentKind.fromCode as is.
        return new Client2(json.optString("_id", ""), json.optString("name", ""),
                new ContragentInfo(ContragentKind.fromCode(json.optInt("type"))));
    }
}

/*
 * Models a cash register as a CashAccount extended with its store, its own cash account, maps of
 * accounts and users, its cash balance, and receipt header and footer. fromJson builds it from the
 * stored JSON, reading each object-valued map key by key. toJson and toJsonString write it back in
 * the same shape. getHeaderParts and getFooterParts turn the stored receipt arrays into ItemPart
 * objects on each call.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import model.ItemPart;

/**
 * A cash register of a store: its cash account, the accounts it may take payments into, the users
 * who work on it and its cash. The store keeps it as its JSON text. JSON: {"_id", "name", "_store",
 * "_account", "accounts": {account id: name}, "allowed_accounts": {account id: true}, "users":
 * {username: name}, "money", "header"/"footer": receipt parts [{"type": "text"|"image", ...}]}.
 */
public class OrderItem extends CashAccount {
    private String storeId = "";
    private String accountId = "";
    /**
     * Maps account id to account name, filled from "accounts".
     */
    private HashMap<String, String> accountMap = new HashMap<>();
    /**
     * Maps account id to whether payments into that account are allowed. Accounts absent from
     * "allowed_accounts" have no entry here.
     */
    private HashMap<String, Boolean> allowedAccounts = new HashMap<>();
    /**
     * Maps username to display name, filled from "users".
     */
    private HashMap<String, String> users = new HashMap<>();
    private double money;
    /**
     * Header and footer are kept as raw JSON and parsed into parts only when asked for.
     */
    private JSONArray header = new JSONArray();
    private JSONArray footer = new JSONArray();

    public OrderItem(String id, String name) {
        super(id, name);
    }

    /**
     * The three maps are copied into new maps, so changing the copy's maps leaves the source's
     * untouched. The header and footer arrays are shared, so a change to their contents shows in
     * both.
     */
    public OrderItem(OrderItem other) {
        super(other);
        storeId = other.storeId;
        accountId = other.accountId;
        accountMap = new HashMap<>(other.accountMap);
        allowedAccounts = new HashMap<>(other.allowedAccounts);
        users = new HashMap<>(other.users);
        money = other.money;
        header = other.header;
        footer = other.footer;
    }

    public static OrderItem fromJson(JSONObject json) {
        // A null JSON gives a null register rather than an exception, so callers must check the
        // result.
        if (json == null) return null;
        OrderItem register = new OrderItem(json.optString("_id", ""), json.optString("name", ""));
        register.storeId = json.optString("_store", "");
        register.accountId = json.optString("_account", "");
        JSONObject accounts = json.optJSONObject("accounts");
        if (accounts != null) {
            for (Iterator<String> keys = accounts.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A non-string value is stored as its text form.
                register.accountMap.put(key, accounts.optString(key));
            }
        }
        JSONObject allowed = json.optJSONObject("allowed_accounts");
        if (allowed != null) {
            for (Iterator<String> keys = allowed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A value that cannot be read as a boolean is stored as false.
                register.allowedAccounts.put(key, allowed.optBoolean(key));
            }
        }
        JSONObject users = json.optJSONObject("users");
        if (users != null) {
            for (Iterator<String> keys = users.keys(); keys.hasNext(); ) {
                String key = keys.next();
                register.users.put(key, users.optString(key));
            }
        }
        register.money = json.optDouble("money", 0);
        // A missing or non-array header or footer keeps the empty default, so parts never receives
        // null.
        if (json.optJSONArray("header") != null) register.header = json.optJSONArray("header");
        if (json.optJSONArray("footer") != null) register.footer = json.optJSONArray("footer");
        return register;
    }

    public JSONObject toJson() throws JSONException {
        // new JSONObject(map) turns each map into an object with the same keys, which is the shape
        // fromJson reads back.
        return new JSONObject().put("_id", getId()).put("name", getName()).put("_store", storeId)
                .put("_account", accountId).put("accounts", new JSONObject(accountMap))
                .put("allowed_accounts", new JSONObject(allowedAccounts)).put("users", new JSONObject(users))
                .put("money", money).put("header", header).put("footer", footer);
    }

    /**
     * Any JSONException is printed and turns into an empty string, so a caller storing the text
     * must treat "" as a failed write.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getStoreId() { return storeId; }
    public String getAccountId() { return accountId; }
    public HashMap<String, String> getAccountMap() { return accountMap; }
    public HashMap<String, Boolean> getAllowedAccounts() { return allowedAccounts; }
    public HashMap<String, String> getUsers() { return users; }
    public double getMoney() { return money; }
    public void setMoney(double money) { this.money = money; }
    public ArrayList<ItemPart> getHeaderParts() { return parts(header); }
    public ArrayList<ItemPart> getFooterParts() { return parts(footer); }

    /**
     * Skips entries that are not JSON objects; for example, an array of a text object, a plain
     * string and an image object gives two parts. A new list is built on each call, so edits to it
     * do not reach the stored array.
     */
    private static ArrayList<ItemPart> parts(JSONArray array) {
        ArrayList<ItemPart> parts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i) != null) parts.add(ItemPart.fromJson(array.optJSONObject(i)));
        }
        return parts;
    }
}

/*
 * Holds one money account and converts it to and from the server's JSON: fromJson fills every
 * field from optional keys with defaults, and toJson writes them back under the same keys. The
 * payment type comes from PaymentTypeInfo, while tags and payment providers are kept as plain
 * string lists.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import types.PaymentType;
import types.PaymentTypeInfo;

/**
 * A money account (register cash, bank account for card payments, wallet). JSON: {"_id", "name",
 * "type": {"type": code}, "include", "use_terminal", "active", "archived", "balance", "edrpou",
 * "tags": [], "payment_providers": [{"name"}]}.
 */
public class Account extends CashAccount {
    private PaymentTypeInfo typeInfo;
    private boolean included;
    private boolean useTerminal;
    /**
     * An account is active unless stated otherwise, both when built in code and when the JSON
     * lacks "active".
     */
    private boolean active = true;
    private boolean archived;
    private double balance;
    private String edrpou = "";
    private ArrayList<String> tags = new ArrayList<>();
    private ArrayList<String> paymentProviders = new ArrayList<>();

    public Account(PaymentTypeInfo typeInfo) {
        this("", "", typeInfo);
    }

    /**
     * Without a type, the account gets PaymentType.NONE.
     */
    public Account(String id, String name) {
        this(id, name, new PaymentTypeInfo(PaymentType.NONE));
    }

    public Account(String id, String name, PaymentTypeInfo typeInfo) {
        super(id, name);
        this.typeInfo = typeInfo;
    }

    public static Account fromJson(JSONObject json) {
        // A null object gives a null account, so callers must check the result.
        if (json == null) return null;
        Account account = new Account(json.optString("_id", ""), json.optString("name", ""),
                PaymentTypeInfo.fromJson(json.optJSONObject("type")));
        account.included = json.optBoolean("include", false);
        account.useTerminal = json.optBoolean("use_terminal", false);
        account.active = json.optBoolean("active", true);
        account.archived = json.optBoolean("archived", false);
        account.balance = json.optDouble("balance", 0);
        account.edrpou = json.optString("edrpou", "");
        JSONArray tags = json.optJSONArray("tags");
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                // Entries are kept in order, duplicates included; optString turns a non-string
                // entry into its text.
                account.tags.add(tags.optString(i));
            }
        }
        JSONArray providers = json.optJSONArray("payment_providers");
        if (providers != null) {
            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.optJSONObject(i);
                // Only each provider's name is kept; entries that are not objects are skipped.
                if (provider != null) {
                    account.paymentProviders.add(provider.optString("name", ""));
                }
            }
        }
        return account;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", getId());
            json.put("name", getName());
            json.put("type", typeInfo.toJson());
            json.put("include", included);
            json.put("use_terminal", useTerminal);
            json.put("active", active);
            json.put("archived", archived);
            json.put("balance", balance);
            json.put("edrpou", edrpou);
            json.put("tags", new JSONArray(tags));
            JSONArray providers = new JSONArray();
            for (String name : paymentProviders) {
                // Providers are written back as {"name"} objects, so any other provider keys in
                // the source JSON are not kept.
                providers.put(new JSONObject().put("name", name));
            }
            json.put("payment_providers", providers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public PaymentTypeInfo getTypeInfo() { return typeInfo; }
    public boolean isIncluded() { return included; }
    public void setIncluded(boolean included) { this.included = included; }
    public boolean isUseTerminal() { return useTerminal; }
    public void setUseTerminal(boolean useTerminal) { this.useTerminal = useTerminal; }
    public boolean isActive() { return active; }
    public boolean isArchived() { return archived; }
    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
    public String getEdrpou() { return edrpou; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    /**
     * Adding a tag that is already present does nothing, so tags added here stay unique.
     */
    public void addTag(String tag) { if (!tags.contains(tag)) tags.add(tag); }
    /**
     * Removes the first match only; unknown tags are ignored.
     */
    public void removeTag(String tag) { tags.remove(tag); }
    /**
     * Returns the live list, not a copy, as an Iterable.
     */
    public Iterable<String> getPaymentProviders() { return paymentProviders; }
}

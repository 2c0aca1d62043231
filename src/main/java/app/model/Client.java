/*
 * Holds one customer, converts it to and from the server's JSON, copies it field by field and
 * answers searches. fromJson fills each field from an optional key with a default, and toJson
 * writes the same keys back. The list fields are never null: they start empty, and setPhones,
 * setEmails, setNotes and toList replace null with an empty list. The synced flag is neither read
 * from nor written to JSON.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import types.ContragentInfo;
import types.ContragentKind;

/**
 * A customer of the account. JSON: {"_id", "name", "code", "phones": [], "emails": [], "address",
 * "discount", "saving_discount", "balance", "bonus_balance", "credit_limit", "default",
 * "external_id", "gender", "birth_date" (seconds), "notes": [], "loyalty_program", "locked",
 * "deleted"}.
 */
public class Client extends Client2 {
    private String code = "";
    private ArrayList<String> phones = new ArrayList<>();
    private ArrayList<String> emails = new ArrayList<>();
    private ArrayList<String> notes = new ArrayList<>();
    private String address = "";
    private double discount;
    private boolean savingDiscount;
    private double balance;
    private double bonusBalance;
    private double creditLimit;
    private boolean isDefault;
    /**
     * Starts true and only setSynced changes it; copies keep the original's value.
     */
    private boolean synced = true;
    private boolean locked;
    private boolean deleted;
    private String externalId = "";
    private String gender = "";
    /**
     * Seconds, as in the JSON; 0 when absent.
     */
    private long birthDate;
    private String loyaltyProgram = "";

    public Client() {
        this("", "");
    }

    public Client(String id, String name) {
        // New clients get a ContragentInfo of kind CLIENT.
        super(id, name, new ContragentInfo(ContragentKind.CLIENT));
    }

    public Client(Client other) {
        super(other);
        code = other.code;
        // The lists are copied, so editing the copy's phones, e-mails or notes leaves the original
        // untouched.
        phones = new ArrayList<>(other.phones);
        emails = new ArrayList<>(other.emails);
        notes = new ArrayList<>(other.notes);
        address = other.address;
        discount = other.discount;
        savingDiscount = other.savingDiscount;
        balance = other.balance;
        bonusBalance = other.bonusBalance;
        creditLimit = other.creditLimit;
        isDefault = other.isDefault;
        synced = other.synced;
        locked = other.locked;
        deleted = other.deleted;
        externalId = other.externalId;
        gender = other.gender;
        birthDate = other.birthDate;
        loyaltyProgram = other.loyaltyProgram;
    }

    public static Client fromJson(JSONObject json) {
        // A null object gives a null client.
        if (json == null) return null;
        Client client = new Client(json.optString("_id", ""), json.optString("name", ""));
        client.code = json.optString("code", "");
        // toList drops empty strings, so a JSON array ["", "555"] yields one phone.
        client.phones = toList(json.optJSONArray("phones"));
        client.emails = toList(json.optJSONArray("emails"));
        client.notes = toList(json.optJSONArray("notes"));
        client.address = json.optString("address", "");
        client.discount = json.optDouble("discount", 0);
        client.savingDiscount = json.optBoolean("saving_discount", false);
        client.balance = json.optDouble("balance", 0);
        client.bonusBalance = json.optDouble("bonus_balance", 0);
        client.creditLimit = json.optDouble("credit_limit", 0);
        // "default" maps to isDefault; absent means false.
        client.isDefault = json.optBoolean("default", false);
        client.locked = json.optBoolean("locked", false);
        client.deleted = json.optBoolean("deleted", false);
        client.externalId = json.optString("external_id", "");
        client.gender = json.optString("gender", "");
        client.birthDate = json.optLong("birth_date", 0);
        // Any key missing from the JSON leaves the default given here, for example discount 0 and
        // locked false.
        client.loyaltyProgram = json.optString("loyalty_program", "");
        return client;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // An empty id is left out rather than sent as "", so a client with no id yet is
            // written without "_id".
            if (!TextUtils.isEmpty(getId())) {
                json.put("_id", getId());
            }
            json.put("name", getName());
            json.put("code", code);
            json.put("phones", new JSONArray(phones));
            json.put("emails", new JSONArray(emails));
            json.put("notes", new JSONArray(notes));
            json.put("address", address);
            json.put("discount", discount);
            json.put("saving_discount", savingDiscount);
            json.put("balance", balance);
            json.put("bonus_balance", bonusBalance);
            json.put("credit_limit", creditLimit);
            json.put("default", isDefault);
            json.put("locked", locked);
            json.put("deleted", deleted);
            json.put("external_id", externalId);
            json.put("gender", gender);
            json.put("birth_date", birthDate);
            json.put("loyalty_program", loyaltyProgram);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // optString with "" turns missing entries into empty strings, which the next check
                // drops; order is kept.
                String value = array.optString(i, "");
                if (!value.isEmpty()) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    /**
     * True when the text is part of the name, the code, a phone or an e-mail (case-insensitive).
     */
    public boolean matches(String text) {
        // An empty or null query matches every client.
        if (TextUtils.isEmpty(text)) return true;
        // The query is lowercased in the default locale; the name, code and e-mails are lowercased
        // the same way before comparing.
        String query = text.toLowerCase(Locale.getDefault());
        // Example: the query "ann" matches the name "Anna" and the code "ANN-1".
        if (getSearchName().contains(query) || code.toLowerCase(Locale.getDefault()).contains(query)) return true;
        for (String phone : phones) {
            // Phones are compared as stored, with only the query lowercased; for digits this makes
            // no difference.
            if (phone.contains(query)) return true;
        }
        for (String email : emails) {
            if (email.toLowerCase(Locale.getDefault()).contains(query)) return true;
        }
        return false;
    }

    public String getSearchName() {
        // A null name becomes "", so the contains test in matches cannot throw.
        return getName() == null ? "" : getName().toLowerCase(Locale.getDefault());
    }

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    /**
     * An index outside the list gives "" instead of an exception; for example, getPhone(1) with
     * one phone stored gives "".
     */
    public String getPhone(int index) { return index >= 0 && index < phones.size() ? phones.get(index) : ""; }
    public String getEmail(int index) { return index >= 0 && index < emails.size() ? emails.get(index) : ""; }
    /**
     * Returns the live list; changes to it change the client.
     */
    public ArrayList<String> getPhones() { return phones; }
    /**
     * Null is replaced by an empty list, which keeps the lists non-null for matches and toJson.
     */
    public void setPhones(ArrayList<String> phones) { this.phones = phones != null ? phones : new ArrayList<>(); }
    public ArrayList<String> getEmails() { return emails; }
    public void setEmails(ArrayList<String> emails) { this.emails = emails != null ? emails : new ArrayList<>(); }
    public void setNotes(ArrayList<String> notes) { this.notes = notes != null ? notes : new ArrayList<>(); }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public double getDiscount() { return discount; }
    public void setDiscount(double discount) { this.discount = discount; }
    public boolean isSavingDiscount() { return savingDiscount; }
    public void setSavingDiscount(boolean savingDiscount) { this.savingDiscount = savingDiscount; }
    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
    public double getBonusBalance() { return bonusBalance; }
    public double getCreditLimit() { return creditLimit; }
    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }
    public boolean isLocked() { return locked; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public long getBirthDate() { return birthDate; }
    public void setBirthDate(long birthDate) { this.birthDate = birthDate; }
    public String getLoyaltyProgram() { return loyaltyProgram; }
    public void setLoyaltyProgram(String loyaltyProgram) { this.loyaltyProgram = loyaltyProgram; }
    /**
     * A client is in a bonus program when its loyalty program name is non-empty; null counts as
     * none.
     */
    public boolean hasBonusProgram() { return !TextUtils.isEmpty(loyaltyProgram); }
}

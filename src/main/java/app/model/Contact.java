/*
 * Models a contact person and builds one from a JSON object whose name, position, phone and email
 * keys each default to an empty string.
 */
package app.model;

import java.util.UUID;

import org.json.JSONObject;

/**
 * A contact person with position, phone and email, alongside the id and name passed to CashAccount,
 * the named entity that clients, staff and suppliers also extend.
 */
public class Contact extends CashAccount {
    protected String email;
    protected String phone;
    protected String position;

    /**
     * No id key is read. The no-argument constructor gives each parsed contact a fresh random
     * UUID, so parsing the same JSON twice yields two different ids. A null object yields null.
     */
    public static Contact fromJson(final JSONObject jsonObject) {
        if (jsonObject == null) return null;
        final Contact person = new Contact();
        person.setName(jsonObject.optString("name", ""));
        person.setPosition(jsonObject.optString("position", ""));
        person.setPhone(jsonObject.optString("phone", ""));
        person.setEmail(jsonObject.optString("email", ""));
        return person;
    }

    public Contact() {
        this(UUID.randomUUID().toString());
    }

    public Contact(final String id) {

        // Name, position, phone and email all start as empty strings.
        this(id, "", "", "", "");
    }

    public Contact(final String id, final String name, final String position, final String phone, final String email) {
        super(id, name);
        this.position = position;
        this.phone = phone;
        this.email = email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}

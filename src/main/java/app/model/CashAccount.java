package app.model;

/**
 * A named entity of the account (store, register, client, staff member, product, ...): an id and a
 * name. The store keeps lists of them and looks them up by id.
 */
public class CashAccount extends BaseModel {

    public CashAccount() {
        this("", "");
    }

    public CashAccount(String id, String name) {
        super(id, name);
    }

    public CashAccount(CashAccount other) {
        super(other);
    }

    public String getDisplayName() {
        return getName();
    }

    @Override
    public String toString() {
        return getName();
    }
}

package types;

import java.io.Serializable;

/**
 * The kind of a party (Client2 and its subclasses).
 */
public class ContragentInfo implements Serializable {
    private final ContragentKind kind;

    public ContragentInfo(ContragentKind kind) {
        this.kind = kind;
    }

    public ContragentKind getKindType() {
        return kind;
    }

    public int getCode() {
        return kind.getCode();
    }

    /** The kind as the receipt names the party: "Client", "Store", ... */
    public String getLabel() {
        String[] labels = com.mellelor.pos.lib.LibApp.getAppResources()
                .getStringArray(com.mellelor.pos.R.array.contragent_kinds);
        return kind.ordinal() < labels.length ? labels[kind.ordinal()] : "";
    }
}

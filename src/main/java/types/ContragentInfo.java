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
}

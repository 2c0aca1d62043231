package types;

/**
 * Kind of the other party of a document or money operation; the code is its JSON "type".
 */
public enum ContragentKind {
    NONE(0),
    CLIENT(1),
    SUPPLIER(2),
    STAFF(3),
    ACCOUNT(4),
    STORE(5),
    COMPANY(6);

    private final int code;

    ContragentKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ContragentKind fromCode(int code) {
        for (ContragentKind kind : values()) {
            if (kind.code == code) {
                return kind;
            }
        }
        return NONE;
    }
}

package types;

/**
 * Kind of a trade document. The code is what the document JSON keeps under "type".
 */
public enum DocumentType {
    SALE(0),
    RETURN_SALE(1),
    CHANGE(2);

    private final int code;

    DocumentType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DocumentType fromCode(int code) {
        for (DocumentType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return SALE;
    }
}

package types;

/**
 * Kind of a catalogue item; the code is its JSON "type".
 */
public enum ItemKind {
    INVENTORY(0),
    SERVICE(1),
    SET(2),
    GROUP(3);

    private final int code;

    ItemKind(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ItemKind fromCode(int code) {
        for (ItemKind kind : values()) {
            if (kind.code == code) {
                return kind;
            }
        }
        return INVENTORY;
    }
}

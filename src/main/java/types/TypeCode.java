package types;

import java.io.Serializable;

/**
 * Money operation type; the code is the value of "type" in the operation JSON.
 */
public class TypeCode implements Serializable {
    private final EntryType entryType;

    public TypeCode(EntryType entryType) {
        this.entryType = entryType;
    }

    public EntryType getEntryType() {
        return entryType;
    }

    public String getCode() {
        return entryType.name().toLowerCase();
    }

    public static TypeCode fromCode(String code) {
        for (EntryType type : EntryType.values()) {
            if (type.name().equalsIgnoreCase(code)) {
                return new TypeCode(type);
            }
        }
        return new TypeCode(EntryType.NONE);
    }
}

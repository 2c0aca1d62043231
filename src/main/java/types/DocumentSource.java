package types;

import java.io.Serializable;

/**
 * A user order category (the base of a money operation): a numeric code and its name.
 */
public class DocumentSource implements Serializable {
    private final int code;
    private final String name;

    public DocumentSource(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public DocumentSource(int code) {
        this(code, "");
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

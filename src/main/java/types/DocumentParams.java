package types;

import java.io.Serializable;

/**
 * The type of a document with its name as the backend and the permissions know it.
 */
public class DocumentParams implements Serializable {
    private final DocumentType type;

    public DocumentParams(DocumentType type) {
        this.type = type;
    }

    public DocumentType getType() {
        return type;
    }

    public String getTypeName() {
        return type == DocumentType.RETURN_SALE ? "return_sales" : type == DocumentType.CHANGE ? "changes" : "sales";
    }
}

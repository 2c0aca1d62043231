package types;

import java.io.Serializable;

/**
 * The kind of a product as the product keeps it.
 */
public class ProductType implements Serializable {
    private final ItemKind kind;

    public ProductType(ItemKind kind) {
        this.kind = kind;
    }

    public ItemKind getKind() {
        return kind;
    }
}

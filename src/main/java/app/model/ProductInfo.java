package app.model;

/**
 * The part of a catalogue item that a document line shows: its id and name. Product extends it.
 */
public class ProductInfo extends CashAccount {

    public ProductInfo(String id, String name) {
        super(id, name);
    }

    public ProductInfo(ProductInfo other) {
        super(other);
    }
}

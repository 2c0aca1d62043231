package w0;

import java.util.Comparator;

import app.model.Product;

/**
 * Orders of the catalogue.
 */
public final class ProductSort {

    /** Higher score first, then by name. */
    public static final Comparator<Product> COMPARATOR = (a, b) -> {
        int byScore = Integer.compare(b.getScore(), a.getScore());
        return byScore != 0 ? byScore : String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
    };

    private ProductSort() {
    }
}

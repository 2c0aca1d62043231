package w0;

import java.util.Comparator;

import app.model.Document;
import app.model.Product;
import app.model.Shift;

/**
 * Orders of the catalogue.
 */
public final class ProductSort {

    /** Higher score first, then by name. */
    public static final Comparator<Product> COMPARATOR = (a, b) -> {
        int byScore = Integer.compare(b.getScore(), a.getScore());
        return byScore != 0 ? byScore : String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
    };

    /** Payments in the order they were made, so a refund takes them back oldest first. */
    public static final Comparator<app.model.Payment> PAYMENTS = (a, b) -> Long.compare(a.getDate(), b.getDate());

    /** Oldest first, so unsent documents go to the backend in the order they were made. */
    public static final Comparator<Document> DOCUMENTS = (a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp());

    /** Shifts newest first, as the shift list shows them under their day headers. */
    public static final Comparator<Shift> byDate = (a, b) -> Long.compare(b.getOpenedAt(), a.getOpenedAt());

    /** Catalogue tags alphabetically, ignoring case. */
    public static final Comparator<String> TAGS = String.CASE_INSENSITIVE_ORDER;

    private ProductSort() {
    }
}

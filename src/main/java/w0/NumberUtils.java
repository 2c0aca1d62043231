package w0;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import types.DocumentSource;

/**
 * Number, text and list helpers shared by the screens and the store.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Reads the user order categories: [{"code", "name"}, ...]. Entries that are not objects are
     * skipped; a null array gives an empty list.
     */
    public static List<DocumentSource> parseDocumentSources(JSONArray array) {
        List<DocumentSource> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(new DocumentSource(item.optInt("code"), item.optString("name", "")));
                }
            }
        }
        return list;
    }

    /** The text without surrounding blanks; null gives "". */
    public static String formatText(String text) {
        return text == null ? "" : text.trim();
    }

    /** The value rounded half up to the given number of decimals. */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** The value with the given number of decimals: (12.5, 2) gives "12.50". */
    public static String format(double value, int places) {
        return String.format(Locale.getDefault(), "%." + places + "f", value);
    }

    /** The value as format gives it, then a space and the suffix when there is one: "12.50 KGS/pcs". */
    public static String formatWithSuffix(double value, int places, String suffix) {
        return suffix == null || suffix.isEmpty() ? format(value, places) : format(value, places) + " " + suffix;
    }

    /** A money amount with two decimals. */
    public static String formatAmount(double amount) {
        return format(amount, 2);
    }
}

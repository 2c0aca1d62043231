package w0;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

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

    /** The value with its decimal point moved right by digits, rounded half up: (1234.0, 0) gives 1234. */
    public static long toMinorUnits(double value, int digits) {
        return BigDecimal.valueOf(value).movePointRight(digits).setScale(0, RoundingMode.HALF_UP).longValue();
    }
}

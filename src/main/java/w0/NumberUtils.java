package w0;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import types.DocumentSource;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import app.model.Tax;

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

    /**
     * Milliseconds of an ISO date ("2026-03-01", "2026-03-01T10:00:00Z", with or without
     * milliseconds); a date it cannot read never comes: Long.MAX_VALUE.
     */
    public static long parseDate(String text) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
            } catch (ParseException | IllegalArgumentException e) {
                // the next pattern
            }
        }
        return Long.MAX_VALUE;
    }

    /** The day of the time in milliseconds, as dd.MM.yyyy. */
    public static String formatDate(long time) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(time));
    }

    /** A price with two decimals: 123.4 gives "123.40". */
    public static String formatPrice(double price) {
        return String.format(Locale.getDefault(), "%.2f", price);
    }


    /** The value rounded half up to the given number of decimals. */
    public static double round(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** The value rounded down to the given number of decimals. */
    public static double floor(double value, int places) {
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.FLOOR).doubleValue();
    }

    /** The cashier's name as a register prints it: trimmed, "" for none. */
    public static String formatOperatorName(String name) {
        return name == null ? "" : name.trim();
    }

    /** A product code for a receipt line; a product without one takes the line's number. */
    public static String formatCode(String code, int number) {
        return code == null || code.trim().isEmpty() ? String.valueOf(number) : code.trim();
    }

    /** The text of a deflate-compressed body, or the fallback if it cannot be inflated. */
    public static String inflate(byte[] data, String fallback) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return fallback;
                }
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return fallback;
        } finally {
            inflater.end();
        }
    }


    /** The number typed in text ("12,5" or " 12.5 "), or fallback when there is none. */
    public static double parseDouble(String text, double fallback) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The whole number in text, or fallback when there is none. */
    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The value with exactly digits decimals and no grouping: (2.5, 3) gives "2.500". */
    public static String formatDecimal(double value, int digits) {
        return formatNumber(value, digits, false);
    }

    /** The value with exactly digits decimals, grouped in thousands when grouping is set. */
    public static String formatNumber(double value, int digits, boolean grouping) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        format.setGroupingUsed(grouping);
        format.setGroupingSize(3);
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /** The value with digits decimals followed by suffix ("%"); a null suffix adds nothing. */
    public static String formatNumber(double value, int digits, String suffix) {
        return formatNumber(value, digits, false) + (suffix == null ? "" : suffix);
    }

    /** The key the cached profile of these credentials is kept under (hex SHA-256). */
    public static String profileKey(String login, String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((login + "\n" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : hash) {
                key.append(String.format(Locale.US, "%02x", b));
            }
            return key.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    /** The value with the given number of decimals: (12.5, 2) gives "12.50". */
    public static String format(double value, int places) {
        return String.format(Locale.getDefault(), "%." + places + "f", value);
    }

    /** The value as format gives it, then a space and the suffix when there is one: "12.50 KGS/pcs". */
    public static String formatWithSuffix(double value, int places, String suffix) {
        return suffix == null || suffix.isEmpty() ? format(value, places) : format(value, places) + " " + suffix;
    }

    /**
     * A quantity with up to digits decimals, and at least the decimals its product is counted in:
     * (2.0, 3, 0) gives "2", (1.25, 3, 0) "1.25", (2.0, 3, 1) "2.0".
     */
    public static String formatWithUnit(double value, int digits, int decimals) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(Math.min(decimals, digits));
        format.setMaximumFractionDigits(digits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /** A money amount with two decimals. */
    public static String formatAmount(double amount) {
        return format(amount, 2);
    }


    /** The codes of the taxes, in order, between separators: "VAT12, ST2". */
    public static String join(List<Tax> taxes, String separator) {
        StringBuilder text = new StringBuilder();
        for (Tax tax : taxes) {
            if (text.length() > 0) text.append(separator);
            text.append(tax.getCode());
        }
        return text.toString();
    }


    /** The trimmed text of an input field, "" for none. */
    public static String toText(android.text.Editable text) {
        return text == null ? "" : text.toString().trim();
    }
}

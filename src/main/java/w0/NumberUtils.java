package w0;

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

    /**
     * The key a profile is cached under for one login and password (ActStart and ServiceSync):
     * a SHA-256 hex digest, so the password itself is not kept in the cache.
     */
    public static String profileKey(String login, String password) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                    .digest((login + "\n" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte b : digest) {
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

package text;

/**
 * Puts a scanned or stored marking code into one form for comparing: scanners differ in the
 * control characters (GS group separators, CR, LF) they add, so those are dropped.
 */
public final class CodeNormalizer {

    private CodeNormalizer() {
    }

    /** The code without control characters and surrounding blanks; null gives "". */
    public static String normalize(String code) {
        if (code == null) {
            return "";
        }
        StringBuilder text = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (!Character.isISOControl(c)) {
                text.append(c);
            }
        }
        return text.toString().trim();
    }
}

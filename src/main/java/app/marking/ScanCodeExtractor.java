/*
 * Finds the first valid code in a barcode string by trying three EmailValidator patterns in turn.
 * Long-prefix matches lose their first four characters, short-prefix matches their first two, and
 * code-pattern matches stay whole. The first candidate that EmailValidator.isValid accepts is
 * returned. Null, empty or unmatched input gives an empty string.
 */
package app.marking;

import java.util.regex.Matcher;

import w0.EmailValidator;

public abstract class ScanCodeExtractor {

    public static String extractCode(String barcode) {
        if (barcode != null && !barcode.isEmpty()) {
            Matcher matcher = EmailValidator.LONG_PREFIX_PATTERN.matcher(barcode);
            while (matcher.find()) {
                String extracted = matcher.group().substring(4);
                if (EmailValidator.isValid(extracted)) {
                    return extracted;
                }
            }
            matcher = EmailValidator.SHORT_PREFIX_PATTERN.matcher(barcode);
            while (matcher.find()) {
                String extracted = matcher.group().substring(2);
                if (EmailValidator.isValid(extracted)) {
                    return extracted;
                }
            }
            matcher = EmailValidator.CODE_PATTERN.matcher(barcode);
            while (matcher.find()) {
                String extracted = matcher.group();
                if (EmailValidator.isValid(extracted)) {
                    return extracted;
                }
            }
        }
        return "";
    }
}

/*
 * Decides what kind of scanned code a string is and packs it into a byte array made of a two-byte
 * prefix for that kind and a payload. encode runs the recognizers in a fixed order and hands the
 * string to the encoder of the first one that accepts it; encodeRaw takes whatever none accept.
 * Numeric payloads are the value's big-endian BigInteger bytes, left-padded to six, and text
 * payloads are UTF-8 bytes. Several recognizers also require hasValidCheckDigit to pass. The only
 * shared state is the static patterns and prefix arrays, and no method writes to them.
 */
package app.gs1;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class Gs1Encoder {
    /**
     * The single shared instance; the private constructor stops any other being made.
     */
    public static final Gs1Encoder instance = new Gs1Encoder();
    private static final Regex gtinPattern = new Regex("");
    private static final Regex ssccPattern = new Regex("");
    private static final Regex gtin13Pattern = new Regex("");
    private static final Regex aiFieldPattern = new Regex("");
    private static final Regex serialNumberPattern = new Regex("21.+");
    private static final Regex priceWeightPattern = new Regex("^8005.{6}");
    private static final Regex aiStartPattern = new Regex("");
    private static final Regex fixedLengthPattern = new Regex("");
    private static final Regex headerPattern = new Regex("");
    private static final Regex patternK = new Regex("");
    private static final Regex fixedPattern = new Regex("");
    /**
     * encodeRaw puts this before the text and returns the array itself when the code is empty.
     */
    private static final byte[] rawPrefix = {(byte) 0, (byte) 0};
    private static final byte[] gtinPrefix = {(byte) 69, (byte) 8};
    private static final byte[] ssccPrefix = {(byte) 69, (byte) 13};
    private static final byte[] serialPrefix = {(byte) 73, (byte) 14};
    private static final byte[] compositePrefix = {(byte) 68, (byte) 77};
    /**
     * Holds the same two values as compositePrefix and is used only by encodeGtinWithText.
     */
    private static final byte[] dataPrefix = new byte[]{(byte) 68, (byte) 77};
    private static final byte[] textPrefix;
    private static final byte[] extendedPrefix;
    private static final byte[] numericPrefix;

    static {
        textPrefix = new byte[]{(byte) 82, (byte) 70};
        // Values above 127 do not fit a Java byte, so the (byte) cast keeps the low eight bits:
        // 197 is stored as -59.
        int[] extendedValues = new int[]{197, 20};
        Collection extendedBytes = new ArrayList(2);
        for (int i : extendedValues) {
            extendedBytes.add(Byte.valueOf((byte) i));
        }
        extendedPrefix = CollectionsKt.toByteArray(extendedBytes);
        int[] numericValues = new int[]{197, 30};
        Collection numericBytes = new ArrayList(2);
        for (int value : numericValues) {
            numericBytes.add(Byte.valueOf((byte) value));
        }
        numericPrefix = CollectionsKt.toByteArray(numericBytes);
    }

    private Gs1Encoder() {
    }

    // Left-pads with zero bytes up to the given length.
    private final byte[] padToLength(byte[] data, int targetLength) {
        // Example: a five-byte array with target 6 gets one zero byte in front. Longer arrays come
        // back unchanged, not truncated.
        if (data.length < targetLength) {
            return ArraysKt.plus(new byte[(targetLength - data.length)], data);
        }
        return data;
    }

    public final boolean isCode29(String code) {
        // The code must be exactly 29 characters and contain a pattern match, and then only its
        // first 14 characters go through the check-digit test.
        if (code.length() != 29 || !fixedLengthPattern.containsMatchIn(code)) {
            return false;
        }
        String substring = code.substring(0, 14);
        return hasValidCheckDigit(substring);
    }

    public final boolean isSsccCode(String code) {
        return ssccPattern.matches(code) && hasValidCheckDigit(code);
    }

    public final boolean isGtin14Code(String code) {
        return gtinPattern.matches(code) && hasValidCheckDigit(code);
    }

    public final boolean isHeaderCode(String code) {
        return headerPattern.matches(code);
    }

    public final boolean isCompositeCode(String code) {
        // Only strings that contain the group separator U+001D can qualify. In segments with a
        // start match, each field match is stripped of its first two characters and tested, and
        // the first one that passes decides.
        if (StringsKt.contains(code, '\u001d', false)) {
            for (String segment : StringsKt.split(code, new char[0], false, 0)) {
                if (aiStartPattern.containsMatchIn(segment)) {
                    for (Iterator iterator = SequencesKt.map(aiFieldPattern.findAll(segment, 0), PrefixStripper.instance).iterator(); iterator.hasNext();) {
                        String candidate = (String) iterator.next();
                        if (hasValidCheckDigit(candidate)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public final boolean isGtin13Code(String code) {
        return gtin13Pattern.matches(code) && hasValidCheckDigit(code);
    }

    public final boolean isSerialCode(String code) {
        return patternK.matches(code);
    }

    public final boolean isFixedCode(String code) {
        return fixedPattern.matches(code);
    }

    // Mod-10 check: counted leftwards from the check digit, digits weigh 3 and 1 in turn; the last digit must equal the computed check digit.
    public final boolean hasValidCheckDigit(String code) {
        // Empty and one-character strings fail, since at least one digit must come before the
        // check digit.
        if (code.length() == 0 || code.length() == 1) {
            return false;
        }
        List<Integer> digits = new ArrayList<>(code.length());
        int i = 0;
        while (i < code.length()) {
            // Character.getNumericValue returns -1 for characters with no numeric value and 10 or
            // more for letters, and these values go into the sums as they are.
            digits.add(Character.getNumericValue(code.charAt(i)));
            i++;
        }
        int plainSum = 0;
        int tripledSum = 0;
        for (IndexedValue<Integer> indexed : CollectionsKt.withIndex(digits)) {
            if (indexed.getIndex() < CollectionsKt.getLastIndex(digits)) {
                if ((CollectionsKt.getLastIndex(digits) - indexed.getIndex()) % 2 == 0) {
                    plainSum += ((Number) indexed.getValue()).intValue();
                } else {
                    tripledSum += ((Number) indexed.getValue()).intValue();
                }
            }
        }
        // Example "4006381333931": the plain sum 4+0+3+1+3+9 is 20 and the tripled sum 0+6+8+3+3+3
        // is 23, so 20+69 is 89 and the remainder is 9. Then (10-9)%10 is 1, which matches the
        // last digit. A remainder of 0 needs check digit 0.
        int remainder = ((plainSum + (tripledSum * 3)) % 10);
        if ((10 - remainder) % 10 == ((Number) CollectionsKt.last(digits)).intValue()) {
            return true;
        }
        return false;
    }

    public final byte[] encode(String code) {
        // The order matters: a code that more than one recognizer accepts goes only to the first
        // of them.
        if (isGtin14Code(code)) {
            return encodeGtin14(code);
        }
        if (isSsccCode(code)) {
            return encodeSscc(code);
        }
        if (isGtin13Code(code)) {
            // Codes accepted by isGtin13Code are packed by encodeSerial, under serialPrefix.
            return encodeSerial(code);
        }
        if (isCompositeCode(code)) {
            return encodeComposite(code);
        }
        if (isCode29(code)) {
            return encodeGtinWithText(code);
        }
        if (isHeaderCode(code)) {
            return encodeText(code);
        }
        if (isSerialCode(code)) {
            return encodeExtended(code);
        }
        if (isFixedCode(code)) {
            return encodeVariable(code);
        }
        return encodeRaw(code);
    }

    public final byte[] encodeGtinWithText(String code) {
        String gtinPart = code.substring(0, 14);
        // isCode29 guarantees 29 characters. Characters 14 to 24 (eleven) are the text, and
        // characters 25 to 28 are not encoded.
        String textPart = code.substring(14, 25);
        // A 14-digit value is below 2^47, so toByteArray, sign bit included, gives at most six
        // bytes and the header comes to exactly eight.
        byte[] asUnsignedByteArray = this.padToLength(new BigInteger(gtinPart).toByteArray(), 6);
        byte[] header = ArraysKt.plus(dataPrefix, asUnsignedByteArray);
        byte[] bytes = textPart.getBytes(Charsets.UTF_8);
        // Pads the text with spaces to 13 bytes.
        if (bytes.length < 13) {
            // Eleven ASCII characters get two spaces, for a 21-byte result. Text of more than 13
            // bytes is kept whole, not cut.
            int missing = 13 - bytes.length;
            byte[] padding = new byte[missing];
            for (int j = 0; j < missing; j++) {
                padding[j] = (byte) 32;
            }
            bytes = ArraysKt.plus(bytes, padding);
        }
        return ArraysKt.plus(header, bytes);
    }

    public final byte[] encodeSscc(String code) {
        byte[] toByteArray = new BigInteger(code).toByteArray();
        byte[] prefix = ssccPrefix;
        // padToLength only lengthens, so a number that needs more than six bytes is appended at
        // its full length.
        return ArraysKt.plus(prefix, this.padToLength(toByteArray, 6));
    }

    public final byte[] encodeGtin14(String code) {
        byte[] toByteArray = new BigInteger(code).toByteArray();
        byte[] prefix = gtinPrefix;
        return ArraysKt.plus(prefix, this.padToLength(toByteArray, 6));
    }

    public final byte[] encodeText(String code) {
        byte[] prefix = textPrefix;
        // The whole code follows the prefix as UTF-8, with no length limit.
        byte[] bytes = code.getBytes(Charsets.UTF_8);
        return ArraysKt.plus(prefix, bytes);
    }

    public final byte[] encodeComposite(String code) {
        // An empty string means that part has not been found yet. The GTIN comes from the first
        // segment that yields one, and the price/weight from the first segment that matches.
        String gtin = "";
        String serialNumber = gtin;
        String priceWeight = serialNumber;
        for (String segment : StringsKt.split(code, new char[0], false, 0)) {
            String value;
            if (gtin.length() == 0 && aiStartPattern.containsMatchIn(segment)) {
                Regex fieldPattern = aiFieldPattern;
                // Takes the first field whose value has a valid check digit, then the serial number after it.
                for (Iterator<MatchResult> iterator = fieldPattern.findAll(segment, 0).iterator(); iterator.hasNext();) {
                    MatchResult match = iterator.next();
                    // Drops the two-character identifier so that only the field's digits go to the
                    // check.
                    value = match.getValue().substring(2);
                    if (hasValidCheckDigit(value)) {
                        // The search starts just after the accepted field, so the serial is the
                        // rest of the segment from the first "21" after it, without the "21".
                        // Example: "...21ABC" gives "ABC".
                        MatchResult serialMatch = serialNumberPattern.find(segment, match.getRange().getEndInclusive().intValue() + 1);
                        if (serialMatch != null) {
                            serialNumber = serialMatch.getValue();
                            if (serialNumber != null) {
                                serialNumber = serialNumber.substring(2);
                            }
                            if (serialNumber == null) {
                                serialNumber = "";
                            }
                        } else {
                            serialNumber = "";
                        }
                        gtin = value;
                        break;
                    }
                }
            }
            if (priceWeight.length() == 0) {
                MatchResult priceMatch = priceWeightPattern.find(segment, 0);
                if (priceMatch != null) {
                    String matched = priceMatch.getValue();
                    if (matched != null) {
                        // Keeps the six characters after the leading "8005"; for example, the
                        // segment "8005000123" gives "000123".
                        value = matched.substring(4);
                        priceWeight = value;
                    }
                }
            }
        }
        // The parts found are appended in the order GTIN, serial, price/weight, with no separators
        // or lengths. If none is found, the result is compositePrefix itself.
        byte[] result = compositePrefix;
        if (gtin.length() > 0) {
            byte[] toByteArray = new BigInteger(gtin).toByteArray();
            result = ArraysKt.plus(result, this.padToLength(toByteArray, 6));
        }
        if (serialNumber.length() > 0) {
            byte[] bytes = serialNumber.getBytes(Charsets.UTF_8);
            result = ArraysKt.plus(result, bytes);
        }
        if (priceWeight.length() > 0) {
            byte[] bytes2 = priceWeight.getBytes(Charsets.UTF_8);
            result = ArraysKt.plus(result, bytes2);
        }
        return result;
    }

    public final byte[] encodeSerial(String code) {
        byte[] toByteArray = new BigInteger(code).toByteArray();
        byte[] prefix = serialPrefix;
        return ArraysKt.plus(prefix, this.padToLength(toByteArray, 6));
    }

    public final byte[] encodeRaw(String code) {
        // The shared rawPrefix array itself is returned, not a copy.
        if (code.length() == 0) {
            return rawPrefix;
        }
        byte[] bytes = code.getBytes(Charsets.UTF_8);
        // The cap counts bytes, not characters, so the result is at most 32 bytes.
        if (bytes.length > 30) {
            bytes = ArraysKt.copyOfRange(bytes, 0, 30);
        }
        bytes = ArraysKt.plus(rawPrefix, bytes);
        return bytes;
    }

    public final byte[] encodeExtended(String code) {
        byte[] prefix = extendedPrefix;
        // IntRange is inclusive, so characters 8 through 30 (23 of them) are taken. A code shorter
        // than 31 characters makes the substring throw.
        byte[] bytes = StringsKt.substring(code, new IntRange(8, 30)).getBytes(Charsets.UTF_8);
        return ArraysKt.plus(prefix, bytes);
    }

    public final byte[] encodeVariable(String code) {
        byte[] prefix = numericPrefix;
        // The inclusive range takes characters 0 through 13, so the code needs at least 14
        // characters.
        byte[] bytes = StringsKt.substring(code, new IntRange(0, 13)).getBytes(Charsets.UTF_8);
        return ArraysKt.plus(prefix, bytes);
    }
}

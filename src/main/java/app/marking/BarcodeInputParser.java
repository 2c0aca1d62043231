/*
 * Normalizes scanned codes and converts them between two forms: a plain form, where the codes in
 * aiCodes appear inline, and a form separated by GS characters. trimControlChars and
 * trimSerialControlChars strip ISO control characters from both ends. parseHidInput picks the form
 * by checking whether the input holds a GS. It then matches the input against each ScanFormat in
 * declaration order. The first matching format either inserts GS characters at fixed positions or
 * writes its codes back in after each GS.
 */
package app.marking;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class BarcodeInputParser {

    public static final BarcodeInputParser INSTANCE = new BarcodeInputParser();

    private BarcodeInputParser() {
    }

    /**
     * Scans inward from the start until it meets a non-control character, then inward from the
     * end. For example, one control character, then ABC, then CR and LF gives head 1 and tail 3,
     * and the method returns "ABC".
     */
    public final String trimControlChars(String cameraInput) {
        Intrinsics.checkNotNullParameter(cameraInput, "cameraInput");
        int head = 0;
        int tail = cameraInput.length() - 1;
        boolean trimHead = false;
        // Each pass either moves head or tail by one or returns, so the loop always ends. Empty
        // input never enters it.
        while (head <= tail) {
            boolean isControl = Character.isISOControl(cameraInput.charAt(!trimHead ? head : tail));
            if (!trimHead) {
                if (isControl) {
                    head++;
                } else {
                    trimHead = true;
                }
            } else if (isControl) {
                tail--;
            } else {
                return cameraInput.subSequence(head, tail + 1).toString();
            }
        }
        // Reached for empty input, or when every character is a control character.
        return "";
    }

    public final String parseHidInput(String hidInput) {
        Intrinsics.checkNotNullParameter(hidInput, "hidInput");
        // Character 29 is the ASCII group separator (GS). Whether it is present decides which set
        // of patterns is tried.
        if (StringsKt.contains(hidInput, (char) 29, false)) {
            for (ScanFormat f2 : ScanFormat.values()) {
                // A format whose gsPattern is null is skipped in this branch. The first format
                // whose pattern matches wins.
                if (f2.getGsPattern() != null && f2.getGsPattern().matches(hidInput)) {
                    return f2.applyAiCodes(hidInput);
                }
            }
        } else {
            for (ScanFormat sf : ScanFormat.values()) {
                if (sf.getPattern().matches(hidInput)) {
                    return sf.insertGroupSeparators(hidInput);
                }
            }
        }
        // Input that matches no format, in either branch, comes back unchanged.
        return hidInput;
    }

    /**
     * Uses the same two-phase trim as trimControlChars. SerialScanner calls it to test whether a
     * collected line has any non-control content.
     */
    public final String trimSerialControlChars(String serialInput) {
        Intrinsics.checkNotNullParameter(serialInput, "serialInput");
        int head = 0;
        int tail = serialInput.length() - 1;
        boolean trimHead = false;
        while (head <= tail) {
            boolean isControl = Character.isISOControl(serialInput.charAt(!trimHead ? head : tail));
            if (!trimHead) {
                if (isControl) {
                    head++;
                } else {
                    trimHead = true;
                }
            } else if (isControl) {
                tail--;
            } else {
                return serialInput.subSequence(head, tail + 1).toString();
            }
        }
        return "";
    }

    /**
     * Each entry holds four things: a plain pattern, its GS form, the insert positions in the
     * plain string, and the codes that applyAiCodes writes back after each GS. For LENGTH_42_2_GS,
     * the two inserts put a GS before "93" and before "3103". In the GS form, "93" and "31" are
     * restored, so GS03 becomes GS3103.
     */
    public enum ScanFormat {
        LENGTH_32_1_GS(new Regex("^01.{14}21.{7}93.{4}$"), new Regex("^01.{14}21.{7}\u001d.{4}$"), new int[]{25}, CollectionsKt.listOf("93")),
        LENGTH_31_1_GS(new Regex("^01.{14}21.{6}93.{4}$"), new Regex("^01.{14}21.{6}\u001d.{4}$"), new int[]{24}, CollectionsKt.listOf("93")),
        LENGTH_38_1_GS(new Regex("^01.{14}21.{13}93.{4}$"), new Regex("^01.{14}21.{13}\u001d.{4}$"), new int[]{31}, CollectionsKt.listOf("93")),
        LENGTH_42_2_GS(new Regex("^01.{14}21.{6}93.{4}3103.{6}$"), new Regex("^01.{14}21.{6}\u001d.{4}\u001d03.{6}$"), new int[]{24, 30}, CollectionsKt.listOf("93", "31")),
        LENGTH_43_2_GS(new Regex("^01.{14}21.{7}93.{4}335.{1}.{6}$"), new Regex("^01.{14}21.{7}\u001d.{4}\u001d5.{1}.{6}$"), new int[]{25, 31}, CollectionsKt.listOf("93", "33")),
        LENGTH_43_AND_MORE_2_GS(new Regex("^01.{14}21.{7}8005.{6}93.{4}.*$"), new Regex("^01.{14}21.{7}\u001d05.{6}\u001d.{4}.*$"), new int[]{25, 35}, CollectionsKt.listOf("80", "93")),
        LENGTH_78_2_GS(new Regex("^01.{14}21.{6}91.{4}92.{44}$"), new Regex("^01.{14}21.{6}\u001d.{4}\u001d.{44}$"), new int[]{24, 30}, CollectionsKt.listOf("91", "92")),
        LENGTH_85_2_GS(new Regex("^01.{14}21.{13}91.{4}92.{44}$"), new Regex("^01.{14}21.{13}\u001d.{4}\u001d.{44}$"), new int[]{31, 37}, CollectionsKt.listOf("91", "92")),
        LENGTH_129_2_GS(new Regex("^01.{14}21.{13}91.{4}92.{88}$"), new Regex("^01.{14}21.{13}\u001d.{4}\u001d.{88}$"), new int[]{31, 37}, CollectionsKt.listOf("91", "92")),
        LENGTH_92_2_GS(new Regex("^01.{14}21.{20}91.{4}92.{44}$"), new Regex("^01.{14}21.{20}\u001d.{4}\u001d.{44}$"), new int[]{38, 44}, CollectionsKt.listOf("91", "92"));

        private final Regex pattern;
        private final Regex gsPattern;
        /**
         * Ascending indexes in the plain string where GS characters go, counted before any
         * insertion.
         */
        private final int[] positions;
        private final List aiCodes;
        private final String type;

        private ScanFormat(Regex pattern, Regex gsPattern, int[] positions, List aiCodes) {
            this.pattern = pattern;
            this.gsPattern = gsPattern;
            this.positions = positions;
            this.aiCodes = aiCodes;
            this.type = "barcode";
        }

        public static final List getAiCodes(ScanFormat format) {
            return format.aiCodes;
        }

        public final String insertGroupSeparators(String hid) {
            Intrinsics.checkNotNullParameter(hid, "hid");
            int codePosition = 0;
            for (int pos : this.positions) {
                // each separator inserted before shifts the following positions by one
                int correctedPos = codePosition + pos;
                // Equal start and end make replaceRange insert the GS without removing any
                // character.
                hid = StringsKt.replaceRange(hid, correctedPos, correctedPos, "\u001d").toString();
                codePosition++;
            }
            return hid;
        }

        /**
         * The callback hands out aiCodes in order, one per call, and returns "" once the list is
         * used up. index is shared across calls, so the count runs over the whole string. The
         * pattern text is a zero-width lookbehind after each GS, so the GS itself is not part of a
         * match and each AI follows its GS.
         */
        public final String applyAiCodes(String hid) {
            Intrinsics.checkNotNullParameter(hid, "hid");
            Regex regex = new Regex("(?<=\u001d)");
            final Ref.IntRef index = new Ref.IntRef();
            return regex.replace(hid, new Function1<MatchResult, CharSequence>() {
                public CharSequence replaceMatch(MatchResult it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    int i = index.element;
                    Integer num = null;
                    List aiCodes = ScanFormat.getAiCodes(ScanFormat.this);
                    if (aiCodes != null) {
                        num = Integer.valueOf(aiCodes.size());
                    }
                    Intrinsics.checkNotNull(num);
                    // For LENGTH_43_AND_MORE_2_GS, the first GS gets "80", turning GS05 back into
                    // GS8005, and the second GS gets "93".
                    if (i < num.intValue()) {
                        int i2 = index.element;
                        index.element = i2 + 1;
                        return (CharSequence) ScanFormat.getAiCodes(ScanFormat.this).get(i2);
                    }
                    return "";
                }

                @Override
                public CharSequence invoke(MatchResult o) {
                    return replaceMatch(o);
                }
            });
        }

        public final Regex getPattern() {
            return this.pattern;
        }

        public final Regex getGsPattern() {
            return this.gsPattern;
        }
    }
}

package app.marking;

import java.util.List;

import A4.h_2;
import A4.j_2;
import A4.l_2;
import j4.m_2;
import v4.k_2;
import v4.s_2;

public final class BarcodeInputParser {

    public static final BarcodeInputParser INSTANCE = new BarcodeInputParser();

    private BarcodeInputParser() {
    }

    /**
     * Strips ISO control characters (CR, LF, GS and others) from both ends only; inner ones stay.
     * For example "\r\nABC\n" gives "ABC". Empty or all-control input gives "".
     */
    public final String trimControlChars(String cameraInput) {
        k_2.f(cameraInput, "cameraInput");
        int head = 0;
        int tail = cameraInput.length() - 1;
        boolean trimHead = false;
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
        return "";
    }

    public final String parseHidInput(String hidInput) {
        k_2.f(hidInput, "hidInput");
        if (l_2.y(hidInput, (char) 29, false, 2, null)) {
            for (ScanFormat f2 : ScanFormat.values()) {
                if (f2.getGsPattern() != null && f2.getGsPattern().f(hidInput)) {
                    f2.applyAiCodes(hidInput);
                }
            }
        } else {
            // Formats are tried in declaration order, and the first match wins.
            for (ScanFormat sf : ScanFormat.values()) {
                if (sf.getPattern().f(hidInput)) {
                    return sf.insertGroupSeparators(hidInput);
                }
            }
        }
        // Input that matches no format is returned as given.
        return hidInput;
    }

    /**
     * Same end-only trimming rule as trimControlChars, with the same "" result for empty or
     * all-control input.
     */
    public final String trimSerialControlChars(String serialInput) {
        k_2.f(serialInput, "serialInput");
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
     * Each format pairs a layout with its two-digit AI codes in place (pattern) and the same
     * layout with GS in place of those digits (gsPattern). positions are where GS goes in the
     * plain layout, and aiCodes lists the replaced digits in order. For LENGTH_32_1_GS the plain
     * string is 2+14+2+7+2+4 = 31 characters, and GS at 25 sits just before "93", giving 32.
     */
    public enum ScanFormat {
        LENGTH_32_1_GS(new j_2("^01.{14}21.{7}93.{4}$"), new j_2("^01.{14}21.{7}\u001d.{4}$"), new int[]{25}, m_2.d("93")),
        LENGTH_31_1_GS(new j_2("^01.{14}21.{6}93.{4}$"), new j_2("^01.{14}21.{6}\u001d.{4}$"), new int[]{24}, m_2.d("93")),
        LENGTH_38_1_GS(new j_2("^01.{14}21.{13}93.{4}$"), new j_2("^01.{14}21.{13}\u001d.{4}$"), new int[]{31}, m_2.d("93")),
        /**
         * Plain length is 40; GS goes before "93" at 24 and before "3103" at 30+1, giving 42.
         */
        LENGTH_42_2_GS(new j_2("^01.{14}21.{6}93.{4}3103.{6}$"), new j_2("^01.{14}21.{6}\u001d.{4}\u001d03.{6}$"), new int[]{24, 30}, m_2.k("93", "31")),
        LENGTH_43_2_GS(new j_2("^01.{14}21.{7}93.{4}335.{1}.{6}$"), new j_2("^01.{14}21.{7}\u001d.{4}\u001d5.{1}.{6}$"), new int[]{25, 31}, m_2.k("93", "33")),
        LENGTH_43_AND_MORE_2_GS(new j_2("^01.{14}21.{7}8005.{6}93.{4}.*$"), new j_2("^01.{14}21.{7}\u001d05.{6}\u001d.{4}.*$"), new int[]{25, 35}, m_2.k("80", "93")),
        LENGTH_78_2_GS(new j_2("^01.{14}21.{6}91.{4}92.{44}$"), new j_2("^01.{14}21.{6}\u001d.{4}\u001d.{44}$"), new int[]{24, 30}, m_2.k("91", "92")),
        LENGTH_85_2_GS(new j_2("^01.{14}21.{13}91.{4}92.{44}$"), new j_2("^01.{14}21.{13}\u001d.{4}\u001d.{44}$"), new int[]{31, 37}, m_2.k("91", "92")),
        LENGTH_129_2_GS(new j_2("^01.{14}21.{13}91.{4}92.{88}$"), new j_2("^01.{14}21.{13}\u001d.{4}\u001d.{88}$"), new int[]{31, 37}, m_2.k("91", "92")),
        LENGTH_92_2_GS(new j_2("^01.{14}21.{20}91.{4}92.{44}$"), new j_2("^01.{14}21.{20}\u001d.{4}\u001d.{44}$"), new int[]{38, 44}, m_2.k("91", "92"));

        private final j_2 pattern;
        private final j_2 gsPattern;
        private final int[] positions;
        private final List aiCodes;
        private final String type;

        private ScanFormat(j_2 pattern, j_2 gsPattern, int[] positions, List aiCodes) {
            this.pattern = pattern;
            this.gsPattern = gsPattern;
            this.positions = positions;
            this.aiCodes = aiCodes;
            this.type = "barcode";
        }

        public static final List getAiCodes(ScanFormat format) {
            return format.aiCodes;
        }

        /**
         * positions index the string without separators; for {24, 30} the second GS lands at 31.
         */
        public final String insertGroupSeparators(String hid) {
            k_2.f(hid, "hid");
            int codePosition = 0;
            for (int pos : this.positions) {
                // each separator inserted before shifts the following positions by one
                int correctedPos = codePosition + pos;
                hid = l_2.X(hid, correctedPos, correctedPos, "\u001d").toString();
                codePosition++;
            }
            return hid;
        }

        /**
         * The callback hands out aiCodes in order, one per call, and returns "" once the list is
         * used up. index is shared across calls, so the count runs over the whole string. The
         * pattern text is a zero-width lookahead before each GS, so the GS itself is not part of a
         * match.
         */
        public final String applyAiCodes(String hid) {
            k_2.f(hid, "hid");
            j_2 regex = new j_2("(?=\u001d)");
            final s_2 index = new s_2();
            return regex.h(hid, new u4.l_2() {
                public CharSequence replaceMatch(h_2 it) {
                    k_2.f(it, "it");
                    int i = index.a;
                    Integer num = null;
                    List aiCodes = ScanFormat.getAiCodes(ScanFormat.this);
                    if (aiCodes != null) {
                        num = Integer.valueOf(aiCodes.size());
                    }
                    k_2.c(num);
                    if (i < num.intValue()) {
                        int i2 = index.a;
                        index.a = i2 + 1;
                        return (CharSequence) ScanFormat.getAiCodes(ScanFormat.this).get(i2);
                    }
                    return "";
                }

                @Override
                public Object k(Object o) {
                    return replaceMatch((h_2) o);
                }
            });
        }

        public final j_2 getPattern() {
            return this.pattern;
        }

        public final j_2 getGsPattern() {
            return this.gsPattern;
        }
    }
}

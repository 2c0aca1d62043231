/*
 * Checks how the GS1 encoder turns a marking code into receipt-tag bytes, and how it validates a
 * GS1 check digit for inputs of 14 digits, 13 digits and a single digit.
 */
package app.gs1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Gs1EncoderTest {
    /**
     * Casts each int to a byte, so values above 0x7F wrap to negative and the table can be written
     * in hex.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    @Test
    public void markingCodeOfGtinAndTextIsEncodedForTheReceipt() {
        byte[] tag = Gs1Encoder.instance.encode("04606203086627ABCDEFGHIJK1234");

        // 21 bytes: the 8 fixed bytes copied below, then 13 bytes of text.
        byte[] expected = new byte[2 + 6 + 13];
        System.arraycopy(bytes(0x44, 0x4D, 0x04, 0x30, 0x77, 0x19, 0x47, 0x23), 0, expected, 0, 8);
        // The 11 letters after the GTIN are padded with two spaces to 13; the trailing 1234 does
        // not appear in the tag.
        System.arraycopy("ABCDEFGHIJK  ".getBytes(StandardCharsets.UTF_8), 0, expected, 8, 13);
        assertArrayEquals(expected, tag);
    }

    @Test
    public void otherCodesAreSentRawAndCutToThirtyBytes() {
        byte[] tag = Gs1Encoder.instance.encode("04606203086620ABCDEFGHIJK1234");
        assertEquals(0, tag[0]);
        assertEquals(0, tag[1]);
        // The 29-character input fits under the 30-byte cut, so all of it follows the two zero
        // bytes.
        assertEquals(2 + 29, tag.length);

        // 40 characters go in and 30 are kept, plus the two leading bytes.
        assertEquals(2 + 30, Gs1Encoder.instance.encode("0123456789012345678901234567890123456789").length);
    }

    @Test
    public void checkDigitCountsFromTheRightForAnyLength() {
        assertTrue(Gs1Encoder.instance.hasValidCheckDigit("04606203086627"));
        // With weights 3,1,3,... from the right, 400638133393 sums to 89, and (10 - 89 % 10) % 10
        // = 1 matches the last digit, while 2 does not.
        assertTrue(Gs1Encoder.instance.hasValidCheckDigit("4006381333931"));
        assertFalse(Gs1Encoder.instance.hasValidCheckDigit("4006381333932"));
        assertFalse(Gs1Encoder.instance.hasValidCheckDigit("7"));
    }
}

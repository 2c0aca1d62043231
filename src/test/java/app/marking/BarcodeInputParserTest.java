package app.marking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BarcodeInputParserTest {
    /**
     * AI 01 followed by the 14-digit GTIN, the common prefix of the marking codes below.
     */
    private static final String GTIN = "01" + "04606203086627";
    private final BarcodeInputParser parser = BarcodeInputParser.INSTANCE;

    @Test
    public void scannerInputLosesControlCharactersAtTheEndsOnly() {
        assertEquals("01\u001d93", parser.trimControlChars("\r\n01\u001d93\n"));
        assertEquals("ABC", parser.trimSerialControlChars("ABC\r\n"));
        assertEquals("", parser.trimControlChars("\r\n"));
    }

    @Test
    public void keyboardScanGetsGroupSeparatorsBeforeItsAis() {
        assertEquals(GTIN + "21abcdefg\u001d93Kx7Q", parser.parseHidInput(GTIN + "21abcdefg93Kx7Q"));
        assertEquals(GTIN + "21abcdef\u001d93Kx7Q\u001d3103000123",
                parser.parseHidInput(GTIN + "21abcdef93Kx7Q3103000123"));
        assertEquals("4606203086627", parser.parseHidInput("4606203086627"));
    }

    @Test
    public void scanWithSeparatorsInPlaceOfAisGetsTheAisBack() {
        assertEquals(GTIN + "21abcdefg\u001d93Kx7Q", parser.parseHidInput(GTIN + "21abcdefg\u001dKx7Q"));
        // Here each separator came through alone, and the parser restores the 31 that the second
        // separator stood in for.
        assertEquals(GTIN + "21abcdef\u001d93Kx7Q\u001d3103000123",
                parser.parseHidInput(GTIN + "21abcdef\u001dKx7Q\u001d03000123"));
    }
}

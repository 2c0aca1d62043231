package app.barcode;

import android.app.Activity;
import android.content.Intent;

/**
 * The answer of the camera scanner screen (ActScandit) started for a result: the scanned text under
 * "arg_barcode", present only when the screen finished with RESULT_OK.
 */
public final class BarcodeResult {

    private final String text;

    private BarcodeResult(String text) {
        this.text = text;
    }

    public static BarcodeResult parse(int resultCode, Intent data) {
        return new BarcodeResult(resultCode == Activity.RESULT_OK && data != null
                ? data.getStringExtra("arg_barcode") : null);
    }

    /** The scanned text, or null when nothing was scanned. */
    public String getText() {
        return text;
    }
}

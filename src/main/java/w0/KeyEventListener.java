package w0;

/**
 * Receives the codes a keyboard (HID) barcode scanner types, as app.core.KeyEventHandler collects them.
 */
public interface KeyEventListener {

    /** A code typed by the scanner, closed by Enter (without it). */
    void onHidBarcode(String inputString);
}

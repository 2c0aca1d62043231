/*
 * Receives each completed barcode string that SerialScanner delivers.
 */
package app.marking;

public interface BarcodeListener {

    void onBarcode(String str);
}

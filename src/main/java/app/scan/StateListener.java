package app.scan;

/**
 * Receives the code the camera scanner read (see BarcodeStarter).
 */
public interface StateListener {

    void onCameraBarcode(String barcode);
}

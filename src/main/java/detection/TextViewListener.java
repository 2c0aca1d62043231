package detection;

import barcode.Selection;

/**
 * Hears of the codes the camera scanner finds (ActScandit through camera.TrackerFactory).
 */
public interface TextViewListener {

    /** A code seen for the first time. */
    void onDetected(Selection selection);

    /** A code seen again. */
    void onUpdated(Selection selection);
}

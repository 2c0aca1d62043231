package app.scan;

import android.app.Activity;
import android.os.Bundle;

/**
 * Starts the camera scanner screen; the code it reads goes to the StateListener.
 */
public interface BarcodeStarter {

    void setListener(StateListener listener);

    /** args go to the scanner screen; "arg_barcode_key" names the preference the code comes back under. */
    void start(Activity activity, Bundle args);
}

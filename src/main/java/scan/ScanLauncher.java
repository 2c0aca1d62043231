package scan;

import android.app.Activity;
import android.os.Bundle;

import java.util.function.Consumer;

/**
 * Starts the camera scanner for a screen and hands the scanned code to its callback.
 */
public interface ScanLauncher {

    void setCallback(Consumer<String> callback);

    /** Starts the scanner with these arguments (arg_barcode_key: where the code comes back). */
    void launch(Activity activity, Bundle args);

    /** The answer to the camera permission request launch made (request code 102). */
    void onPermissionsResult(Activity activity, String[] permissions, int[] grantResults);
}

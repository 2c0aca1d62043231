/*
 * Wraps DefaultBarcodeStarter with a camera permission step. When the camera is already granted,
 * launch starts the scanner at once; otherwise it keeps the arguments and asks for the permission.
 * The activity then passes the answer to onPermissionsResult, which starts the scanner with the
 * kept arguments.
 */
package scan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scan.DefaultBarcodeStarter;

import java.util.function.Consumer;

/**
 * Asks for the camera first, then opens the scanner through app.scan.DefaultBarcodeStarter, which
 * hands the code the scanner stores under arg_barcode_key to the callback once.
 */
public class ScanLauncherImpl implements ScanLauncher {

    private static final int REQUEST_PERMISSION_CAMERA = 102;

    private final DefaultBarcodeStarter starter = new DefaultBarcodeStarter();
    private Bundle pendingArgs;

    @Override
    public void setCallback(Consumer<String> callback) {
        starter.setListener(callback::accept);
    }

    @Override
    public void launch(Activity activity, Bundle args) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Only the latest request's arguments are kept. A denied answer leaves them here, so a
            // later granted answer still uses them.
            pendingArgs = args;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_CAMERA);
            return;
        }
        starter.start(activity, args);
    }

    @Override
    public void onPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        if (pendingArgs != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Bundle args = pendingArgs;
            // Cleared before starting, so a repeated permission answer does not open the scanner a
            // second time.
            pendingArgs = null;
            starter.start(activity, args);
        }
    }
}

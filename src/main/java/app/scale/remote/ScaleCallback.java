package app.scale.remote;

import android.os.RemoteException;

/**
 * The built-in scale service's answers (its AIDL callback, in the in-process form the app binds).
 */
public final class ScaleCallback {

    private ScaleCallback() {
    }

    /** One reading: net and tare weight in grams, and the scale's status flags. */
    public interface ScaleDataListener {
        void onScaleData(int net, int tare, int status) throws RemoteException;
    }
}

// Stand-in for the built-in scale service of Sunmi S2 terminals (its AIDL interface and its service), which
// app.scale.ScaleConnector binds. The vendor's service and AIDL are served by no registry reachable here, so
// this form works in-process only, as aidl.UposService does. It is not the vendor's code: a scale holding a
// load set with put(netGrams) and a tare; tare() makes the load the tare, so the net reads 0 until the load
// changes. Under Robolectric a test makes it reachable with
// ShadowApplication.setComponentNameAndServiceForBindService(new ComponentName(PACKAGE, CLASS), new ScaleService.Stub.Impl()).
package com.sunmi.scaleservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.scale.remote.ScaleCallback;

public interface ScaleService extends IInterface {
    String DESCRIPTOR = "com.sunmi.scaleservice.ScaleService";
    String PACKAGE = "com.sunmi.scaleservice";
    String CLASS = "com.sunmi.scaleservice.ScaleService";

    /** One reading of net, tare (grams) and status (0 stable) to the listener. */
    void getData(ScaleCallback.ScaleDataListener listener) throws RemoteException;

    void tare() throws RemoteException;

    abstract class Stub extends Binder implements ScaleService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ScaleService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ScaleService ? (ScaleService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The scale itself. */
        public static class Impl extends Stub {
            private static int load;
            private static int tare;

            /** Puts a load of this many grams (with its container) on the scale. */
            public static synchronized void put(int grams) {
                load = grams;
            }

            @Override
            public void getData(ScaleCallback.ScaleDataListener listener) throws RemoteException {
                int net;
                int currentTare;
                synchronized (Impl.class) {
                    net = load - tare;
                    currentTare = tare;
                }
                listener.onScaleData(net, currentTare, 0);
            }

            @Override
            public void tare() {
                synchronized (Impl.class) {
                    tare = load;
                }
            }
        }
    }
}

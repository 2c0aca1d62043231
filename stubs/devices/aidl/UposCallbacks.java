// Stand-in for the Sber UPOS terminal service's AIDL callback interface (aidl.UposCallbacks, whose Stub
// com.mellelor.pos.sberbank.SberAIDLService registers). In-process form, as aidl.UposService.
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UposCallbacks extends IInterface {
    String DESCRIPTOR = "aidl.UposCallbacks";

    /** The result of a request: the error code (0 approved) and the result JSON. */
    void onTransactionResult(int transactionCode, String message) throws RemoteException;

    abstract class Stub extends Binder implements UposCallbacks {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

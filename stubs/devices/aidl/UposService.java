// Stand-in for the Sber UPOS terminal service's AIDL interface (aidl.UposService, the interface the
// UPOS app publishes and com.mellelor.pos.sberbank.SberAIDLService binds to). The UPOS app and its AIDL are
// served by no registry reachable here, and their interface descriptors are unknown, so this form works
// in-process only: asInterface hands back the service's own Binder (no Parcel proxy).
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface UposService extends IInterface {
    String DESCRIPTOR = "aidl.UposService";

    /** The callbacks that receive every result of sendRequest. */
    void registerCallback(UposCallbacks callbacks) throws RemoteException;

    /** A JSON request: OPERATION, CASH_NAME, CASH_VERSION, AMOUNT (minor units), RRN. */
    void sendRequest(String request) throws RemoteException;

    abstract class UposServiceStub extends Binder implements UposService {
        public UposServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UposService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof UposService ? (UposService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

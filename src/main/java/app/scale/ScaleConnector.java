package app.scale;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.scale.remote.ScaleCallback;
import com.sunmi.scaleservice.ScaleService;

/**
 * The connection to the terminal's built-in scale (Sunmi S2): binds its service, reads the weight
 * and sets the tare. One connector serves the app.
 */
public class ScaleConnector {

    private static ScaleConnector instance;

    private final Context context;
    private ScaleService service;
    private ServiceConnection connection;

    public interface ScaleConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private ScaleConnector(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ScaleConnector getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleConnector(context);
        }
        return instance;
    }

    /** Binds the scale service; the listener hears when it is bound and when it goes away. */
    public void connectService(final ScaleConnectionListener listener) {
        disconnect();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ScaleService.Stub.asInterface(binder);
                listener.onConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                listener.onDisconnected();
            }
        };
        Intent intent = new Intent().setComponent(new ComponentName(ScaleService.PACKAGE, ScaleService.CLASS));
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /** Asks for one reading; fails while the service is not bound. */
    public void getData(ScaleCallback.ScaleDataListener listener) throws RemoteException {
        bound().getData(listener);
    }

    public void tare() throws RemoteException {
        bound().tare();
    }

    public void disconnect() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
            service = null;
        }
    }

    private ScaleService bound() throws RemoteException {
        if (service == null) {
            throw new RemoteException("scale service not bound");
        }
        return service;
    }
}

/*
 * Collects the text that a bound service sends as messages and hands each finished line to a
 * BarcodeListener. connect builds a WeakCallbackHandler with this object as its callback before
 * binding, so onServiceConnected can pass it to the service. handleMessage then appends each piece
 * from a message with what 3 to scanBuffer until a CR or LF arrives. setBarcodeListener must be
 * called before lines finish, because a line completed without a listener is discarded.
 */
package app.marking;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Set;

import app.resources.WeakCallbackHandler;

import com.mellelor.pos.lib.LibScaleUsbService;
import com.mellelor.pos.marking.SerialUsbService;

import kotlin.jvm.internal.Intrinsics;

public class SerialScanner implements Handler.Callback {

    private SerialUsbService service;
    private WeakCallbackHandler receiver;

    /**
     * Holds the text received since the last line end, and is reset after each one.
     */
    private String scanBuffer = "";
    private BarcodeListener barcodeListener;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            Intrinsics.checkNotNullParameter(arg0, "arg0");
            Intrinsics.checkNotNullParameter(arg1, "arg1");
            // The bound service's binder must be a SerialUsbService.LocalBinder, or this cast
            // throws.
            SerialUsbService.LocalBinder binder = (SerialUsbService.LocalBinder)arg1;
            service = binder.getService();
            SerialUsbService serialUsbService = service;
            if (serialUsbService != null) {
                // receiver was created by connect before bindService, so it is never the one from
                // an earlier connect.
                serialUsbService.setHandler(receiver);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Intrinsics.checkNotNullParameter(arg0, "arg0");
            service = null;
        }
    };

    public final void setBarcodeListener(BarcodeListener serialBarcodeListener) {
        Intrinsics.checkNotNullParameter(serialBarcodeListener, "serialBarcodeListener");
        barcodeListener = serialBarcodeListener;
    }

    public static void connectWithDefaults(SerialScanner self, Activity act, Class service, Bundle bundle, int mask, Object object) {

        if (object != null) {
            // A non-null last argument is rejected, so callers must pass null.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startService");
        }

        // A set bit in mask replaces the matching parameter with its default value
        Class serviceClass = ((mask & 2) != 0) ? SerialUsbService.class : service;
        Bundle extras = ((mask & 4) != 0) ? null : bundle;

        // For example, mask 6 gives SerialUsbService.class and null extras, while mask 0 keeps
        // both arguments. Bit 1 is never read, so act is always used.
        self.connect(act, serviceClass, extras);
    }

    public final void connect(Activity act, Class service, Bundle params) {
        Intrinsics.checkNotNullParameter(act, "act");
        Intrinsics.checkNotNullParameter(service, "service");

        // Each connect replaces the handler, so the service bound afterwards receives this new
        // one.
        receiver = new WeakCallbackHandler(this);
        // Starting depends only on LibScaleUsbService.serialServiceRunning, whatever class is passed.
        // Binding always follows, and BIND_AUTO_CREATE creates the service if needed.
        if (!LibScaleUsbService.serialServiceRunning) {
            Intent startIntent = new Intent(act, service); //launch usbService
            if (params != null && !params.isEmpty()) {
                Set<String> keys = params.keySet();
                for (String key : keys) {
                    // Only String values carry over, because Bundle.getString yields null for
                    // other types.
                    startIntent.putExtra(key, params.getString(key));
                }
            }
            act.startService(startIntent);
        }
        Intent bindingIntent = new Intent(act, service);
        // The intent carries no extras here. Those were only on the start intent.
        act.bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /** Unbinds the service that connect bound on the same activity. */
    public final void disconnect(Activity act) {
        act.unbindService(serviceConnection);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        if (msg.what == 3) {
            Object data = msg.obj;
            // msg.obj must be a boxed Character to match. A CR then LF flushes once: the LF then
            // finds an empty buffer, which trims to length 0, so no second callback.
            if (Intrinsics.areEqual(data, '\n')||Intrinsics.areEqual(data, '\r')) {
                Log.d("SerialDataCollector", "handleMessage: "+scanBuffer);
                if (BarcodeInputParser.INSTANCE.trimSerialControlChars(scanBuffer).length() > 0 && barcodeListener != null) {
                    // The listener gets the buffer as collected. Trimming only decides whether it
                    // is called.
                    barcodeListener.onBarcode(scanBuffer);
                }
                scanBuffer = "";
            } else {
                Log.d("SerialDataCollector", "handleMessage: "+scanBuffer);
                scanBuffer += data;
            }
        }

        // Every message is reported as handled, including those whose what is not 3, which are
        // ignored.
        return true;
    }
}

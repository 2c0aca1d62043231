/*
 * Handler that forwards messages to a callback it holds only by weak reference, so it does not
 * keep the callback alive; once the callback is collected, messages are dropped.
 */
package app.resources;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler extends Handler {
    private WeakReference<Handler.Callback> callbackRef;

    public WeakCallbackHandler(Handler.Callback callback) {
        super();

        // The no-argument super constructor binds the handler to the creating thread's looper.
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        Handler.Callback callback = this.callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}

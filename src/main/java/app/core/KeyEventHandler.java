package app.core;

import android.app.Activity;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

import w0.KeyEventListener;

/**
 * Collects the characters a keyboard (HID) barcode scanner types into the screen and hands each
 * code, closed by Enter, to its KeyEventListener.
 */
public class KeyEventHandler {

    private final StringBuilder buffer = new StringBuilder();
    private KeyEventListener listener;
    private WeakReference<Activity> receiver = new WeakReference<>(null);

    /** The screen whose keys come next: a code begun on another screen is dropped. */
    public void updateNextClientKeyEventReceiver(Activity activity) {
        receiver = new WeakReference<>(activity);
        buffer.setLength(0);
    }

    public void setKeyEventListener(KeyEventListener keyEventListener) {
        listener = keyEventListener;
    }

    /** Takes one key event; keys after the screen has gone are ignored. */
    public void processEvent(KeyEvent event) {
        Activity activity = receiver.get();
        if (activity == null || activity.isFinishing() || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String code = buffer.toString();
            buffer.setLength(0);
            if (listener != null) {
                listener.onHidBarcode(code);
            }
            return;
        }
        int c = event.getUnicodeChar(event.getMetaState());
        if (c != 0) {
            buffer.append((char) c);
        }
    }
}

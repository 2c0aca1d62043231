package com.mellelor.pos.clientdisplay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app's process alive while the customer display shows on the second screen; the
 * presentation itself belongs to PresentationHandlerImpl.
 */
public class ClientDisplayService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

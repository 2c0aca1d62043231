package com.mellelor.pos.clientdisplay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellelor.pos.lib.LibApp;

/**
 * Started with the customer display (PresentationHandlerImpl): it keeps the app's process running
 * while the display shows on the second screen, and takes the display down when it stops.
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

    @Override
    public void onDestroy() {
        if (LibApp.hasSecondScreen()) {
            LibApp.getSecondScreen().dismiss();
        }
        super.onDestroy();
    }
}

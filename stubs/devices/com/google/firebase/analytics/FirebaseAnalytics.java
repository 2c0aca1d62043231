// Stand-in for the Firebase Analytics SDK (com.google.firebase.analytics.FirebaseAnalytics), which no registry
// reachable here serves. It is not Google's code: it sends nothing and writes each event with its parameters
// to the log, and keeps the last one so a test can read what the app recorded.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private String lastEvent;
    private Bundle lastParams;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        lastEvent = name;
        lastParams = params;
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public synchronized String getLastEvent() {
        return lastEvent;
    }

    public synchronized Bundle getLastParams() {
        return lastParams;
    }
}

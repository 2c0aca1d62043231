/*
 * Returns the app-private preferences file named "cloud_flags" when called, so opening it, with
 * its disk read, waits until the call runs.
 */
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

final class PreferencesCallable implements Callable<SharedPreferences> {
    private final Context context;

    PreferencesCallable(Context context) {
        this.context = context;
    }

    @Override
    public SharedPreferences call() {
        return context.getSharedPreferences("cloud_flags", Context.MODE_PRIVATE);
    }
}

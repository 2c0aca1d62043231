/*
 * Fetches SharedPreferences once through CallRunner and hands back the cached object on later
 * calls, whatever context those calls pass.
 */
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;

import app.calls.CallRunner;

public abstract class PreferencesProvider {

    private static SharedPreferences cachedPreferences = null;

    public static SharedPreferences getPreferences(final Context context) throws Exception {
        synchronized (SharedPreferences.class) {
            if (cachedPreferences == null) {
                // If run throws, the cache stays null and the next call retries. The lock stops
                // concurrent first calls from fetching twice.
                cachedPreferences = (SharedPreferences) CallRunner.run(new PreferencesCallable(context));
            }
            return cachedPreferences;
        }
    }
}

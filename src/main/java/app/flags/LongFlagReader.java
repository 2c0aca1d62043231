/*
 * Returns a long flag by running a LongFlagCallable through CallRunner. Whenever the call or the
 * Long cast throws, it logs a warning and falls back to defVal.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import app.calls.CallRunner;

public abstract class LongFlagReader extends FlagReader {

    public static Long getLongFlag(final SharedPreferences cloudPrefs, final String flagName, final Long defVal) {
        try {
            return (Long) CallRunner.run(new LongFlagCallable(cloudPrefs, flagName, defVal));
        } catch (Exception ex) {
            Log.w("FlagDataUtils", "Flag value not available, returning default: " + ex.getMessage());
            return defVal;
        }
    }

}

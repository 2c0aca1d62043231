/*
 * Reads a boolean flag by running a BooleanFlagCallable through CallRunner. If the run or the cast
 * of its result throws, a warning is logged and defVal is returned.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import app.calls.CallRunner;

public abstract class BooleanFlagReader extends FlagReader {

    public static Boolean getBooleanFlag(final SharedPreferences cloudPrefs, final String flagName, final Boolean defVal) {
        try {
            return (Boolean) CallRunner.run(new BooleanFlagCallable(cloudPrefs, flagName, defVal));
        } catch (Exception ex) {
            Log.w("FlagDataUtils", "Flag value not available, returning default: " + ex.getMessage());
            return defVal;
        }
    }

}

/*
 * Reads an integer flag from cloudPrefs with an IntegerFlagCallable run by CallRunner. If the run
 * or the Integer cast throws, a warning is logged and defVal is returned.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import app.calls.CallRunner;

public abstract class IntegerFlagReader extends FlagReader {

    public static Integer getIntegerFlag(final SharedPreferences cloudPrefs, final String flagName, final Integer defVal) {
        try {
            return (Integer) CallRunner.run(new IntegerFlagCallable(cloudPrefs, flagName, defVal));
        } catch (Exception ex) {
            Log.w("FlagDataUtils", "Flag value not available, returning default: " + ex.getMessage());
            return defVal;
        }
    }
}

/*
 * Reads a string flag by running a StringFlagCallable through CallRunner. Any exception there or
 * in the String cast is logged as a warning, and defVal is returned.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import app.calls.CallRunner;

public abstract class StringFlagReader extends FlagReader {

    public static String getStringFlag(final SharedPreferences cloudPrefs, final String flagName, final String defVal) {
        try {
            return (String) CallRunner.run(new StringFlagCallable(cloudPrefs, flagName, defVal));
        } catch (Exception ex) {
            Log.w("FlagDataUtils", "Flag value not available, returning default: " + ex.getMessage());
            return defVal;
        }
    }
}

/*
 * Reads a string flag; call reaches read only for a stored key, so the null fallback is not used
 * there.
 */
package app.flags;

import android.content.SharedPreferences;

final class StringFlagCallable extends FlagReader.FlagCallable<String> {

    StringFlagCallable(SharedPreferences prefs, String name, String defVal) {
        super(prefs, name, defVal);
    }

    @Override
    String read() {
        return prefs.getString(name, null);
    }
}

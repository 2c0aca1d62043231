/*
 * Reads a boolean flag; through call, read runs only for a stored key, so its false fallback does
 * not apply there.
 */
package app.flags;

import android.content.SharedPreferences;

final class BooleanFlagCallable extends FlagReader.FlagCallable<Boolean> {

    BooleanFlagCallable(SharedPreferences prefs, String name, Boolean defVal) {
        super(prefs, name, defVal);
    }

    @Override
    Boolean read() {
        return prefs.getBoolean(name, false);
    }
}

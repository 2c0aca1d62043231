/*
 * Reads an integer flag; call reaches read only for a stored key, so the 0 fallback is not used
 * there.
 */
package app.flags;

import android.content.SharedPreferences;

final class IntegerFlagCallable extends FlagReader.FlagCallable<Integer> {

    IntegerFlagCallable(SharedPreferences prefs, String name, Integer defVal) {
        super(prefs, name, defVal);
    }

    @Override
    Integer read() {
        return prefs.getInt(name, 0);
    }
}

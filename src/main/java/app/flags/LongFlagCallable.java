/*
 * Reads a long flag; call reaches read only for a stored key, so the 0L fallback is not used
 * there.
 */
package app.flags;

import android.content.SharedPreferences;

final class LongFlagCallable extends FlagReader.FlagCallable<Long> {

    LongFlagCallable(SharedPreferences prefs, String name, Long defVal) {
        super(prefs, name, defVal);
    }

    @Override
    Long read() {
        return prefs.getLong(name, 0L);
    }
}

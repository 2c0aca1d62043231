/*
 * Base for reading one flag from SharedPreferences as a Callable.
 */
package app.flags;

import android.content.SharedPreferences;

import java.util.concurrent.Callable;

public abstract class FlagReader {

    /**
     * Reads one flag; a flag that is not stored gives the default.
     */
    abstract static class FlagCallable<T> implements Callable<T> {
        final SharedPreferences prefs;
        final String name;
        private final T defVal;

        FlagCallable(SharedPreferences prefs, String name, T defVal) {
            this.prefs = prefs;
            this.name = name;
            this.defVal = defVal;
        }

        /**
         * Subclasses read the stored value; call invokes this only when the key exists.
         */
        abstract T read();

        @Override
        public T call() {
            // Example: with no "x" stored and a default of 5, call returns 5 without calling read.
            return prefs.contains(name) ? read() : defVal;
        }
    }
}

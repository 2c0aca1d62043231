package w0;

/**
 * The current time for the app.
 */
public final class Clock {

    private Clock() {
    }

    /** Milliseconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis();
    }

    /** Seconds since the epoch, the unit of the backend's dates (ActStart reads them times 1000). */
    public static long timestamp() {
        return now() / 1000;
    }
}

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

    /** Milliseconds since the epoch, as now(): the one unit of the shift's open and close times. */
    public static long getTimestamp() {
        return now();
    }

    public static long nowMillis() {
        return now();
    }

    public static long currentMillis() {
        return now();
    }

    /** Seconds since the epoch, the unit of a document's and a payment's date (the receipt reads it times 1000). */
    public static long nowSeconds() {
        return now() / 1000;
    }

    /** Milliseconds of the local midnight that starts the day of the given time in milliseconds. */
    public static long startOfDay(long time) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static long startOfToday() {
        return startOfDay(now());
    }

    public static long startOfYesterday() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(startOfToday());
        calendar.add(java.util.Calendar.DAY_OF_MONTH, -1);
        return calendar.getTimeInMillis();
    }

    /** Seconds since the epoch, the unit of the backend's dates (ActStart reads them times 1000). */
    public static long timestamp() {
        return now() / 1000;
    }
}

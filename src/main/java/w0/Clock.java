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

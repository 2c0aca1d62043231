package util;

/**
 * Array lookups that tolerate an index outside the array.
 */
public final class ArrayUtils {

    /** The element at index, or null when index is outside the array. */
    public static Object getOrNull(Object[] array, int index) {
        return index >= 0 && index < array.length ? array[index] : null;
    }

    private ArrayUtils() {
    }
}

package flags;

import java.util.Arrays;

/**
 * Packs two ints into one long, so a table of pairs is a sorted long[] searched by binary search.
 */
final class Pairs {

    private Pairs() {
    }

    static long pack(int a, int b) {
        return ((long) a << 32) | (b & 0xffffffffL);
    }

    static long[] of(long... packed) {
        long[] table = packed.clone();
        Arrays.sort(table);
        return table;
    }

    static boolean contains(long[] table, int a, int b) {
        return Arrays.binarySearch(table, pack(a, b)) >= 0;
    }
}

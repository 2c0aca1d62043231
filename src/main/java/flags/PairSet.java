/*
 * Answers whether a given pair of ints is among a fixed set of pairs that is built once, when the
 * class initializes. Each entry is packed into a long by Pairs.pack and collected by Pairs.of into
 * a private array that nothing here modifies. The single public method hands the query and that
 * array to Pairs.contains, so all matching rules live in Pairs.
 */
package flags;

/**
 * Declared abstract and holding only static members, so callers reach it through the class name
 * rather than through an instance.
 */
public abstract class PairSet {
    // Fixed table of packed (int, int) pairs queried by contains()
    static private final long[] pairs = Pairs.of(
            Pairs.pack(1189, 0x4027),
            Pairs.pack(1659, 0x2303),
            Pairs.pack(1659, 0x04bb),
            Pairs.pack(1659, 0x1234),
            Pairs.pack(1659, 0xaaa0),
            Pairs.pack(1659, 0xaaa2),
            Pairs.pack(1659, 0x0611),
            Pairs.pack(1659, 0x0612),
            Pairs.pack(1659, 0x0609),
            Pairs.pack(1659, 0x331a),
            Pairs.pack(1659, 0x0307),
            Pairs.pack(1659, 0x0463),
            Pairs.pack(1367, 0x2008),
            Pairs.pack(1351, 0x2008),
            Pairs.pack(1211, 0x0A03),
            Pairs.pack(1211, 0x0A0E),
            Pairs.pack(1390, 0x5003),
            Pairs.pack(1390, 0x5004),
            Pairs.pack(3770, 0x1080),
            Pairs.pack(3770, 0x2080),
            Pairs.pack(3575, 0x0620),
            Pairs.pack(1412, 0xb000),
            Pairs.pack(9336, 0x2008),
            Pairs.pack(5203, 0x4026),
            Pairs.pack(1841, 0x0528),
            Pairs.pack(24969, 0x2068),
            Pairs.pack(4599, 0x02df),
            Pairs.pack(1256, 0x8001),
            Pairs.pack(4597, 0x0001),
            Pairs.pack(4597, 0x0003),
            Pairs.pack(4597, 0x0004),
            Pairs.pack(4597, 0x0005),
            Pairs.pack(1861, 0x0001),
            Pairs.pack(1931, 0x1234),
            Pairs.pack(4277, 0xac70),
            Pairs.pack(1947, 0x0027),
            Pairs.pack(1043, 0x2101),
            Pairs.pack(3669, 0x110b),
            Pairs.pack(1841, 0x2003),
            Pairs.pack(1293, 0x0257),
            Pairs.pack(1423, 0x9720),
            Pairs.pack(4598, 0x2001),
            Pairs.pack(1962, 0x002a),
            Pairs.pack(1453, 0x0fba),
            Pairs.pack(21362, 0x2303),
            Pairs.pack(1008, 0x0b39),
            Pairs.pack(1008, 0x3139),
            Pairs.pack(1008, 0x3239),
            Pairs.pack(1008, 0x3524),
            Pairs.pack(1208, 0x0521),
            Pairs.pack(1208, 0x0522),
            Pairs.pack(1356, 0x0437),
            Pairs.pack(4525, 0x0001),
            Pairs.pack(2915, 0x6530),
            Pairs.pack(2956, 0x2303),
            Pairs.pack(4362, 0x1150),
            Pairs.pack(1367, 0x2008)
    );
    /**
     * Arguments follow the same order as the pack calls in the table; for example, contains(1659,
     * 0x1234) is the query for the entry packed from 1659 and 0x1234.
     */
    public static boolean contains(int a, int b) {
        // Nothing is cached or changed here; each call passes the shared table to Pairs.contains
        // and returns its answer unchanged.
        return Pairs.contains(pairs, a, b);
    }
}

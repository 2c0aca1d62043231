package types;

/**
 * Direction of a money operation.
 */
public enum EntryType {
    NONE,
    MOVE,
    CREDIT,
    DEBIT
}

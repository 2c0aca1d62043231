package types;

/**
 * Whether prices include the taxes or the taxes come on top.
 */
public enum TaxMode {
    INCLUDE,
    EXCLUDE
}

/*
 * Holds one int style identifier as a shared compile-time constant.
 */
package app.constants2;

public abstract class StyleIds {
    public static final int styleAttr = 2132018281;
}

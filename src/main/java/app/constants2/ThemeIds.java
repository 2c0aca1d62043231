/*
 * Holds one int theme attribute identifier as a shared compile-time constant.
 */
package app.constants2;

public abstract class ThemeIds {
    public static final int themeAttr = 2130968851;
}

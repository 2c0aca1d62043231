/*
 * Holds two fixed int constants, named as padding dimensions, for shared reference.
 */
package app.constants;

public abstract class DimenIds {

    public static final int smallPadding = 2131165292;
    public static final int mediumPadding = 2131165293;

}

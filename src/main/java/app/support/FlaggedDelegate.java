/*
 * Listener pairing a Channel with an on/off flag, both fixed at construction.
 */
package app.support;

import core.Listener;
import data.Channel;

public final class FlaggedDelegate implements Listener {
    private final Channel delegate;
    /**
     * Package-private, so classes in app.support read it directly; final, so it never changes.
     */
    final boolean enabled;

    public FlaggedDelegate(Channel delegate, boolean enabled) {
        this.delegate = delegate;
        this.enabled = enabled;
    }
}

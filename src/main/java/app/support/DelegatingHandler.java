/*
 * Listener that keeps the Channel passed to its constructor in a final field.
 */
package app.support;

import core.Listener;
import data.Channel;

public final class DelegatingHandler implements Listener {
    private final Channel delegate;

    public DelegatingHandler(Channel delegate) {
        this.delegate = delegate;
    }
}

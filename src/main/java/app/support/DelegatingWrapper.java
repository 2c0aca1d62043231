/*
 * Listener that stores the Channel, passed in as logger, in a final field.
 */
package app.support;

import core.Listener;
import data.Channel;

public final class DelegatingWrapper implements Listener {
    private final Channel delegate;

    public DelegatingWrapper(Channel logger) {
        this.delegate = logger;
    }
}

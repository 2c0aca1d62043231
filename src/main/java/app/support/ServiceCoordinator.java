/*
 * Listener that combines a Channel, Config, Store and DelegatingHandler supplied by its caller
 * with the Tracker returned by Tracker.getInstance().
 */
package app.support;

import core.Config;
import core.Listener;
import data.Channel;
import data.Store;
import analytics.Analytics;

public final class ServiceCoordinator implements Listener {
    /**
     * The field initializer runs before the constructor body, on every construction.
     */
    private final Tracker sharedState = Tracker.getInstance();
    private final Channel delegate;
    private final Config provider;
    private final Store registry;
    /**
     * The DelegatingHandler keeps its own Channel, which need not be this delegate.
     */
    private final DelegatingHandler handler;

    public ServiceCoordinator(Channel delegate, Config provider, Store registry, DelegatingHandler handler) {
        this.delegate = delegate;
        this.provider = provider;
        this.registry = registry;
        this.handler = handler;
    }
}

/*
 * Builds DefaultScheduler instances from five providers. Each get() call pulls a value from every
 * provider, casts it to the expected type and constructs a new scheduler, so schedulers are not
 * shared between calls.
 */
package app.transport;

import Y0.b_2;

import h4.a_2;

import d1.x_2;

import java.util.concurrent.Executor;

public final class DefaultSchedulerFactory implements b_2 {
    private final a_2 backendsProvider;
    private final a_2 eventStoreProvider;
    private final a_2 executorProvider;
    private final a_2 guardProvider;
    private final a_2 uploaderProvider;

    public DefaultSchedulerFactory(a_2 executorProvider, a_2 backendsProvider, a_2 uploaderProvider, a_2 eventStoreProvider, a_2 guardProvider) {
        this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.uploaderProvider = uploaderProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.guardProvider = guardProvider;
    }

    public static DefaultSchedulerFactory create(a_2 executorProvider, a_2 backendsProvider, a_2 uploaderProvider, a_2 eventStoreProvider, a_2 guardProvider) {
        return new DefaultSchedulerFactory(executorProvider, backendsProvider, uploaderProvider, eventStoreProvider, guardProvider);
    }

    /**
     * The argument order matches the DefaultScheduler constructor: executor, backends, uploader,
     * event store, then the value it stores as guard.
     */
    public static DefaultScheduler createScheduler(Executor executor, X0.e_2 backendRegistry, x_2 uploader, e1.d_2 eventDb, f1.b_2 clock) {
        return new DefaultScheduler(executor, backendRegistry, uploader, eventDb, clock);
    }

    @Override
    public DefaultScheduler get() {
        // Each cast throws ClassCastException if its provider supplies a different type.
        return createScheduler((Executor) this.executorProvider.get(), (X0.e_2) this.backendsProvider.get(), (x_2) this.uploaderProvider.get(), (e1.d_2) this.eventStoreProvider.get(), (f1.b_2) this.guardProvider.get());
    }
}

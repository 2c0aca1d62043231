/*
 * Supplies an event store built by EventStoreFactory from the value of a single provider, fetched
 * again on each get().
 */
package app.transport;

import Y0.b_2;
import Y0.d_2;

import h4.a_2;

public final class EventStoreModule implements b_2 {
    private final a_2 provider;

    public EventStoreModule(a_2 provider) {
        this.provider = provider;
    }

    public static EventStoreModule create(a_2 provider) {
        return new EventStoreModule(provider);
    }

    public static d1.f_2 provideEventStore(g1.a_2 appContext) {
        // The created store is passed through d_2.c along with the message text, then cast to
        // d1.f_2.
        return (d1.f_2) d_2.c(EventStoreFactory.create(appContext), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public d1.f_2 get() {
        return provideEventStore((g1.a_2) this.provider.get());
    }
}

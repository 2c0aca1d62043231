/*
 * Supplies an uploader built by UploaderFactory from four providers: a Context, an event database,
 * an event store and one more value. Each get() reads all four providers and creates a new
 * uploader.
 */
package app.transport;

import Y0.b_2;
import Y0.d_2;

import android.content.Context;

import h4.a_2;

import d1.f_2;
import d1.x_2;

public final class UploaderModule implements b_2 {
    private final a_2 contextProvider;
    private final a_2 dbProvider;
    private final a_2 storeProvider;
    private final a_2 guardProvider;

    public UploaderModule(a_2 contextProvider, a_2 dbProvider, a_2 storeProvider, a_2 guardProvider) {
        this.contextProvider = contextProvider;
        this.dbProvider = dbProvider;
        this.storeProvider = storeProvider;
        this.guardProvider = guardProvider;
    }

    public static UploaderModule create(a_2 contextProvider, a_2 dbProvider, a_2 storeProvider, a_2 guardProvider) {
        return new UploaderModule(contextProvider, dbProvider, storeProvider, guardProvider);
    }

    /**
     * The argument order is context, database, store, then the value from guardProvider; the
     * result is passed through d_2.c with the message text and then cast.
     */
    public static x_2 provideUploader(Context context, e1.d_2 eventDb, f_2 eventStore, g1.a_2 appContext) {
        return (x_2) d_2.c(UploaderFactory.create(context, eventDb, eventStore, appContext), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public x_2 get() {
        // Each cast throws ClassCastException if its provider supplies a different type.
        return provideUploader((Context) this.contextProvider.get(), (e1.d_2) this.dbProvider.get(), (f_2) this.storeProvider.get(), (g1.a_2) this.guardProvider.get());
    }
}

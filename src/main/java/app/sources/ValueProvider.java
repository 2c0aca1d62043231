package app.sources;

import u4.l_2;
import app.sources.d_2;
import app.sources.h_2;

public interface ValueProvider extends h_2, l_2 {

    ProviderHandle getHandle();

    /**
     * One-argument lookup; both argument and result are untyped.
     */
    Object get(Object vararg);

    public interface ProviderHandle extends d_2, l_2 {
    }
}

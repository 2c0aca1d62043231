package app.sources;

import u4.a_2;
import app.sources.h_2;

public interface ObjectSource extends h_2, a_2 {

    /**
     * Takes no argument, unlike the one-argument get in ValueProvider.
     */
    Object get();
}

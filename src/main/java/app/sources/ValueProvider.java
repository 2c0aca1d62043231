/*
 * Pairs Kotlin property reflection with a one-argument function, exposing a getter handle and a
 * single-argument get.
 */
package app.sources;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.KProperty;

public interface ValueProvider extends KProperty, Function1 {

    ProviderHandle getHandle();

    Object get(Object vararg);

    public interface ProviderHandle extends KProperty.Getter, Function1 {
    }
}

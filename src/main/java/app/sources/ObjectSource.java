/*
 * Combines Kotlin property reflection with a no-argument function whose get returns a value.
 */
package app.sources;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KProperty;

public interface ObjectSource extends KProperty, Function0 {

    Object get();
}

/*
 * Abstract Repository subtype offering one shared, empty anonymous Listener instance.
 */
package app.support;

import core.Listener;
import core.Repository;

public abstract class ConstantProvider extends Repository {
    public static final Listener defaultInstance = new Listener() {
    };

}

/*
 * Abstract Repository subtype exposing one shared, empty anonymous Listener constant.
 */
package app.support;

import core.Listener;
import core.Repository;

public abstract class ConstantBase extends Repository {
    public static final Listener defaultInstance = new Listener() {
    };

}

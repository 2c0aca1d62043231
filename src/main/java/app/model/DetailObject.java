package app.model;

import java.io.Serializable;

/**
 * What the detail screen shows (its "arg_object" extra): the kind of object and the object.
 */
public class DetailObject implements Serializable {
    public enum Type {
        SHIFT,
        CLIENT
    }

    private final Type type;
    private final Serializable object;

    public DetailObject(Type type, Serializable object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() { return type; }
    public Serializable getObject() { return object; }
}

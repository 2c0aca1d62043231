/*
 * Shared base for named model objects. It holds an id, a random UUID, a name with its upper-cased
 * first letter, and a deleted flag, and it orders instances by name. Instances come from a
 * subclass builder, from an id and a name, or by copying another instance.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.UUID;

public abstract class BaseModel implements Serializable, Comparable, Cloneable {
    private String id;
    private String uuid;
    private String name;
    private String firstLetter ;
    private boolean deleted;

    /**
     * Takes every field as-is, including the builder's first letter and UUID, which were already
     * computed.
     */
    protected BaseModel(BaseModelBuilder builder) {
        id = builder.id;
        uuid = builder.uuid;
        name = builder.name;
        firstLetter = builder.firstLetter;
        deleted = builder.deleted;

    }

    protected BaseModel(String id, String name) {
        this.id = id;
        // Each instance made this way gets a fresh random UUID, while the copy constructor keeps
        // the source's UUID.
        this.uuid = UUID.randomUUID().toString();
        setName(name);
    }

    protected BaseModel(BaseModel baseModel) {
        id = baseModel.id;
        uuid = baseModel.uuid;
        name = baseModel.name;
        firstLetter = baseModel.firstLetter;
        deleted = baseModel.deleted;
    }

    /**
     * Uses case-sensitive String ordering, so "apple" against "Banana" is positive because 'a'
     * sorts after 'B'. Both names must be non-null.
     */
    public int compareName(BaseModel toCompare) {
        return name.compareTo(toCompare.name);
    }

    @Override
    public int compareTo(Object toCompare) {
        // Any argument that is not a BaseModel fails the cast with ClassCastException.
        return compareName((BaseModel) toCompare);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
        // "zebra" gives "Z", and null or "" gives "".
        this.firstLetter = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
    }

    public static abstract class BaseModelBuilder {
        private String id = "";
        private String name = "";
        private String firstLetter = "";
        private boolean deleted = false;
        /**
         * Each builder draws its own UUID once, and no setter changes it.
         */
        private String uuid =  UUID.randomUUID().toString();


        public abstract BaseModel build();

        public BaseModelBuilder setDeleted(boolean deleted) {
            this.deleted = deleted;
            return this;
        }

        public BaseModelBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public BaseModelBuilder setName(String name) {
            this.name = name;
            this.firstLetter = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
            return this;
        }
    }
}

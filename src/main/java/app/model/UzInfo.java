/*
 * Value holder for an entry with an mxik code, a name, a description, an internal code, label and
 * usePackage numbers, creation and update timestamps, and a nested UzPackage. parse reads a
 * JSONObject into a fresh instance, defaulting every missing field. It hands the "package" object
 * to UzPackage.parse on that instance's own default package. equals, hashCode and toString cover
 * all nine fields. The bit-mask constructor supplies the defaults, so the no-argument form and
 * parse start from "" strings, zeros and an empty UzPackage.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UzInfo implements Serializable {
    private String mxik;
    private String name;
    private String description;
    private String internalCode;
    private int label;
    private int usePackage;
    private long createdAt;
    private Long updateAt;
    private UzPackage uzPackage;

    public UzInfo() {
        // Mask 511 is binary 111111111, one bit for each of the nine fields, so every argument is
        // replaced. Strings become "", numbers become 0, updateAt becomes 0L and uzPackage becomes
        // a new default UzPackage.
        this(null, null, null, null, 0, 0, 0L, null, null, 511, null);
    }

    /**
     * Neither reads nor changes this instance; it returns a new UzInfo on each call, and a null
     * input returns one with all defaults.
     */
    public final UzInfo parse(JSONObject jo) {
        UzInfo uzInfo = null;
        if (jo == null) {
            uzInfo = new UzInfo(null, null, null,null,0,0,0,null,null,511,null);
        } else {
            // Starting from the all-defaults instance keeps every field that hashCode dereferences
            // non-null. It also provides a UzPackage ready to be filled.
            UzInfo result = new UzInfo(null, null, null,null,0,0,0,null,null,511,null);

            String mxik = jo.optString("mxik", "");
            Intrinsics.checkNotNullExpressionValue(mxik, "jo.optString(\"mxik\", \"\")");
            result.mxik = mxik;
            String name = jo.optString("name", "");
            Intrinsics.checkNotNullExpressionValue(name, "jo.optString(\"name\", \"\")");
            result.name = name;
            String description = jo.optString("description", "");
            Intrinsics.checkNotNullExpressionValue(description, "jo.optString(\"description\", \"\")");
            result.description = description;
            String internalCode = jo.optString("internalCode",  "");
            Intrinsics.checkNotNullExpressionValue(internalCode, "jo.optString(\"internalCode\", \"\")");
            result.internalCode = internalCode;
            result.label = jo.optInt("label", 0);
            result.usePackage = jo.optInt("usePackage", 0);
            result.createdAt = jo.optLong("createdAt", 0L);
            // A missing "updateAt" becomes 0 rather than null, so a non-null jo always yields a
            // non-null updateAt.
            result.updateAt = Long.valueOf(jo.optLong("updateAt", 0L));


            JSONObject uzPackageJo = jo.optJSONObject("package");
            if (uzPackageJo != null) {
                Intrinsics.checkNotNullExpressionValue(uzPackageJo, "uzPackageJo");
                // UzPackage.parse fills the default package in place and returns it. Without a
                // "package" object, that default stays at code 0 with empty strings.
                result.uzPackage = result.uzPackage.parse(uzPackageJo);
            }
            uzInfo = result;
        }
        return uzInfo;
    }

    public final int getLabel() {
        return this.label;
    }

    public final String getMxik() {
        return this.mxik;
    }

    public final UzPackage getUzPackage() {
        return this.uzPackage;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof UzInfo)) {
            return false;
        } else {
            UzInfo otherInfo = (UzInfo) other;
            if (!Intrinsics.areEqual(this.mxik, otherInfo.mxik)) {
                return false;
            } else if (!Intrinsics.areEqual(this.name, otherInfo.name)) {
                return false;
            } else if (!Intrinsics.areEqual(this.description, otherInfo.description)) {
                return false;
            } else if (!Intrinsics.areEqual(this.internalCode, otherInfo.internalCode)) {
                return false;
            } else if (this.label != otherInfo.label) {
                return false;
            } else if (this.usePackage != otherInfo.usePackage) {
                return false;
            } else if (this.createdAt != otherInfo.createdAt) {
                return false;
            } else if (!Intrinsics.areEqual(this.updateAt, otherInfo.updateAt)) {
                return false;
            } else {
                // areEqual treats two nulls as equal and otherwise calls equals, so nested
                // packages are compared by value.
                return Intrinsics.areEqual(this.uzPackage, otherInfo.uzPackage);
            }
        }
    }

    @Override
    public int hashCode() {
        int result = 0;
        // Needs mxik, name, description, internalCode and uzPackage to be non-null, which the
        // constructors enforce.
        result = this.mxik.hashCode() * 31 + this.name.hashCode();
        result = result * 31 + this.description.hashCode();
        result = result * 31 + this.internalCode.hashCode() ;
        result = result * 31 + this.label;
        result = result * 31 + this.usePackage;
        result = result * 31 + Long.hashCode(this.createdAt);
        result *= 31;
        Long updateAtValue = this.updateAt;
        byte nullHash = 0;
        int updateAtHash;
        // A null updateAt hashes as 0, in line with equals treating two null values as equal.
        if (updateAtValue == null) {
            updateAtHash = nullHash;
        } else {
            updateAtHash = updateAtValue.hashCode();
        }

        result += updateAtHash;
        result *= 31;
        result = result + this.uzPackage.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UzInfo(mxik=" + this.mxik + ", name=" + this.name + ", description=" + this.description + ", internalCode=" + this.internalCode + ", label=" + this.label + ", usePackage=" + this.usePackage + ", createdAt=" + this.createdAt + ", updateAt=" + this.updateAt + ", uzPackage=" + this.uzPackage + ")";
    }



    /**
     * Rejects null strings and a null uzPackage; only updateAt may be null.
     */
    public UzInfo(String mxik, String name, String description, String internalCode, int label, int usePackage, long createdAt, Long updateAt, UzPackage uzPackage) {
        Intrinsics.checkNotNullParameter(mxik, "mxik");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(internalCode, "internalCode");
        Intrinsics.checkNotNullParameter(uzPackage, "uzPackage");
        this.mxik = mxik;
        this.name = name;
        this.description = description;
        this.internalCode = internalCode;
        this.label = label;
        this.usePackage = usePackage;
        this.createdAt = createdAt;
        this.updateAt = updateAt;
        this.uzPackage = uzPackage;
    }

    // Each bit set in defaultsMask replaces the matching argument with its default value.
    public UzInfo(String mxik, String name, String description, String internalCode, int label, int usePackage, long createdAt, Long updateAt, UzPackage uzPackage, int defaultsMask, DefaultConstructorMarker constructorMarker) {
        // For example, mask 2 | 16 = 18 replaces only name with "" and label with 0 and keeps the
        // other arguments. The marker argument is ignored.
        this((defaultsMask & 1) != 0 ? "" : mxik,
                (defaultsMask & 2) != 0 ? "" : name,
                (defaultsMask & 4) != 0 ? "" : description,
                (defaultsMask & 8) != 0 ? "" : internalCode,
                (defaultsMask & 16) != 0 ? 0 : label,
                (defaultsMask & 32) != 0 ? 0 : usePackage,
                (defaultsMask & 64) != 0 ? 0L : createdAt,
                (defaultsMask & 128) != 0 ? Long.valueOf(0L) : updateAt,
                (defaultsMask & 256) != 0 ? new UzPackage(0, (String)null, (String)null, (String)null, (String)null, (String)null, 63, (DefaultConstructorMarker)null) : uzPackage);
    }


}

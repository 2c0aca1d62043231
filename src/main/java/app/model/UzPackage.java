/*
 * Value holder for a package entry: a numeric code, an mxik code, a package type and three name
 * fields (nameUz, nameRu, nameLat). parse copies fields from a JSONObject into this same instance
 * and returns it, and UzInfo.parse fills its default package this way. equals, hashCode and
 * toString cover all six fields. The bit-mask constructor supplies 0 and "" for the fields whose
 * bits are set.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UzPackage implements Serializable {
    private int code;
    private String mxikCode;
    private String nameUz;
    private String packageType;
    private String nameRu;
    private String nameLat;

    /**
     * Changes and returns this instance instead of creating a new one, so any other holder of the
     * same object sees the new values. Missing keys become 0 or "", so {"code":5} sets code 5 and
     * every string to "".
     */
    public final UzPackage parse(JSONObject jo) {
        Intrinsics.checkNotNullParameter(jo, "jo");
        // optInt also falls back to 0 when the value cannot be read as a number.
        this.code = jo.optInt("code", 0);
        String mxikCode = jo.optString("mxikCode", "");
        Intrinsics.checkNotNullExpressionValue(mxikCode, "jo.optString(\"mxikCode\", \"\")");
        this.mxikCode = mxikCode;
        String nameUz = jo.optString("nameUz", "");
        Intrinsics.checkNotNullExpressionValue(nameUz, "jo.optString(\"nameUz\", \"\")");
        this.nameUz = nameUz;
        String packageType = jo.optString("packageType", "");
        Intrinsics.checkNotNullExpressionValue(packageType, "jo.optString(\"packageType\", \"\")");
        this.packageType = packageType;
        String nameRu = jo.optString("nameRu", "");
        Intrinsics.checkNotNullExpressionValue(nameRu, "jo.optString(\"nameRu\", \"\")");
        this.nameRu = nameRu;
        String nameLat = jo.optString("nameLat", "");
        Intrinsics.checkNotNullExpressionValue(nameLat, "jo.optString(\"nameLat\", \"\")");
        this.nameLat = nameLat;
        return this;
    }

    public final int getCode() {
        return this.code;
    }

    public final String getNameLat() {
        return this.nameLat;
    }

    public final String getNameRu() {
        return this.nameRu;
    }

    public final String getNameUz() {
        return this.nameUz;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof UzPackage)) {
            return false;
        } else {
            UzPackage otherPackage = (UzPackage) other;
            // Compares code first as a primitive, then compares each string with null-tolerant
            // areEqual.
            if (this.code != otherPackage.code) {
                return false;
            } else if (!Intrinsics.areEqual(this.mxikCode, otherPackage.mxikCode)) {
                return false;
            } else if (!Intrinsics.areEqual(this.nameUz, otherPackage.nameUz)) {
                return false;
            } else if (!Intrinsics.areEqual(this.packageType, otherPackage.packageType)) {
                return false;
            } else if (!Intrinsics.areEqual(this.nameRu, otherPackage.nameRu)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.nameLat, otherPackage.nameLat);
            }
        }
    }

    @Override
    public int hashCode() {
        // Requires every string field to be non-null, which the constructor and parse enforce. For
        // example, code 1 with all strings "" gives 1*31^5 = 28629151.
        int result = this.code;
        result *= 31;
        result = result + this.mxikCode.hashCode();
        result = result * 31 + this.nameUz.hashCode();
        result = result * 31 + this.packageType.hashCode();
        result = result * 31 + this.nameRu.hashCode();
        result = result * 31 + this.nameLat.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "UzPackage(code=" + this.code + ", mxikCode=" + this.mxikCode + ", nameUz=" + this.nameUz + ", packageType=" + this.packageType + ", nameRu=" + this.nameRu + ", nameLat=" + this.nameLat + ")";
    }

    /**
     * Rejects null strings, which keeps the non-null rule that hashCode depends on; code is not
     * checked.
     */
    public UzPackage(int code, String mxikCode, String nameUz, String packageType, String nameRu, String nameLat) {
        Intrinsics.checkNotNullParameter(mxikCode, "mxikCode");
        Intrinsics.checkNotNullParameter(nameUz, "nameUz");
        Intrinsics.checkNotNullParameter(packageType, "packageType");
        Intrinsics.checkNotNullParameter(nameRu, "nameRu");
        Intrinsics.checkNotNullParameter(nameLat, "nameLat");
        this.code = code;
        this.mxikCode = mxikCode;
        this.nameUz = nameUz;
        this.packageType = packageType;
        this.nameRu = nameRu;
        this.nameLat =  nameLat;
    }

    // Each bit set in defaultsMask replaces the matching argument with its default value.
    public UzPackage(int code, String mxikCode, String nameUz, String packageType, String nameRu, String nameLat, int defaultsMask, DefaultConstructorMarker constructorMarker) {
        // For example, mask 63 (binary 111111) replaces all six arguments, giving code 0 and five
        // empty strings, which is the default package that UzInfo creates.
        this((defaultsMask & 1) != 0 ? 0 : code,
                (defaultsMask & 2) != 0 ? "" : mxikCode,
                (defaultsMask & 4) != 0 ? "" : nameUz,
                (defaultsMask & 8) != 0 ? "" : packageType,
                (defaultsMask & 16) != 0 ? "" : nameRu,
                (defaultsMask & 32) != 0 ? "" : nameLat);
    }


}

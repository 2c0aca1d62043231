/*
 * Supplies the scanning type used when none is saved, set once in the static initializer.
 */
package app.dialog;

public abstract class ScanningDefaults {
    private static final MobileServices defaultType;

    public static final MobileServices getDefaultType() {
        return defaultType;
    }

    static {
        defaultType = MobileServices.Huawei;
    }
}

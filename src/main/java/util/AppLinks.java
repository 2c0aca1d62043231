package util;

/**
 * The app's own listing in the store: its package name, which is the listing id that
 * LibHelper.openMarket opens.
 */
public final class AppLinks {

    public static final String PACKAGE_NAME = "com.mellelor.pos";

    private AppLinks() {
    }
}

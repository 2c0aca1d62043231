/*
 * Names two mobile-services providers as a closed set of constants.
 */
package app.dialog;

public enum MobileServices {
    Google, Huawei
}

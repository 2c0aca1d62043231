package sber;

import android.content.Context;
import android.content.pm.PackageManager;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.sberbank.SberAIDLService;

/**
 * The cash register as the Sber terminal knows it (CASH_NAME, CASH_VERSION of every request), and
 * whether the terminal is in use: its UPOS service is bound.
 */
public final class CashRegisterInfo {

    private CashRegisterInfo() {
    }

    public static String getName() {
        Context context = LibApp.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersion() {
        Context context = LibApp.getContext();
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isSberEnabled() {
        return SberAIDLService.connected;
    }
}

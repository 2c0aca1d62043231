package psp;

import android.content.pm.PackageManager;

import com.mellelor.pos.lib.LibApp;

/**
 * Whether the PSP payment app (com.pax.psptieto, which settles the card day at shift close) is on the device.
 */
public final class OnlineState {

    private OnlineState() {
    }

    public static boolean isPspEnabled() {
        try {
            LibApp.getContext().getPackageManager().getPackageInfo("com.pax.psptieto", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

/*
 * Resolves the client-display mode code. It returns the hidden-mode code when the device reports
 * no second display; otherwise it returns the stored preference, falling back to the
 * receipt-list-only code when none is saved.
 */
package app.dialog;

import android.content.SharedPreferences;

import app.clientdisplay.ClientDisplayPresentation;
import w0.DeviceInfo;

public abstract class DisplayModeUtil {

    public static final int getDisplayMode(SharedPreferences preferences) {
        return !DeviceInfo.hasSecondDisplay()
                ? ClientDisplayPresentation.DisplayMode.HiddenMode.INSTANCE.getCode()
                : preferences.getInt("pref_second_display_mode", new ClientDisplayPresentation.DisplayMode.ReceiptMode.ReceiptListOnlyMode().getCode());
    }
}

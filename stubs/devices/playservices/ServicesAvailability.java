// Stand-in for the Google Play services availability check (playservices.ServicesAvailability, used by
// com.mellelor.pos.ActScandit; services.ApiAvailability in LibHelper is the same check). Play services are
// served by no registry reachable here. It answers 0 (available) unless a test sets another code with
// setAvailability; the error dialog just names the code.
package playservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class ServicesAvailability {
    private static final ServicesAvailability instance = new ServicesAvailability();
    private static volatile int availability;

    public static ServicesAvailability getInstance() {
        return instance;
    }

    /** Test hook: the code checkAvailability answers from now on (0 available). */
    public static void setAvailability(int code) {
        availability = code;
    }

    public int checkAvailability(Context context) {
        return availability;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services: " + errorCode).create();
    }
}

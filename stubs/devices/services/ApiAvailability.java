// Stand-in for the Google Play services availability check under the name com.mellelor.pos.lib.LibHelper
// imports (services.ApiAvailability); it answers as playservices.ServicesAvailability, the same check.
package services;

import android.content.Context;

import playservices.ServicesAvailability;

public class ApiAvailability {
    private static final ApiAvailability instance = new ApiAvailability();

    public static ApiAvailability getInstance() {
        return instance;
    }

    public int checkAvailability(Context context) {
        return ServicesAvailability.getInstance().checkAvailability(context);
    }
}

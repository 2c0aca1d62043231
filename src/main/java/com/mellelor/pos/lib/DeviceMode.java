package com.mellelor.pos.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

import app.atol.AtolUtils;

/**
 * The selected fiscal-register mode, kept in the preferences under the key that ActMain listens
 * on. Modes run from 0 to 13; -1 means that no register is selected.
 */
public class DeviceMode {

    public static final String PREF_KKT = "com.mellelor.pos.lib.LibKkt.PREF_KKT";

    public static int getMode() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getInt(PREF_KKT, -1) : -1;
    }

    /** Opens the connection to the fiscal printer through the ATOL driver and answers whether it opened. */
    public static void checkFptr(Context context, Consumer<Boolean> callback) {
        AtolUtils.openConnection(context, new AtolUtils.OperationCallback() {
            @Override
            public void onSuccess() {
                callback.accept(true);
            }

            @Override
            public void onError(int error, String errorDescription) {
                callback.accept(false);
            }
        });
    }

    /** The selected mode as text, "-1" when none is selected. */
    public static String getKkmType() {
        return String.valueOf(getMode());
    }

    /** The selected register's name (kkt_connection_modes, in mode order), "" when none is selected. */
    public static String getKkmName() {
        String[] names = LibApp.getAppResources().getStringArray(com.mellelor.pos.R.array.kkt_connection_modes);
        int mode = getMode();
        return mode >= 0 && mode < names.length ? names[mode] : "";
    }

    public static void setMode(int mode) {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            prefs.edit().putInt(PREF_KKT, mode).apply();
        }
    }

    /**
     * The register's fiscal profile (its tax-system setup), "" when none is set: then a sale goes
     * to payment without the tax-system checks.
     */
    public static String getFiscalProfile() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getString("pref_fiscal_profile", "") : "";
    }

    /** The tax systems the register is set up for; a sale's lines must keep within them. */
    public static java.util.Set<String> getAllowedNames() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getStringSet("pref_fiscal_tax_systems", new java.util.HashSet<>()) : new java.util.HashSet<>();
    }

    /** The register's tax system for products that name none. */
    public static String getDefaultGroup() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getString("pref_fiscal_default_tax_system", "") : "";
    }

    /** The code of the documents' source (order category) picked for this device, -1 for none. */
    public static int getSourceId() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getInt("pref_doc_source_id", -1) : -1;
    }

    /** The name of that source, "" for none. */
    public static String getSourceName() {
        SharedPreferences prefs = LibApp.getPreferences();
        return prefs != null ? prefs.getString("pref_doc_source_name", "") : "";
    }
}

/*
 * Keeps the point-of-sale app's settings and session state in the shared preferences from
 * LibApp.getPreferences, and bundles small device, image, checksum and dialog helpers. Shift
 * fields are written together by saveShift and cleared together by clearShift, and the single
 * getters such as getShiftId and getStoreId read those same keys back. Role, country, printer,
 * scanner and integration settings are each read on demand, with a fixed fallback when no
 * preferences object is available. Language handling runs in two steps: setAppLanguage stores or
 * clears a code, and updateLanguage later applies the stored code, or detects and stores one when
 * none is present. buildEvent combines getDeviceInfo with the stored client and user ids into one
 * JSON event.
 */
package com.mellelor.pos.lib;

import app.model.CashAccount;
import app.model.OrderItem;
import app.model.Document;
import app.model.Client2;
import app.model.Shift;
import app.model.Store;

import types.DocumentType;
import fiscal.TaxesType;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.resources.Flags;

import com.mellelor.pos.ActHmsBC;
import com.mellelor.pos.ActScandit;

import app.dialog.MobileServices;
import app.dialog.ScanningDefaults;

import services.ApiAvailability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import w0.EmailValidator;
import w0.CacheManager;

import k0.Logger2;
import analytics.Analytics;
import init.AppInitializer;
import tracking.AnalyticsClient;

/**
 * Has only static members and is abstract, so it is used as a namespace and never instantiated;
 * every preference accessor treats a null preferences object as nothing stored and falls back to a
 * fixed value.
 */
public abstract class LibHelper {

    /**
     * An empty or null code removes the key rather than storing "", so updateLanguage sees the key
     * as absent and detects a language again on its next call.
     */
    public static void setAppLanguage(String pLanguage) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (TextUtils.isEmpty(pLanguage)) {
                vPrefs.edit().remove("pref_app_language").apply();
            } else {
                vPrefs.edit().putString("pref_app_language", pLanguage).apply();
            }
        }
    }

    /**
     * pDefault is returned both when preferences are unavailable and when no language has been
     * saved.
     */
    public static String getAppLanguage(String pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_app_language", pDefault);
        }
        return pDefault;
    }

    /**
     * Produces one space-separated line of manufacturer, model, release name and SDK level, so the
     * result always holds three separators even when a build field is empty.
     */
    public static String getDeviceDescription() {
        StringBuilder vBuilder = new StringBuilder();
        vBuilder.append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append(' ')
                .append(Build.VERSION.RELEASE).append(' ')
                .append(Build.VERSION.SDK_INT);
        return vBuilder.toString();
    }

    /**
     * Both stock drawables go through getTintedDrawable, so they share its SRC_IN tinting and
     * differ only in icon and colour resource.
     */
    public static Drawable getPlaceholderDrawable() {
        return getTintedDrawable(LibApp.getContext(),
                R.drawable.r_drawable_place_holder, R.color.primary_lighter);
    }

    public static Drawable getErrorDrawable() {
        return getTintedDrawable(LibApp.getContext(),
                R.drawable.baseline_error_24, R.color.red);
    }

    /**
     * Loads the vector with the context's theme, then tints it; SRC_IN keeps the icon's alpha
     * shape and replaces its colours with the single resolved colour.
     */
    public static Drawable getTintedDrawable(Context pContext,
                                             int pDrawableRes, int pColorRes) {
        Drawable vReturn = VectorDrawableCompat
                .create(pContext.getResources(), pDrawableRes, pContext.getTheme());
        DrawableCompat.setTint(vReturn,
                ContextCompat.getColor(pContext, pColorRes));
        DrawableCompat.setTintMode(vReturn, PorterDuff.Mode.SRC_IN);
        return vReturn;
    }

    public static Drawable getVectorDrawable(Context pContext, int pDrawableRes) {
        return VectorDrawableCompat
                .create(pContext.getResources(), pDrawableRes, pContext.getTheme());
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or "" for null or empty input and when
     * the MD5 algorithm cannot be found.
     */
    public static String md5(String pIn) {
        String vReturn = "";
        if (!TextUtils.isEmpty(pIn)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                // getBytes without arguments uses the platform default charset, so non-ASCII input
                // hashes as that encoding's bytes.
                md.update(pIn.getBytes());
                byte[] vArray = md.digest();
                // The builder is sized for two hex characters per digest byte, 32 for the 16-byte
                // MD5 result.
                StringBuilder vHexString = new StringBuilder(vArray.length << 1);
                int vLen = vArray.length;
                for (int i = 0; i < vLen; i++) {
                    // Each byte is split into its high and low nibble and written as two hex
                    // digits; for the byte 0x3C the high nibble 3 gives '3' and the low nibble 12
                    // gives 'c', so "3c" is appended.
                    vHexString.append(Character.forDigit((vArray[i] & 0xf0) >> 4, 16));
                    vHexString.append(Character.forDigit(vArray[i] & 0x0f, 16));
                }
                vReturn = vHexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return vReturn;
    }

    /**
     * Reads the same "pref_client" value as getClient.
     */
    public static String getClientId() {
        return getClient();
    }

    /**
     * Asks the package manager first whether any activity can handle the store link, and starts it
     * only if one exists, so a missing handler yields false instead of an exception.
     */
    public static boolean openMarketApp(Context pContext, String pProductId) {
        try {
            boolean vReturn = false;
            PackageManager pm = pContext.getPackageManager();
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://woyou.market/appDetail?packageName=" + pProductId));
            i.addCategory(Intent.CATEGORY_DEFAULT);
            List<ResolveInfo> vActivities = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            // An empty result means no installed app handles this scheme; the method then returns
            // false so openMarket can fall back to openMarketPage.
            if (!vActivities.isEmpty()) {
                pContext.startActivity(i);
                vReturn = true;
            }
            return vReturn;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tries the device-specific store app first and falls back to the generic store page only when
     * that returns false.
     */
    public static void openMarket(Context pContext, String pProductId) {
        try {
            if (!LibHelper.openMarketApp(pContext, pProductId)) {
                LibHelper.openMarketPage(pContext, pProductId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openMarketPage(Context pContext, String pProductId) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pProductId));
            pContext.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + pProductId));
                pContext.startActivity(i);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Removes exactly the seven keys that saveShift writes, so shift, register, account and store
     * values disappear together; returns false only when preferences are unavailable.
     */
    public static boolean clearShift() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.remove("pref_shift_id");
            vEditor.remove("pref_shift_number");
            vEditor.remove("pref_register_id");
            vEditor.remove("pref_account_id");
            vEditor.remove("pref_store_id");
            vEditor.remove("pref_store_name");
            vEditor.remove("pref_store_json");
            vEditor.apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the whole shift snapshot in one editor, and apply makes all seven values visible in
     * memory at once before the asynchronous disk write.
     */
    public static boolean saveShift(Shift pShift) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putString("pref_shift_id", pShift.getId());
            vEditor.putString("pref_shift_number", pShift.getNumber());
            vEditor.putString("pref_register_id", pShift.getRegisterId());
            // The account id is not taken from the shift but looked up from CacheManager by the
            // shift's register id at save time.
            vEditor.putString("pref_account_id", CacheManager.getAccountIdForRegister(pShift.getRegisterId()));
            vEditor.putString("pref_store_id", pShift.getStoreId());
            vEditor.putString("pref_store_name", pShift.getStoreName());
            vEditor.putString("pref_store_json", pShift.getStoreJson());
            vEditor.apply();
            return true;
        }
        return false;
    }

    /**
     * Collects the cached registers whose users map contains the stored username; the result is
     * empty when no username is stored or no register matches.
     */
    public static ArrayList<OrderItem> getUserCashAccounts() {
        ArrayList<OrderItem> vList = new ArrayList<>();
        String vUser = getUsername();
        if (!vUser.isEmpty()) {
            // The cached registers are cast to OrderItem unchecked, so a different element type
            // would fail here at runtime.
            for (OrderItem vAccount : (List<OrderItem>) CacheManager.getRegisters()) {
                // Null entries in the cache are skipped rather than failing the scan.
                if (vAccount != null) {
                    HashMap<?, ?> vUsers = vAccount.getUsers();
                    if (vUsers != null && vUsers.containsKey(vUser)) {
                        vList.add(vAccount);
                    }
                }
            }
        }
        return vList;
    }

    /**
     * A shift may close only when all four conditions hold: initialization finished, the analytics
     * client idle, the API client not busy and the device mode equal to -1.
     */
    public static boolean canCloseShift() {
        return AppInitializer.getInstance().isInitialized()
                && !AnalyticsClient.getInstance().isActive()
                && !ApiClient.isBusy()
                && DeviceMode.getMode() == -1;
    }

    /**
     * Decides whether pId may act on the document: a null document allows it, a non-fiscalized one
     * denies it, and otherwise the relevant party's id must be empty or equal to pId.
     */
    public static boolean isDocumentParticipant(Document pDocument, String pId) {
        if (pDocument == null) {
            return true;
        }
        if (!pDocument.isFiscalized()) {
            return false;
        }
        String vId;
        // SALE compares against the source party and RETURN_SALE against the target party; any
        // other type leaves the id empty, which the final check treats as a match.
        switch (pDocument.getParams().getType()) {
            case SALE: {
                Client2 vParticipant = pDocument.getSource();
                vId = vParticipant != null ? vParticipant.getId() : "";
                break;
            }
            case RETURN_SALE: {
                Client2 vParticipant = pDocument.getTarget();
                vId = vParticipant != null ? vParticipant.getId() : "";
                break;
            }
            default: {
                vId = "";
            }
            break;
        }
        // With a sale whose source id is "A", pId "A" returns true and pId "B" returns false; a
        // missing party gives an empty id and therefore true.
        return TextUtils.isEmpty(vId) || TextUtils.equals(vId, pId);
    }

    /**
     * Stores the map as a JSON array of objects with "vat" and "group" fields; an empty map
     * removes the key so getVatGroups falls back to its default.
     */
    public static void saveVatGroups(Map<Double, Integer> pMap) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (pMap.isEmpty()) {
                vPrefs.edit().remove("pref_kkt_vats_groups").apply();
            } else {
                JSONArray vArray = new JSONArray();
                for (Map.Entry<Double, Integer> vPair : pMap.entrySet()) {
                    try {
                        JSONObject vObject = new JSONObject();
                        vObject.put("vat", vPair.getKey());
                        vObject.put("group", vPair.getValue());
                        vArray.put(vObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                vPrefs.edit().putString("pref_kkt_vats_groups", vArray.toString()).apply();
            }
        }
    }

    /**
     * Rebuilds the map from the saved JSON array, or returns pDefault when preferences are
     * unavailable, nothing is saved or the text cannot be parsed.
     */
    public static Map<Double, Integer> getVatGroups(Map<Double, Integer> pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            String vSaved = vPrefs.getString("pref_kkt_vats_groups", "");
            if (!TextUtils.isEmpty(vSaved)) {
                try {
                    JSONArray vArray = new JSONArray(vSaved);
                    // A LinkedHashMap keeps the entries in array order; if two entries share a vat
                    // value, the later one overwrites the earlier.
                    Map<Double, Integer> vMap = new LinkedHashMap<>();
                    for (int i = 0; i < vArray.length(); i++) {
                        JSONObject vObject = vArray.optJSONObject(i);
                        if (vObject != null) {
                            // Array items that are not objects are skipped, and an object missing
                            // a field maps that field to 0.0 or 0.
                            vMap.put(vObject.optDouble("vat", 0d), vObject.optInt("group", 0));
                        }
                    }
                    return vMap;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return pDefault;
    }

    /**
     * The flag is stored as given; isKktTestAccount reports false when nothing is stored or
     * preferences are unavailable.
     */
    public static void setKktTestAccount(boolean pVisible) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            vPrefs.edit().putBoolean("pref_kkt_test_account", pVisible).apply();
        }
    }

    public static boolean isKktTestAccount() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getBoolean("pref_kkt_test_account", false);
        }
        return false;
    }

    /**
     * Unlike isOwner and isManager, this returns true when preferences are unavailable, so a
     * missing store is treated as the cashier role.
     */
    public static boolean isCashier() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs == null) {
            return true;
        } else {
            return TextUtils.equals(vPrefs.getString(
                    "pref_role", ""), "cashier");
        }
    }

    /**
     * Role checks compare the stored "pref_role" string exactly, so case or whitespace differences
     * give false.
     */
    public static boolean isOwner() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs == null) {
            return false;
        } else {
            return TextUtils.equals(vPrefs.getString(
                    "pref_role", ""), "owner");
        }
    }

    public static boolean isManager() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs == null) {
            return false;
        } else {
            return TextUtils.equals(vPrefs.getString(
                    "pref_role", ""), "manager");
        }
    }

    /**
     * Both helpers return false without preferences, so this does too.
     */
    public static boolean isOwnerOrManager() {
        return isOwner() || isManager();
    }

    /**
     * The integration id, name, API key and company id each follow the same pattern: getters
     * return "" when unset, and setters remove the key for empty input instead of storing "".
     */
    public static String getIntegrationId() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("llt_intgrtn_id", "");
        }
        return "";
    }

    public static void setIntegrationId(String pIntegrationId) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (TextUtils.isEmpty(pIntegrationId)) {
                vPrefs.edit().remove("llt_intgrtn_id").apply();
            } else {
                vPrefs.edit().putString("llt_intgrtn_id", pIntegrationId).apply();
            }
        }
    }

    /**
     * With the loyalty flag off, a fixed name is returned and the stored name is ignored.
     */
    public static String getIntegrationName() {
        if (Flags.loyaltyIntegration) {
            SharedPreferences vPrefs = LibApp.getPreferences();
            if (vPrefs != null) {
                return vPrefs.getString("llt_intgrtn_name", "");
            }
            return "";
        } else {
            return "UDS";
        }
    }

    public static void setIntegrationName(String pIntegrationName) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (TextUtils.isEmpty(pIntegrationName)) {
                vPrefs.edit().remove("llt_intgrtn_name").apply();
            } else {
                vPrefs.edit().putString("llt_intgrtn_name", pIntegrationName).apply();
            }
        }
    }

    public static String getIntegrationApiKey() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("llt_intgrtn_api_key", "");
        }
        return "";
    }

    public static void setIntegrationApiKey(String pIntegrationApiKey) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (TextUtils.isEmpty(pIntegrationApiKey)) {
                vPrefs.edit().remove("llt_intgrtn_api_key").apply();
            } else {
                vPrefs.edit().putString("llt_intgrtn_api_key", pIntegrationApiKey).apply();
            }
        }
    }

    public static String getIntegrationCompanyId() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("llt_intgrtn_company_id", "");
        }
        return "";
    }

    public static void setIntegrationCompanyId(String pIntegrationCompanyId) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (TextUtils.isEmpty(pIntegrationCompanyId)) {
                vPrefs.edit().remove("llt_intgrtn_company_id").apply();
            } else {
                vPrefs.edit().putString("llt_intgrtn_company_id", pIntegrationCompanyId).apply();
            }
        }
    }

    /**
     * The flag selects which key pair must be non-empty: the generic integration's API key and
     * company id, or the Uds pair read below.
     */
    public static boolean isIntegrationConfigured() {
        if (Flags.loyaltyIntegration) {
            return !TextUtils.isEmpty(LibHelper.getIntegrationApiKey())
                    && !TextUtils.isEmpty(LibHelper.getIntegrationCompanyId());
        } else {
            return !TextUtils.isEmpty(LibHelper.getUdsApiKey())
                    && !TextUtils.isEmpty(LibHelper.getUdsCompanyId());
        }
    }

    public static String getUdsCompanyId() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_uds_company_id", "");
        }
        return "";
    }

    public static String getUdsApiKey() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_uds_api_key", "");
        }
        return "";
    }

    /**
     * Keeps a separate persistent counter per document type, increments it and returns the new
     * value as text; "-" is returned when preferences or the type are missing.
     */
    public static String nextDocNumber(DocumentType pType) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null && pType != null) {
            String vKey = "";
            switch (pType) {
                case SALE: {
                    vKey = "pref_counter_doc_sale";
                    break;
                }
                case RETURN_SALE: {
                    vKey = "pref_counter_doc_return_sale";
                    break;
                }
                default: {
                    // Unknown types are reported through Logger2 and then continue to the counter
                    // step.
                    Logger2.error("Неизвестный тип: " + pType.toString());
                }
                break;
            }
            // A missing counter starts at 0, so the first number issued for a type is "1".
            long vCounter = vPrefs.getLong(vKey, 0);
            vCounter++;
            vPrefs.edit().putLong(vKey, vCounter).apply();
            // If the stored SALE counter is 41, it is saved as 42 and "42" is returned.
            return String.valueOf(vCounter);
        }
        return "-";
    }

    public static String getRegisterId() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_register_id", "");
        }
        return "";
    }

    /**
     * pDefault is used both with no preferences and with no saved id; setAppClientId removes the
     * key for an empty value so this default comes back into effect.
     */
    public static String getAppClientId(String pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_app_set_client_id", pDefault);
        }
        return pDefault;
    }

    public static void setAppClientId(String pAppClientId) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (TextUtils.isEmpty(pAppClientId)) {
                vPrefs.edit().remove("pref_app_set_client_id").apply();
            } else {
                vPrefs.edit().putString("pref_app_set_client_id", pAppClientId).apply();
            }
        }
    }

    /**
     * Prefers the full store parsed from the saved JSON when that store has a non-empty id;
     * otherwise builds a store from the separate id and name keys, and returns null when neither
     * source gives an id.
     */
    public static Store getStore() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            String vId = vPrefs.getString("pref_store_id", "");
            String vName = vPrefs.getString("pref_store_name", "");
            Store vReturn = null;
            String vJson = vPrefs.getString("pref_store_json", "");
            if (!vJson.isEmpty()) {
                try {
                    vReturn = Store.fromJson(new JSONObject(vJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (vReturn != null && !TextUtils.isEmpty(vReturn.getId())) {
                return vReturn; // from store json
            } else {
                if (!vId.isEmpty()) {
                    return new Store(vId, vName); // from id and name
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: without preferences or a saved value, the TaxesType is built from "".
     */
    public static TaxesType getTaxesType() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        String vValue = "";
        if (vPrefs != null) {
            vValue = vPrefs.getString("pref_taxes_type", "");
        }
        return new TaxesType(vValue);
    }

    /**
     * Collects platform, app tag, version and build fields; if any put fails, an empty object is
     * returned instead of a partial one.
     */
    public static JSONObject getDeviceInfo() {
        JSONObject vObject = new JSONObject();
        try {
            vObject.put("platform", "android");
            vObject.put("app", "PAPP");
            vObject.put("version", LibApp.getVersion());
            vObject.put("brand", Build.BRAND);
            vObject.put("manufacturer", Build.MANUFACTURER);
            vObject.put("model", Build.MODEL);
            vObject.put("api", String.valueOf(Build.VERSION.SDK_INT));
        } catch (JSONException e) {
            vObject = new JSONObject();
            e.printStackTrace();
        }
        return vObject;
    }

    /**
     * Wraps pPayload with device info, client id, user id and the event name; a JSON failure
     * yields an empty object rather than a half-filled event.
     */
    public static JSONObject buildEvent(String pEvent, JSONObject pPayload) {
        JSONObject vObject = new JSONObject();
        try {
            vObject.put("device", getDeviceInfo());
            vObject.put("clientId", getClientId());
            vObject.put("userId", getUserId());
            // With org.json, putting a null payload removes the key, so events without a payload
            // carry no "payload" field.
            vObject.put("payload", pPayload);
            vObject.put("event", pEvent);
        } catch (JSONException e) {
            vObject = new JSONObject();
            e.printStackTrace();
        }
        return vObject;
    }

    /**
     * Walks network interfaces in enumeration order and returns the first non-loopback address
     * that EmailValidator accepts as IPv4, or null when none is found or enumeration throws.
     */
    public static String getLocalIpAddress() {
        try {
            // getNetworkInterfaces can return null, so the loop checks for it before calling
            // hasMoreElements.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if(intf != null){
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && EmailValidator.isIpv4Address(inetAddress.getHostAddress())) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Counts cameras through the old Camera API and logs the check and result at verbose level.
     */
    public static boolean hasCamera() {
        Log.v("CAMERA","Check camera");
        boolean result= Camera.getNumberOfCameras() > 0;
        Log.v("CAMERA","has camera >> "+result);
        return result;
    }

    /**
     * Asks the package manager for the "any camera" system feature; any exception gives false.
     */
    public static boolean hasCameraFeature(){
        try {
            PackageManager pm = LibApp.getContext().getPackageManager();
            return pm.hasSystemFeature("android.hardware.camera.any");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(LibApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the stored client id, or "" when none is saved or preferences are unavailable.
     */
    public static String getClient() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_client", "");
        }
        return "";
    }

    public static String getLogin() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_login", "");
        }
        return "";
    }

    public static String getPassword() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_pass", "");
        }
        return "";
    }

    public static String getUsername() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_user", "");
        }
        return "";
    }

    /**
     * The user id is the stored username itself.
     */
    public static String getUserId() {
        return getUsername();
    }

    public static String getName() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_name", "");
        }
        return "";
    }

    public static String getEmail() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_email", "");
        }
        return "";
    }

    public static String getCountry() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_country", "");
        }
        return "";
    }

    /**
     * With preferences available but no saved currency this returns "", and the LibApp default
     * currency code is used only when preferences are unavailable.
     */
    public static String getCurrency() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_currency", "");
        }
        return LibApp.defaultCurrency.getCurrencyCode();
    }

    public static String getShiftId() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_shift_id", "");
        }
        return "";
    }

    public static String getShiftNumber() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_shift_number", "");
        }
        return "";
    }

    public static String getAccountId() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_account_id", "");
        }
        return "";
    }

    /**
     * Returns null rather than 0 when the key is absent, so callers can tell "never stored" from a
     * stored value of 0.
     */
    public static Long getStoppedTime() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            if (vPrefs.contains("pref_stoped")) {
                return vPrefs.getLong("pref_stoped", 0L);
            }
        }
        return null;
    }

    public static String getStoreId() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_store_id", "");
        }
        return "";
    }

    public static String getInn() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_inn", "");
        }
        return "";
    }

    /**
     * Falls back to "21" both when nothing is saved and when an empty string was saved.
     */
    public static String getPlucodePrefix() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        String vReturn = "21";
        if (vPrefs != null) {
            String vTarget = vPrefs.getString("pref_company_plucode_prefix", vReturn);
            if (!TextUtils.isEmpty(vTarget)) {
                vReturn = vTarget;
            }
        }
        return vReturn;
    }

    public static String getTrueSingToken() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_true_sing_token", "");
        }
        return "";
    }

    /**
     * True as soon as any active network is reported; this does not check that the network
     * actually reaches the internet.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager vManager = (ConnectivityManager) LibApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return vManager != null && vManager.getActiveNetworkInfo() != null;
    }

    public static int getBonusMaxRate() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getInt("pref_bonus_max_rate", 0);
        }
        return 0;
    }

    /**
     * The fallback is 100, both without preferences and with no stored rate.
     */
    public static int getBonusRedemptionRate() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getInt("pref_bonus_redemption_rate", 100);
        }
        return 100;
    }

    /**
     * Returns a boxed Boolean that is never null, since both paths give a primitive value.
     */
    public static Boolean getBonusEnabled() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getBoolean("pref_bonus_enabled", false);
        }
        return false;
    }

    /**
     * Returns the name of a per-client preference key, formed by appending the stored client id to
     * a fixed prefix with Locale.US formatting; without a client id the literal text "null" is
     * returned instead.
     */
    public static String getPaymeKey() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            String vClient = vPrefs.getString("pref_client", "");
            if (!TextUtils.isEmpty(vClient)) {
                return String.format(Locale.US,
                        "pref_terminal_payme_%s", vClient);
            }
        }
        return "null";
    }

    public static String getPaymeOkKey() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            String vClient = vPrefs.getString("pref_client", "");
            if (!TextUtils.isEmpty(vClient)) {
                return String.format(Locale.US,
                        "pref_terminal_payme_ok_%s", vClient);
            }
        }
        return "null";
    }

    public static boolean isCatalogList() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getBoolean("pref_catalog_list", false);
        }
        return false;
    }

    /**
     * Each country check compares "pref_country" exactly against one fixed code and gives false
     * without preferences.
     */
    public static boolean isCountryUkraine() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return "country_UA"
                    .equals(vPrefs.getString("pref_country", ""));
        }
        return false;
    }

    public static boolean isCountryKyrgyzstan() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return "country_KG"
                    .equals(vPrefs.getString("pref_country", ""));
        }
        return false;
    }

    public static boolean isCountryAzerbaijan() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return "country_AZ"
                    .equals(vPrefs.getString("pref_country", ""));
        }
        return false;
    }

    public static boolean isCountryKazakhstan() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return "country_KZ"
                    .equals(vPrefs.getString("pref_country", ""));
        }
        return false;
    }

    public static boolean isCountryUzbekistan() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return "country_UZ"
                    .equals(vPrefs.getString("pref_country", ""));
        }
        return false;
    }

    public static boolean isCountryRussia() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return "country_RU"
                    .equals(vPrefs.getString("pref_country", ""));
        }
        return false;
    }

    /**
     * Because of the &&, this returns false without preferences even when pDefault is true;
     * getFlag below returns pDefault in that case instead.
     */
    public static boolean getPrinterBt(boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null && vPrefs.getBoolean("pref_printer_bt", pDefault);
    }

    public static String getPrinterBtMac() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            return vPrefs.getString("pref_printer_bt_mac", "");
        }
        return "";
    }

    /**
     * Returns whether the value could be queued for saving, meaning false only when preferences
     * are unavailable.
     */
    public static boolean setPrinterBt(boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putBoolean("pref_printer_bt", pValue);
            vEditor.apply();
            return true;
        }
        return false;
    }

    public static boolean getPrinterPax(boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null && vPrefs.getBoolean("pref_printer_pax", pDefault);
    }

    public static boolean setPrinterPax(boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putBoolean("pref_printer_pax", pValue);
            vEditor.apply();
            return true;
        }
        return false;
    }

    /**
     * Requires an exact match on both the manufacturer and the model build strings.
     */
    public static boolean isShtrihDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return TextUtils.equals(manufacturer, "SHTRIH-M")
                && TextUtils.equals(model, "SHTRIH-SMARTPOS-F");
    }

    public static boolean getPrinterSunmi(boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null && vPrefs.getBoolean("pref_printer_sunmi", pDefault);
    }

    public static boolean setPrinterSunmi(boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putBoolean("pref_printer_sunmi", pValue);
            vEditor.apply();
            return true;
        }
        return false;
    }

    /**
     * getRealSize includes system bars, so the result can exceed the app's usable area; without a
     * window manager or display the point stays at (0, 0).
     */
    public static Point getRealScreenSize(Context pContext) {
        Point vReturn = new Point();
        WindowManager vWm = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
        if (vWm != null) {
            Display vDisplay = vWm.getDefaultDisplay();
            if (vDisplay != null) {
                vDisplay.getRealSize(vReturn);
            }
        }
        return vReturn;
    }

    /**
     * Decodes in two passes so a large image is never loaded at full size; returns null when the
     * file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String pathName,
                                             int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request, or 1
     * when the image already fits.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        var vReturn = 1;
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // For a 4000x3000 image and a 1000x750 request, the halves are 2000 and 1500; at 1 both
        // exceed the request so the size becomes 2, then 1500/2 = 750 is not above 750, so 2 is
        // returned and the image decodes at 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / vReturn) > reqHeight
                    && (halfWidth / vReturn) > reqWidth) {
                vReturn *= 2;
            }
        }
        return vReturn;
    }

    // CRC-16/CCITT: initial value 0xFFFF, polynomial 0x1021, no reflection
    public static int crc16(String pStr) {
        // Bytes are fed most significant bit first; empty input skips the loop and returns 0xFFFF
        // unchanged, and null input throws.
        var vCrc = 0xFFFF;
        var vPol = 0x1021;
        var vInput = pStr.getBytes();
        for (byte vInt : vInput) {
            for (int i = 0; i < 8; i++) {
                // Bit i of the byte is read from the top, so i = 0 is bit 7.
                boolean bit = ((vInt >> (7 - i) & 1) == 1);
                // The register's top bit is read before the shift, because the XOR decision
                // depends on the bit being shifted out.
                boolean c15 = ((vCrc >> 15 & 1) == 1);
                // The shift is not masked inside the loop, so bits above 15 pile up; they never
                // feed back, because only bit 15 is read and the XOR touches just the low 16 bits.
                vCrc <<= 1;
                if (c15 ^ bit) {
                    vCrc ^= vPol;
                }
            }
        }
        // The final mask drops the accumulated high bits, leaving the 16-bit result.
        vCrc &= 0xffff;
        return vCrc;
    }

    /**
     * FileOutputStream truncates an existing file, so the target ends up holding only pData; I/O
     * errors are printed and not returned to the caller.
     */
    public static void writeBytesToFile(File pTarget,
                                        byte[] pData) {
        FileOutputStream vStream = null;
        try {
            vStream = new FileOutputStream(pTarget);
            vStream.write(pData);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // The stream is closed in finally so that a failed write does not leave the file
            // handle open.
            if (vStream != null) {
                try {
                    vStream.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * getLastLocation in this class returns null, so both coordinate getters return 0.0.
     */
    public static double getLatitude() {
        Location vLocation = getLastLocation();
        if (vLocation != null) {
            return vLocation.getLatitude();
        }
        return 0d;
    }

    public static double getLongitude() {
        Location vLocation = getLastLocation();
        if (vLocation != null) {
            return vLocation.getLongitude();
        }
        return 0d;
    }

    /**
     * Looks the name up in the app's own package; returns 0 for an empty or null name and when
     * getIdentifier finds no match.
     */
    public static int getResourceId(String pName, String pType) {
        if (!TextUtils.isEmpty(pName)) {
            return LibApp.getAppResources()
                    .getIdentifier(pName, pType,
                            LibApp.getContext().getPackageName());
        }
        return 0;
    }

    // Check digit with weight 3 on every other digit, starting from the rightmost one
    public static int luhnCheckDigit(String number) {
        // Expects digits only; any other character adds whatever Character.getNumericValue returns
        // for it. An empty string gives a sum of 0 and check digit 0.
        int sum = 0;
        for (int i = number.length() - 1, pos = 0; i >= 0; i--, pos++) {
            int digit = Character.getNumericValue(number.charAt(i));
            // pos counts from the right, so the rightmost digit gets weight 3; for "12" the sum is
            // 2*3 + 1 = 7.
            if (pos % 2 == 0) {
                sum += digit * 3;
            } else {
                sum += digit;
            }
        }
        // The outer % 10 turns a sum that is already a multiple of 10 into 0 rather than 10; for
        // sum 7 the result is 3.
        return (10 - (sum % 10)) % 10;
    }

    /**
     * FLAG_IMMUTABLE is added only from API 23, where it first exists.
     */
    public static int getPendingIntentFlags() {
        var vReturn = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vReturn |= PendingIntent.FLAG_IMMUTABLE;
        }
        return vReturn;
    }

    /**
     * pContext is only checked for null; the toast itself is built with the application context,
     * and pLength is passed straight to Toast.makeText.
     */
    public static void showToast(Context pContext,
                                 int pMessageRes,
                                 int pLength) {
        if (pContext != null) {
            try {
                Toast.makeText(LibApp.getContext(), pMessageRes, pLength).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void showToast(Context pContext,
                                 String pMessage,
                                 int pLength) {
        if (pContext != null) {
            try {
                Toast.makeText(LibApp.getContext(), pMessage, pLength).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Each button is added only when its title is non-empty, so passing null or "" leaves that
     * button out; the cancel listener is always set, even when it is null.
     */
    public static void showDialog(Context pContext,
                                  String pMessage,
                                  String pTitle,
                                  boolean pCancellable,
                                  DialogInterface.OnCancelListener pOnCancel,
                                  String pPosTitle,
                                  DialogInterface.OnClickListener pOnPosClick,
                                  String pNegTitle,
                                  DialogInterface.OnClickListener pOnNegClick,
                                  String pNeuTitle,
                                  DialogInterface.OnClickListener pOnNeuClick) {
        final AlertDialog.Builder vBuilder = new AlertDialog.Builder(pContext);
        vBuilder.setMessage(pMessage).setCancelable(pCancellable)
                .setOnCancelListener(pOnCancel);
        if (!TextUtils.isEmpty(pTitle)) {
            vBuilder.setTitle(pTitle);
        }
        if (!TextUtils.isEmpty(pPosTitle)) {
            vBuilder.setPositiveButton(pPosTitle, pOnPosClick);
        }
        if (!TextUtils.isEmpty(pNegTitle)) {
            vBuilder.setNegativeButton(pNegTitle, pOnNegClick);
        }
        if (!TextUtils.isEmpty(pNeuTitle)) {
            vBuilder.setNeutralButton(pNeuTitle, pOnNeuClick);
        }
        vBuilder.show();
    }

    /**
     * Same as the text version, with resource id 0 meaning no title or no button.
     */
    public static void showDialog(Context pContext,
                                  int pMessageRes,
                                  int pTitleRes,
                                  boolean pCancellable,
                                  DialogInterface.OnCancelListener pOnCancel,
                                  int pPosTitle,
                                  DialogInterface.OnClickListener pOnPosClick,
                                  int pNegTitle,
                                  DialogInterface.OnClickListener pOnNegClick,
                                  int pNeuTitle,
                                  DialogInterface.OnClickListener pOnNeuClick) {
        final AlertDialog.Builder vBuilder = new AlertDialog.Builder(pContext);
        vBuilder.setMessage(pMessageRes).setCancelable(pCancellable).setOnCancelListener(pOnCancel);
        if (pTitleRes != 0) {
            vBuilder.setTitle(pTitleRes);
        }
        if (pPosTitle != 0) {
            vBuilder.setPositiveButton(pPosTitle, pOnPosClick);
        }
        if (pNegTitle != 0) {
            vBuilder.setNegativeButton(pNegTitle, pOnNegClick);
        }
        if (pNeuTitle != 0) {
            vBuilder.setNeutralButton(pNeuTitle, pOnNeuClick);
        }
        vBuilder.show();
    }

    public static void showMessage(Context pContext, String pMessage) {
        showMessage(pContext, pMessage, null);
    }

    /**
     * Shows a cancellable dialog whose only button is OK, which closes it without a callback.
     */
    public static void showErrorDialog(
            Context pContext, int pMessage, int pTitle) {
        showDialog(pContext, pMessage, pTitle,
                true, null,
                R.string.title_ok, null,
                0, null, 0, null);
    }

    /**
     * A null title leaves the dialog without a title, because empty titles are skipped in
     * showDialog.
     */
    public static void showMessage(Context pContext,
                                   String pMessage,
                                   String pTitle) {
        String vOk = pContext.getResources()
                .getString(R.string.title_ok);
        showDialog(pContext,pMessage, pTitle,
                true, null,
                vOk, null,
                null, null, null, null);
    }

    /**
     * Returns the first key, in the order given by keys(), whose value as a string equals pValue;
     * values are compared after optString conversion, so a number 5 matches "5". Returns "" when
     * nothing matches.
     */
    public static String findKeyByValue(JSONObject pJson,
                                        String pValue) {
        var vKeys = pJson.keys();
        while (vKeys.hasNext()){
            var vKey = vKeys.next();
            var vJSONObject = pJson.optString(vKey,"");
            if(vJSONObject.equals(pValue)){
                return vKey;
            }
        }
        return "";
    }

    /**
     * A null model is replaced with "" so the contains checks cannot throw; the model only needs
     * to contain one of the two substrings.
     */
    public static boolean isSunmiDevice() {
        String model = Build.MODEL;

        if (null == model) {
            model = "";
        }

        return TextUtils.equals(Build.MANUFACTURER, "SUNMI")
                && (model.contains("P1_4G")
                || model.contains("P2"));
    }

    /**
     * Compares the size bits of screenLayout, so both large and xlarge layouts count as a tablet.
     */
    public static boolean isTablet() {
        return (LibApp.getAppResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Always returns null, which makes getLatitude and getLongitude return 0.0.
     */
    public static Location getLastLocation() {
        return null;
    }

    /**
     * Takes the first configured locale and returns its language if it appears before ':' in an
     * entry of R.array.languages; otherwise returns "ru" if the locale's country is listed in
     * R.array.ru_countries, and "en" in every other case.
     */
    public static String getLanguageCode(Context pContext) {
        final Resources vResources = pContext.getResources();
        // Works on a copy of the configuration so that reading locales never alters the live
        // resources.
        final Configuration vConfiguration
                = new Configuration(
                vResources.getConfiguration());
        Locale vLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final LocaleList vLocaleList = vConfiguration.getLocales();
            if(!vLocaleList.isEmpty()){
                vLocale = vLocaleList.get(0);
            } else {
                vLocale = null;
            }
        } else {
            vLocale = vConfiguration.locale;
        }
        if (vLocale != null) {
            String vLanguage = vLocale.getLanguage();
            final String[] vLanguagesList = vResources
                    .getStringArray(R.array.languages);
            for (String vLang : vLanguagesList) {
                if ( TextUtils.equals(vLanguage,
                        vLang.split(":")[0])) return vLanguage;
            }
            // The country code is compared against the second array, so a locale whose language is
            // not listed can still resolve to "ru" through its country.
            vLanguage = vLocale.getCountry();
            final String[] vCountries = vResources
                    .getStringArray(R.array.ru_countries);
            for (String vCountry : vCountries) {
                if (TextUtils.equals(vLanguage, vCountry)) return "ru";
            }
        }
        return "en";
    }

    /**
     * Picks the language, makes it the JVM default locale, updates the context's resources and
     * forwards the configuration to the second screen; the same context is returned rather than a
     * new one.
     */
    public static Context updateLanguage(Context pContext) {
        String vLanguage = "ru";
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            // A stored code wins; otherwise the code is detected and saved, so detection runs only
            // until a code exists. Without preferences, "ru" is used and nothing is saved.
            if(prefs.contains("pref_app_language")) {
                vLanguage = prefs.getString("pref_app_language", vLanguage);
            } else {
                vLanguage = LibHelper.getLanguageCode(pContext);
                prefs.edit().putString("pref_app_language", vLanguage).apply();
            }
        }

        // Setting the default locale changes it for the whole process, not only for this context.
        final Locale vLocale = new Locale(vLanguage);
        Locale.setDefault(vLocale);
        final Resources vResources = pContext.getResources();
        final Configuration vConfiguration
                = new Configuration(
                vResources.getConfiguration());
        vConfiguration.setLocale(vLocale);
        vResources.updateConfiguration(vConfiguration,
                vResources.getDisplayMetrics());
        // Сообщить 2 экрану
        Map<String, String> eventData =  new HashMap<>();
        try{
            // A second-screen failure does not stop the update: it is logged and sent as an
            // analytics event carrying the error text and the calling function.
            if (LibApp.hasSecondScreen()) {
                Log.d("LibKkt", "updateLanguage: LibStatic");
                LibApp.getSecondScreen().applyConfiguration(vConfiguration);
            }
        }catch (Exception ex){
            Log.d("LibStatic", "updateLanguage: failed to update second screen language");
            eventData.put("error", ex.getLocalizedMessage());
            eventData.put("fun", "LibStatic send message update configuration");
            try {
                // The analytics call has its own catch, so a failure in reporting the error cannot
                // escape this method either.
                Analytics.logEventWithParams("papp_client_display_error", eventData, null);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return pContext;
    }

    /**
     * Returns false both when preferences are unavailable and when nothing has been saved.
     */
    public static Boolean getHideShiftsList() {
        SharedPreferences prefs = LibApp.getPreferences();
        if (prefs != null) {
            return prefs.getBoolean("pref_hide_shifts_list", false);
        }
        return false;
    }

    /**
     * Like getPrinterBt, this gives false without preferences whatever pDefault is; the sound
     * getters and setters below follow the same pattern.
     */
    public static boolean getPrinterDrawer(boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null && vPrefs.getBoolean("pref_printer_drawer", pDefault);
    }

    public static boolean setPrinterDrawer(boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putBoolean("pref_printer_drawer", pValue);
            vEditor.apply();
            return true;
        }
        return false;
    }

    public static boolean getPlaySoundScan(boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null && vPrefs.getBoolean("pref_play_sound_scan", pDefault);
    }

    public static void setPlaySoundScan(boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putBoolean("pref_play_sound_scan", pValue);
            vEditor.apply();
        }
    }

    public static boolean getPlayProductNotFound(boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null && vPrefs.getBoolean("pref_play_product_not_found", pDefault);
    }

    public static void setPlayProductNotFound(boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putBoolean("pref_play_product_not_found", pValue);
            vEditor.apply();
        }
    }

    public static boolean getPlayProductGone(boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null && vPrefs.getBoolean("pref_play_product_gone", pDefault);
    }

    public static void setPlayProductGone(boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            SharedPreferences.Editor vEditor = vPrefs.edit();
            vEditor.putBoolean("pref_play_product_gone", pValue);
            vEditor.apply();
        }
    }

    /**
     * Chooses the scanner activity from the stored MobileServices ordinal, defaulting to
     * ScanningDefaults' type; returns null when preferences are unavailable.
     */
    public static Intent getScanIntent(){
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs == null) return null;
        int scannerType = vPrefs.getInt("pref_scanning_type",ScanningDefaults.getDefaultType().ordinal());
        switch (MobileServices.values()[scannerType]){
            case Google:{
                // The Google branch starts ActScandit only when the availability check returns 0,
                // and returns null otherwise so callers can react to a missing service.
                if(ApiAvailability.getInstance().checkAvailability(LibApp.getContext()) == 0){
                    return new Intent(LibApp.getContext(), ActScandit.class);
                }
                return null;
            }

            // Every other MobileServices value opens ActHmsBC without any availability check.
            default: return new Intent(LibApp.getContext(), ActHmsBC.class);
        }
    }

    /**
     * 0 is returned both without preferences and when nothing is stored.
     */
    public static int getScanFacing(){
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs == null) return 0;
        return vPrefs.getInt("pref_scan_facing", 0);
    }

    public static boolean setScanFacing(int pValue){
        SharedPreferences vPrefs =  LibApp.getPreferences();
        if(vPrefs == null) return false;
        vPrefs.edit().putInt("pref_scan_facing",pValue).apply();
        return true;
    }

    public static String getScanFocusMode() {
        SharedPreferences vPrefs = LibApp.getPreferences();
        // The placeholder "mode" is not among the accepted values, so a missing setting, or
        // missing preferences, ends up as continuous-picture.
        String vMode = "mode";
        if (vPrefs != null) {
            vMode = vPrefs.getString("pref_scan_focus_mode", "mode");
        }
        // Unknown values fall back to continuous-picture
        switch (vMode) {
            // The accepted strings are the focus mode names used by android.hardware.Camera
            // parameters.
            case "continuous-video":
            case "auto":
            case "edof":
            case "fixed":
            case "macro":
            case "infinity":
            case "continuous-picture":
                return vMode;
            default:
                return "continuous-picture";
        }
    }

    /**
     * Stores the text unchecked; getScanFocusMode is what filters invalid values when reading.
     */
    public static boolean setScanFocusMode(String pValue){
        SharedPreferences vPrefs =  LibApp.getPreferences();
        if(vPrefs == null) return false;
        vPrefs.edit().putString("pref_scan_focus_mode",pValue).apply();
        return true;
    }

    /**
     * Stores the id as given, including null or empty values.
     */
    public static void setLastClientId(String pClientId) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            vPrefs.edit().putString("pref_last_client_id", pClientId).apply();
        }
    }

    /** Opens pUrl in the browser; an error is printed and not rethrown. */
    public static void openHelp(Context pContext, String pUrl) {
        try {
            pContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The active network's type name, or "" when there is no active network. */
    public static String getNetworkInfo() {
        ConnectivityManager vManager = (ConnectivityManager) LibApp.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo vInfo = vManager != null ? vManager.getActiveNetworkInfo() : null;
        // getTypeName gives the type name that the platform reports for the active network.
        return vInfo != null ? vInfo.getTypeName() : "";
    }

    /** The cloud register API (ApiClient) is the device of mode 5. */
    public static boolean isApiEnabled() {
        return DeviceMode.getMode() == 5;
    }

    // Menu-drawer flags: each row of the drawer is highlighted while its flag is set.
    public static String getPrefHighlightKey() {
        // Returns only the preference key name; callers read or write the value under it
        // themselves.
        return "pref_drawer_highlight";
    }

    public static String getPrefStatusKey() {
        return "pref_drawer_status";
    }

    /**
     * Each highlight and feature flag reads through getFlag with false as its default.
     */
    public static boolean isSettingsHighlighted() {
        return getFlag("pref_highlight_settings", false);
    }

    public static boolean isCredentialsHighlighted() {
        return getFlag("pref_highlight_credentials", false);
    }

    public static boolean isOnlineHighlighted() {
        return getFlag("pref_highlight_online", false);
    }

    public static boolean isSyncHighlighted() {
        return getFlag("pref_highlight_sync", false);
    }

    public static boolean isZPosEnabled() {
        return getFlag("pref_zpos_enabled", false);
    }

    public static boolean isFixedOrderEnabled() {
        return getFlag("pref_fixed_order_enabled", false);
    }

    // The four toggles of the print settings dialog.
    public static boolean isFirstOptionEnabled(boolean pDefault) {
        // Each option getter and setter pair shares one key through getFlag and setFlag, so a
        // value written by the setter is read back by the matching getter.
        return getFlag("pref_print_option_1", pDefault);
    }

    public static void setFirstOptionEnabled(boolean pValue) {
        setFlag("pref_print_option_1", pValue);
    }

    public static boolean isSecondOptionEnabled(boolean pDefault) {
        return getFlag("pref_print_option_2", pDefault);
    }

    public static void setSecondOptionEnabled(boolean pValue) {
        setFlag("pref_print_option_2", pValue);
    }

    public static boolean isThirdOptionEnabled(boolean pDefault) {
        return getFlag("pref_print_option_3", pDefault);
    }

    public static void setThirdOptionEnabled(boolean pValue) {
        setFlag("pref_print_option_3", pValue);
    }

    public static boolean isFourthOptionEnabled(boolean pDefault) {
        return getFlag("pref_print_option_4", pDefault);
    }

    public static void setFourthOptionEnabled(boolean pValue) {
        setFlag("pref_print_option_4", pValue);
    }

    /**
     * Unlike getPrinterBt and similar getters, this returns pDefault when preferences are
     * unavailable.
     */
    private static boolean getFlag(String pKey, boolean pDefault) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        return vPrefs != null ? vPrefs.getBoolean(pKey, pDefault) : pDefault;
    }

    /**
     * Does nothing when preferences are unavailable, so a later getFlag then returns its default.
     */
    private static void setFlag(String pKey, boolean pValue) {
        SharedPreferences vPrefs = LibApp.getPreferences();
        if (vPrefs != null) {
            vPrefs.edit().putBoolean(pKey, pValue).apply();
        }
    }

    /** The raw TCP printing port that LAN printers are searched on. */
    public static int getPrinterPort() {
        return 9100;
    }

    /** The check mark shown next to the chosen item of a list. */
    public static Drawable getCheckDrawable() {
        return getTintedDrawable(LibApp.getContext(),
                R.drawable.baseline_check_24, R.color.primary_lighter);
    }
}

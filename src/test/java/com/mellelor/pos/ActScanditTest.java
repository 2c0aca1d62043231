/*
 * Tests the scanner path. LibHelper.getScanIntent picks ActScandit or ActHmsBC from the
 * pref_scanning_type preference, open builds whichever activity the intent names, and
 * CameraCapture.scan feeds a code to the running capture. The scanned code then lands in the
 * shared preferences and the screen finishes. With a key passed in arg_barcode_key the code goes
 * under that key; in the default-type test, with no key passed, it goes under arg_barcode.
 */
package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import app.dialog.MobileServices;

import barcode.CodeDetector;

import capture.CameraCapture;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActScanditTest {

    /**
     * Set by open and torn down after each test. The second test tears one down itself before
     * opening another, so this field holds whichever screen was opened last.
     */
    private ActivityController<? extends Activity> screen;

    @After
    public void closeScreen() {
        if (screen != null) {
            // pause, stop and destroy run in lifecycle order, the reverse of the create, start and
            // resume that setup ran.
            screen.pause().stop().destroy();
        }
        // The screen never releases its camera; a released throwaway one leaves the stand-in with none.
        new CameraCapture.Builder(RuntimeEnvironment.getApplication(),
                new CodeDetector.Builder(RuntimeEnvironment.getApplication()).build()).build().release();
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        // The class is taken from the intent's component, so the same helper opens whichever
        // activity getScanIntent chose.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(type, intent).setup();
        return screen.get();
    }

    /** UdsCodeDialog's path: the code the camera sees comes back in preferences under the caller's key. */
    @Test
    public void googleScannerHandsTheCodeBackUnderTheCallersKey() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SharedPreferences prefs = LibApp.getPreferences();
        // The type is stored as the enum's ordinal. A stale code is left under the caller's key so
        // the test can see the screen clear it as soon as it opens.
        prefs.edit().putInt("pref_scanning_type", MobileServices.Google.ordinal())
                .putString("DlgUdsCode.BARCODE_KEY", "stale").commit();

        Intent intent = LibHelper.getScanIntent();
        assertEquals(ActScandit.class.getName(), intent.getComponent().getClassName());
        intent.putExtra("arg_barcode_key", "DlgUdsCode.BARCODE_KEY");
        Activity activity = open(intent);
        // Cleared at open, before any scan, so a code read later cannot be mistaken for an old
        // one.
        assertNull(prefs.getString("DlgUdsCode.BARCODE_KEY", null));

        // The CAMERA permission was granted first; the scan then succeeds, writes the code under
        // the caller's key and finishes the screen.
        assertTrue(CameraCapture.scan("4601234567890"));
        assertEquals("4601234567890", prefs.getString("DlgUdsCode.BARCODE_KEY", null));
        assertTrue(activity.isFinishing());
    }

    /** MainFragment's path on the default (Huawei) type: ActHmsBC, result under arg_barcode; no camera without permission. */
    @Test
    public void defaultScannerUsesArgBarcodeAndNeedsCameraPermission() throws Exception {
        SharedPreferences prefs = LibApp.getPreferences();
        // With no stored type, getScanIntent falls back to ActHmsBC, as the next assertion
        // requires.
        prefs.edit().remove("pref_scanning_type").commit();
        Intent intent = LibHelper.getScanIntent();
        assertEquals(ActHmsBC.class.getName(), intent.getComponent().getClassName());

        Activity activity = open(intent);
        // No CAMERA permission has been granted yet, so the scan is not taken and the screen stays
        // open.
        assertFalse(CameraCapture.scan("4601234567890"));
        assertFalse(activity.isFinishing());
        // Torn down here, before the same intent opens a second screen with the permission
        // granted; open then replaces the screen field.
        screen.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = open(intent);
        assertTrue(CameraCapture.scan("4601234567890"));
        assertEquals("4601234567890", prefs.getString("arg_barcode", null));
        assertTrue(activity.isFinishing());
    }
}

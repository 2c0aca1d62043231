/*
 * Runs the USB scale service against a simulated serial adapter and checks that a read command
 * brings back the scale's weight line. Setup plugs in the adapter from SerialScannerTest, selects
 * the "CAS" scale type, saves the device and gives the reply line to T0.j_2.answer. Teardown
 * clears that reply, destroys the service and expects isRunning to be false.
 */
package com.mellelor.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import app.marking.SerialScannerTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import w0.ScaleSettings;

@RunWith(RobolectricTestRunner.class)
public class LibScaleUsbServiceTest {

    private ServiceController<LibScaleUsbService> controller;
    /**
     * Text from the handler's messages accumulates here; the test reads it only once a newline has
     * arrived.
     */
    private final StringBuilder received = new StringBuilder();

    @Before
    public void pickTheScale() {
        UsbDevice scale = SerialScannerTest.plugSerialAdapter();
        ScaleSettings.setScaleType("CAS");
        ScaleSettings.saveDevice(scale);
        T0.j_2.answer("ST,GS,   1.250kg\r\n".getBytes());
    }

    @After
    public void stop() {
        T0.j_2.answer(null);
        controller.destroy();
        assertFalse(LibScaleUsbService.isRunning);
    }

    @Test
    public void readCommandBringsTheWeightLine() throws Exception {
        // The saved adapter must already count as connected through the platform USB manager
        // before the service is built.
        assertTrue(ScaleSettings.isScaleConnected(
                (android.hardware.usb.UsbManager) RuntimeEnvironment.getApplication().getSystemService("usb")));
        controller = Robolectric.buildService(LibScaleUsbService.class).create();
        assertTrue(LibScaleUsbService.isRunning);
        // The screen binds and gets text messages (what 3) on its handler.
        LibScaleUsbService scale = ((LibScaleUsbService.LocalBinder) controller.get().onBind(null)).getService();
        // Each message's obj is appended as a String, so every message posted here must carry one;
        // returning true marks only what 3 as handled.
        scale.setHandler(new Handler(Looper.getMainLooper(), msg -> {
            received.append((String) msg.obj);
            return msg.what == 3;
        }));
        // The permission broadcast is delivered when the main looper idles, and a 300 ms sleep
        // follows before any command is sent.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);

        scale.sendCommand(LibScaleUsbService.READ_COMMAND);
        // Waits until a newline ends the line. The assertion compares everything received with the
        // queued reply, so nothing else may reach the handler.
        SerialScannerTest.idleUntil(() -> received.indexOf("\n") >= 0);
        assertEquals("ST,GS,   1.250kg\r\n", received.toString());
    }
}

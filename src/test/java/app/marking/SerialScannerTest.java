/*
 * Runs the serial barcode path. A fake USB-serial adapter is registered with the shadow
 * UsbManager, the serial service is created and made bindable, and a SerialScanner connects to it
 * from a test activity. After the permission broadcast, the test pushes raw bytes into the port
 * and waits until the listener has a code. The adapter and waiting helpers are public static and
 * use no state of this class, so other tests can call them.
 */
package app.marking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import com.mellelor.pos.lib.LibScaleUsbService;
import com.mellelor.pos.marking.SerialUsbService;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SerialScannerTest {

    private ServiceController<SerialUsbService> service;

    /** A PL2303 USB-serial adapter, one of the app's supported devices. */
    public static UsbDevice plugSerialAdapter() {
        // newInstanceOf makes the object without running a constructor, so its fields are filled
        // by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 1659);
        ReflectionHelpers.setField(device, "mProductId", 0x2303);
        // An empty array instead of null, so the device reports zero configurations.
        ReflectionHelpers.setField(device, "mConfigurations", new android.hardware.usb.UsbConfiguration[0]);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true flag grants permission for this device in the shadow manager.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * At most 300 rounds of idle plus 10 ms, about three seconds; it returns quietly on timeout,
     * so callers assert afterwards.
     */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void startService() {
        plugSerialAdapter();
        // The binder comes from this created instance, so the scanner's bindService reaches it
        // instead of starting another service.
        service = Robolectric.buildService(SerialUsbService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), SerialUsbService.class),
                service.get().onBind(null));
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void scannedCodeReachesTheListenerWithoutItsLineEnd() throws Exception {
        assertTrue(LibScaleUsbService.serialServiceRunning);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> codes = new ArrayList<>();
        SerialScanner scanner = new SerialScanner();
        scanner.setBarcodeListener(codes::add);
        scanner.connect(activity, SerialUsbService.class, null);
        // The user allows the device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION"));
        // Runs the posted work, then waits 300 ms so the connection can finish before any bytes
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);

        // Two CRLF pairs follow the code; the assertion expects one entry, so the empty line
        // between them yields no code.
        T0.j_2.feed("4600000000017\r\n\r\n".getBytes());
        idleUntil(() -> !codes.isEmpty());
        assertEquals(List.of("4600000000017"), codes);
    }
}

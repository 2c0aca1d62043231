/*
 * Keeps the scale's type, config and saved USB device in the app's shared preferences, and reads a
 * weight over USB. A read goes through findScaleDevice, which matches attached devices against the
 * saved key, then getScaleProfile for a bulk endpoint pair, then initConnection to claim that
 * interface on an already opened connection, and finally readWeight, which sends one framed
 * request and decodes the answer. The preference keys are the only state kept between calls.
 */
package w0;

import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.mellelor.pos.lib.LibApp;

/**
 * The scale in use: its type (CAS, MASSA_K, VAGAR, SUNMI_S2; "" none), its config, and the USB
 * device picked for it (kept as "vendor:product"). MASSA_K is read straight over USB here, with its
 * protocol 100 (weight request 0x23, answer 0x24).
 */
public final class ScaleSettings {

    private static final String PREF_TYPE = "pref_scale_type";
    private static final String PREF_CONFIG = "pref_scale_config";
    private static final String PREF_DEVICE = "pref_scale_device";

    private ScaleSettings() {
    }

    /** The bulk endpoints of a scale's data interface. */
    public static final class UsbScaleProfile {
        final UsbInterface usbInterface;
        final UsbEndpoint in;
        final UsbEndpoint out;

        UsbScaleProfile(UsbInterface usbInterface, UsbEndpoint in, UsbEndpoint out) {
            this.usbInterface = usbInterface;
            this.in = in;
            this.out = out;
        }
    }

    private static SharedPreferences prefs() {
        return LibApp.getPreferences();
    }

    public static void setScaleType(String type) {
        prefs().edit().putString(PREF_TYPE, type).apply();
    }

    public static void setScaleConfig(String config) {
        prefs().edit().putString(PREF_CONFIG, config).apply();
    }

    public static String getScaleModel() {
        String type = prefs().getString(PREF_TYPE, "");
        return type != null ? type : "";
    }

    public static boolean isScaleEnabled() {
        return !TextUtils.isEmpty(getScaleModel());
    }

    /**
     * Only the vendor and product ids go into the key, so two scales of the same model give the
     * same key and findScaleDevice returns whichever one the device list yields first.
     */
    public static String getDeviceKey(UsbDevice device) {
        return device != null ? device.getVendorId() + ":" + device.getProductId() : null;
    }

    public static String getSavedDeviceKey() {
        return prefs().getString(PREF_DEVICE, null);
    }

    /**
     * A null device stores a null string, which SharedPreferences treats as removing the key, so
     * findScaleDevice then returns null.
     */
    public static void saveDevice(UsbDevice device) {
        prefs().edit().putString(PREF_DEVICE, getDeviceKey(device)).apply();
    }

    /** The attached device saved for the scale, or null. */
    public static UsbDevice findScaleDevice(UsbManager usbManager) {
        String key = getSavedDeviceKey();
        if (usbManager == null || key == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (key.equals(getDeviceKey(device))) {
                return device;
            }
        }
        return null;
    }

    public static boolean isScaleConnected(UsbManager usbManager) {
        return findScaleDevice(usbManager) != null;
    }

    /**
     * Returns the first interface, in index order, that has both a bulk IN and a bulk OUT
     * endpoint. A later endpoint of the same direction replaces an earlier one. Returns null when
     * no interface qualifies. The device must not be null.
     */
    public static UsbScaleProfile getScaleProfile(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                // Interrupt and control endpoints are skipped, so a device that has only those
                // gives no profile.
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbScaleProfile(usbInterface, in, out);
            }
        }
        return null;
    }

    /**
     * With force set, claimInterface detaches any kernel driver bound to the interface. The bulk
     * transfers in readWeight rely on this claim succeeding.
     */
    public static boolean initConnection(UsbDeviceConnection connection, UsbScaleProfile profile, boolean force) {
        return connection.claimInterface(profile.usbInterface, force);
    }

    /** The net weight in grams, or 0 when the scale does not answer within timeout ms. */
    public static int readWeight(UsbDeviceConnection connection, UsbScaleProfile profile, int timeout) {
        byte[] request = frame(new byte[]{0x23});
        // A negative count from bulkTransfer means the request was not sent, and that is reported
        // as 0, the same as a missing answer.
        if (connection.bulkTransfer(profile.out, request, request.length, timeout) < 0) {
            return 0;
        }
        byte[] answer = new byte[64];
        int length = connection.bulkTransfer(profile.in, answer, answer.length, timeout);
        // F8 55 CE, length (2), 0x24, weight (int32 LE), division, ...
        if (length < 12 || (answer[5] & 0xff) != 0x24) {
            return 0;
        }
        // Bytes 6 to 9 form a little-endian int. The top byte is left signed, so the weight keeps
        // its sign.
        int weight = (answer[6] & 0xff) | (answer[7] & 0xff) << 8 | (answer[8] & 0xff) << 16 | answer[9] << 24;
        // The division byte scales the raw count: with 2, a raw 15 becomes 150; with 0, 15 becomes
        // 1 by integer division; any unlisted value passes the count through unchanged.
        switch (answer[10]) {
            case 0:
                return weight / 10;
            case 2:
                return weight * 10;
            case 3:
                return weight * 100;
            case 4:
                return weight * 1000;
            default:
                return weight;
        }
    }

    /** Header, body length, body and its CRC-16 (CCITT, starting at 0), little-endian. */
    private static byte[] frame(byte[] body) {
        // The CRC covers only the body, not the header or the length bytes.
        int crc = 0;
        for (byte b : body) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        // There are seven extra bytes: three of header, two of length and two of CRC. The one-byte
        // weight request therefore makes an 8-byte frame.
        byte[] frame = new byte[body.length + 7];
        frame[0] = (byte) 0xF8;
        frame[1] = 0x55;
        frame[2] = (byte) 0xCE;
        frame[3] = (byte) body.length;
        frame[4] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, frame, 5, body.length);
        frame[body.length + 5] = (byte) crc;
        frame[body.length + 6] = (byte) (crc >> 8);
        return frame;
    }
}

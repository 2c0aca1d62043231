/*
 * Finds a scale among the attached USB devices, asks the user for permission to use it and, once
 * permission arrives, opens it on a worker thread. It then starts a second thread that forwards
 * each byte the scale sends. onCreate registers the receiver and starts the search, and the
 * receiver drives the rest: a permission result opens the scale, a detach of the scale closes it,
 * and an attach while nothing is open searches again. Callers bind, pass a Handler through
 * setHandler and write with sendCommand. open and close are synchronized on the service and share
 * the driver, the output stream and the volatile reading and closed flags.
 */
package com.mellelor.pos.lib;

import T0.h_2;
import T0.i_2;
import T0.j_2;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import w0.ScaleSettings;

/**
 * Bound service for a scale on a USB serial line (CAS, VAGAR): it opens the scale at 9600 8N1,
 * writes the commands it is given and passes what the scale sends to the handler as text, message
 * what == 3. It broadcasts the com.felhr.usbservice.* states ScaleInputDialog listens for.
 * isRunning is this service's life; serialServiceRunning is the barcode SerialUsbService's.
 */
public class LibScaleUsbService extends Service {

    public static final String TAG = "LibScaleUsbService";

    /** The command that makes the scale send its weight line. */
    public static final String READ_COMMAND = "W";

    public static boolean isRunning;

    public static boolean serialServiceRunning;

    private final IBinder binder = new LocalBinder();
    private UsbManager usbManager;
    private UsbDevice device;
    private j_2 driver;
    private i_2 outputStream;
    /**
     * Read by the reader thread for every byte; while it is null, incoming bytes are dropped.
     */
    private Handler handler;
    /**
     * Keeps the reader thread looping; close clears it.
     */
    private volatile boolean reading;
    /**
     * Set by close so that an open still waiting to run returns without touching the device; a
     * granted permission clears it again.
     */
    private volatile boolean closed;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                // device is the one findScale asked about; if it is null or permission was
                // refused, listeners hear that permission was not granted.
                if (device != null && usbManager.hasPermission(device)) {
                    sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED"));
                    closed = false;
                    new Thread(LibScaleUsbService.this::open).start();
                } else {
                    sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"));
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // A detach of some other USB device is ignored; with no device chosen, any detach
                // closes.
                if (device != null && !device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) {
                    return;
                }
                sendBroadcast(new Intent("com.felhr.usbservice.USB_DISCONNECTED"));
                close();
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) && driver == null) {
                findScale();
            }
        }
    };

    public class LocalBinder extends Binder {
        public LibScaleUsbService getService() {
            return LibScaleUsbService.this;
        }
    }

    /** The scale picked in the settings, else the first supported serial device. */
    private void findScale() {
        device = ScaleSettings.findScaleDevice(usbManager);
        if (device == null) {
            for (UsbDevice candidate : usbManager.getDeviceList().values()) {
                if (j_2.k(candidate)) {
                    device = candidate;
                    break;
                }
            }
        }
        if (device == null) {
            sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
            return;
        }
        // The answer comes back as the USB_PERMISSION broadcast to usbReceiver, which then opens
        // the scale on a new thread.
        PendingIntent permission = PendingIntent.getBroadcast(this, 0,
                new Intent("com.android.example.USB_PERMISSION"), LibHelper.getPendingIntentFlags());
        usbManager.requestPermission(device, permission);
    }

    private synchronized void open() {
        if (closed) {
            return;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        driver = j_2.f(device, connection);
        // The connection opened above is released before reporting that the device is not
        // supported.
        if (driver == null) {
            if (connection != null) connection.close();
            sendBroadcast(new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED"));
            return;
        }
        if (!driver.u()) {
            driver = null;
            if (connection != null) connection.close();
            sendBroadcast(new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING"));
            return;
        }
        driver.n(9600);
        driver.o(8);
        driver.r(1);
        driver.q(0);
        driver.p(0);
        outputStream = driver.i();
        h_2 input = driver.h();
        // Set before the reader starts so its loop runs; -1 is skipped, and each other value
        // becomes a one-character string.
        reading = true;
        new Thread(() -> {
            while (reading) {
                int read = input.read();
                // Copied to a local on each pass so that a setHandler(null) between the check and
                // the send cannot cause a null call.
                Handler target = handler;
                if (read != -1 && target != null) {
                    target.obtainMessage(3, String.valueOf((char) read)).sendToTarget();
                }
            }
        }).start();
        sendBroadcast(new Intent("com.felhr.connectivityservices.USB_READY"));
    }

    private synchronized void close() {
        // If close wins the lock first, a pending open sees closed and gives up.
        closed = true;
        reading = false;
        if (driver != null) {
            driver.e();
            driver = null;
        }
        outputStream = null;
    }

    /** Writes a command to the scale; its answer comes to the handler. Dropped while not open. */
    public void sendCommand(String command) {
        // Copied once because close may clear the field from another thread; getBytes uses the
        // platform charset, so "W" is one byte.
        i_2 output = outputStream;
        if (output == null) {
            Log.w(TAG, "sendCommand: scale not open");
            return;
        }
        output.write(command.getBytes());
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        isRunning = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            // Registered as not exported on API 33 and above; the permission PendingIntent is the
            // app's own, so it still arrives.
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
        // Runs after the receiver is registered, so the permission answer is not missed.
        findScale();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service lives through binding; the system does not restart it after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The device is closed before the receiver goes; isRunning is cleared last.
        close();
        unregisterReceiver(usbReceiver);
        isRunning = false;
    }
}

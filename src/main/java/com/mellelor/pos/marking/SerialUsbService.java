/*
 * Runs a bound Android service that finds a USB serial device, asks the user for permission, opens
 * the device and streams its incoming bytes to a Handler. onCreate registers usbReceiver and
 * scans; findSerialPortDevice keeps the first device j_2.k accepts and requests permission for it;
 * the permission broadcast opens the connection and starts ConnectThread, which builds the driver,
 * applies fixed line settings and starts ReadThread. Device, connection, driver, streams and the
 * connected flag are shared between the main thread, the receiver and these threads. Progress and
 * failures are announced as broadcast intents.
 */
package com.mellelor.pos.marking;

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
import android.os.Message;
import android.util.Log;

import com.mellelor.pos.lib.LibScaleUsbService;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SerialUsbService extends Service {
    /**
     * Opened only after permission is granted; ConnectThread closes it when the driver cannot be
     * created or started.
     */
    private UsbDeviceConnection connection;
    /**
     * Set true by ConnectThread once the driver starts and cleared on detach; attach events
     * trigger a rescan only while it is false.
     */
    private boolean connected;
    private Context context;
    /**
     * Built by ConnectThread from device and connection, and null until then.
     */
    private j_2 driver;
    private UsbDevice device;
    /**
     * Receives ReadThread's messages; any bytes read while it is null are dropped.
     */
    private Handler handler;
    /**
     * Taken from the driver once it starts; ReadThread exits as soon as it finds this null.
     */
    private h_2 inputStream;
    private i_2 outputStream;
    private UsbManager usbManager;
    private final IBinder binder = new LocalBinder();
    /**
     * Starts as an unstarted thread so that detach and onDestroy can call setRunning before any
     * connection exists; ConnectThread replaces it with the thread it actually starts.
     */
    private ReadThread readThread = new ReadThread();
    /**
     * Handles the permission reply and attach/detach events; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context receiverContext, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // Reply to the PendingIntent built in requestUsbPermission; it is ignored unless a
            // device has been chosen and usbManager is set.
            if (action.equals("com.android.example.USB_PERMISSION")) {
                if (device != null && usbManager != null) {
                    if (usbManager.hasPermission(device)) {
                        synchronized (this) {
                            receiverContext.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED"));
                            // openDevice runs on the receiver's thread, while driver setup happens
                            // later in ConnectThread.
                            connection = usbManager.openDevice(device);
                            new ConnectThread().start();
                        }
                    } else {
                        // A refusal broadcasts the outcome and asks again at once, so the
                        // permission prompt repeats until the user grants it.
                        receiverContext.sendBroadcast(new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED"));
                        requestUsbPermission();
                    }
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A detach of some other device is ignored; a detach without a device extra, or
                // before any device was chosen, is treated as this device going away.
                if (detachedDevice != null && device != null && !detachedDevice.equals(device)) {
                    return;
                }
                receiverContext.sendBroadcast(new Intent("com.felhr.usbservice.USB_DISCONNECTED"));
                // Only a connected session has a driver and a reader to stop; ReadThread ends once
                // its current read returns and it sees running set to false.
                if (connected) {
                    j_2 currentDriver = driver;
                    if (currentDriver != null) {
                        currentDriver.t();
                    }
                    ReadThread currentReadThread = readThread;
                    if (currentReadThread != null) {
                        currentReadThread.setRunning(false);
                    }
                }
                connected = false;
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                Log.d("SerialUsbService", "onReceive: ACTION_USB_ATTACHED");
                // Rescanning only while disconnected keeps a newly attached device from replacing
                // the one in use.
                if (!connected) {
                    findSerialPortDevice();
                }
            }
        }
    };

    private final class ConnectThread extends Thread {
        public ConnectThread() {
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            SerialUsbService service = SerialUsbService.this;
            // When j_2.f returns null, control falls through to the unsupported-device branch at
            // the end.
            service.driver = j_2.f(service.device, service.connection);
            j_2 usbDriver = service.driver;
            if (usbDriver != null) {
                // Line settings, streams and the reader are set up only after u() returns true;
                // otherwise the connection is closed and a failure broadcast is chosen.
                if (usbDriver.u()) {
                    service.connected = true;
                    // Serial line settings
                    usbDriver.n(9600);
                    usbDriver.o(8);
                    usbDriver.r(1);
                    usbDriver.q(0);
                    usbDriver.p(0);
                    service.inputStream = usbDriver.h();
                    service.outputStream = usbDriver.i();
                    // A fresh ReadThread is needed because a Java Thread can be started only once.
                    service.readThread = service.new ReadThread();
                    ReadThread thread = service.readThread;
                    if (thread != null) {
                        thread.start();
                    }
                    Intent intent = new Intent("com.felhr.connectivityservices.USB_READY");
                    Context context = service.context;
                    if (context != null) {
                        context.sendBroadcast(intent);
                        return;
                    }
                    return;
                }
                if (service.connection != null) {
                    service.connection.close();
                }
                // A T0.b_2 driver gets its own failure broadcast, so listeners can tell it apart
                // from other drivers that failed to start.
                if (service.driver instanceof T0.b_2) {
                    Intent cdcIntent = new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
                    Context cdcContext = service.context;
                    if (cdcContext != null) {
                        cdcContext.sendBroadcast(cdcIntent);
                        return;
                    }
                    return;
                }
                Intent notWorkingIntent = new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                Context notWorkingContext = service.context;
                if (notWorkingContext != null) {
                    notWorkingContext.sendBroadcast(notWorkingIntent);
                    return;
                }
                return;
            }
            // With no driver, the opened connection is closed and the device is reported as
            // unsupported.
            if (service.connection != null) {
                service.connection.close();
            }
            Intent unsupportedIntent = new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED");
            Context unsupportedContext = service.context;
            if (unsupportedContext != null) {
                unsupportedContext.sendBroadcast(unsupportedIntent);
            }
        }
    }

    // Forwards every byte read from the device to the handler as a character message
    private final class ReadThread extends Thread {
        /**
         * Atomic because setRunning is called from other threads while run polls the flag on this
         * thread.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);

        public ReadThread() {
        }

        public final void setRunning(boolean enabled) {
            this.running.set(enabled);
        }

        @Override // java.lang.Thread, java.lang.Runnable
        public void run() {
            Handler handler;
            while (this.running.get()) {
                h_2 input = SerialUsbService.this.inputStream;
                if (input != null) {
                    // A result of -1 is skipped, and the loop polls again for as long as running
                    // stays true.
                    int read = input.read();
                    if (read != -1 && (handler = SerialUsbService.this.handler) != null) {
                        // Each byte becomes one message with what 3 and a Character payload, e.g.
                        // a read of 65 is posted as 'A'; sendToTarget delivers it on the handler's
                        // looper thread.
                        Message obtainMessage = handler.obtainMessage(3, Character.valueOf((char) read));
                        if (obtainMessage != null) {
                            obtainMessage.sendToTarget();
                        }
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Logs every attached device, then keeps the first one j_2.k accepts and requests permission
     * for it; if none is accepted, or the list is empty, it broadcasts NO_USB.
     */
    private final void findSerialPortDevice() {
        UsbManager usbManager = this.usbManager;
        Map<String, UsbDevice> map = null;
        if (usbManager != null) {
            map = usbManager.getDeviceList();
        }
        if (map != null) {
            if (!map.isEmpty()) {
                for (Map.Entry<String, UsbDevice> entry : map.entrySet()) {
                    UsbDevice usbDevice = (UsbDevice) entry.getValue();
                    Object[] args = new Object[6];
                    // Vendor and product ids are logged in hexadecimal, e.g. 255 appears as FF; a
                    // null device appears as null.
                    args[0] = usbDevice != null ? Integer.valueOf(usbDevice.getVendorId()) : null;
                    args[1] = usbDevice != null ? Integer.valueOf(usbDevice.getProductId()) : null;
                    args[2] = Boolean.valueOf(j_2.k(usbDevice));
                    args[3] = usbDevice != null ? Integer.valueOf(usbDevice.getDeviceClass()) : null;
                    args[4] = usbDevice != null ? Integer.valueOf(usbDevice.getDeviceSubclass()) : null;
                    args[5] = usbDevice != null ? usbDevice.getDeviceName() : null;
                    String format = String.format("USBDevice.HashMap (vid:pid) (%X:%X)-%b class:%X:%X name:%s", Arrays.copyOf(args, 6));
                    Log.d("SerialUsbService", format);
                }
                // Take the first supported device and ask for permission to open it
                for (Map.Entry<String, UsbDevice> candidate : map.entrySet()) {
                    // device is overwritten for each entry and cleared when rejected, so after the
                    // loop it is null exactly when no entry was accepted.
                    this.device = (UsbDevice) candidate.getValue();
                    if (j_2.k(this.device)) {
                        requestUsbPermission();
                        break;
                    } else {
                        this.connection = null;
                        this.device = null;
                    }
                }
                if (this.device == null) {
                    sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
                    return;
                }
                return;
            }
            // Reached only with an empty list; a null usbManager leaves map null, and then nothing
            // is broadcast.
            Log.d("SerialUsbService", "findSerialPortDevice() usbManager returned empty device list.");
            sendBroadcast(new Intent("com.felhr.usbservice.NO_USB"));
        }
    }

    private final void registerUsbReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.example.USB_PERMISSION");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        // The overload that takes flags exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED stops other apps from sending these actions to the receiver,
            // while system broadcasts still arrive.
            registerReceiver(this.usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.usbReceiver, intentFilter);
        }
    }

    /**
     * Builds a broadcast PendingIntent with the same action the receiver listens for, so the
     * system's reply lands in usbReceiver's permission branch.
     */
    private final void requestUsbPermission() {
        Object[] args = new Object[2];
        UsbDevice usbDevice = this.device;
        args[0] = usbDevice != null ? Integer.valueOf(usbDevice.getVendorId()) : null;
        UsbDevice usbDevice2 = this.device;
        args[1] = usbDevice2 != null ? Integer.valueOf(usbDevice2.getProductId()) : null;
        String format = String.format("requestUserPermission(%X:%X)", Arrays.copyOf(args, 2));
        Log.d("SerialUsbService", format);
        // Request code 0 with an identical Intent means repeated calls refer to the same
        // PendingIntent.
        PendingIntent broadcast = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), com.mellelor.pos.lib.LibHelper.getPendingIntentFlags());
        UsbManager usbManager = this.usbManager;
        if (usbManager != null) {
            // With a null usbManager no request is made, so no reply will arrive.
            usbManager.requestPermission(this.device, broadcast);
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override // android.app.Service
    public void onCreate() {
        // Order matters: the receiver is registered before the scan so a permission reply is not
        // missed, and usbManager must be set before findSerialPortDevice reads it.
        this.context = this;
        this.connected = false;
        // Raised here before any scan and lowered in onDestroy, so the flag reads true for the
        // whole life of the service.
        LibScaleUsbService.serialServiceRunning = true;
        registerUsbReceiver();
        this.usbManager = (UsbManager) getSystemService("usb");
        findSerialPortDevice();
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        j_2 currentDriver = this.driver;
        if (currentDriver != null) {
            // e() is called only if a driver was ever created.
            currentDriver.e();
        }
        // Safe to call even if no connection was ever made, because readThread is assigned at
        // construction and only ever replaced by a new thread.
        this.readThread.setRunning(false);
        // Matches the registration made in onCreate.
        unregisterReceiver(this.usbReceiver);
        LibScaleUsbService.serialServiceRunning = false;
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * ReadThread reads this field for every byte, so a new handler takes effect from the next byte
     * and null stops delivery.
     */
    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Gives bound clients a direct reference to the service, which works only for clients in the
     * same process.
     */
    public final class LocalBinder extends Binder {
        private final SerialUsbService service;

        public LocalBinder() {
            this.service = SerialUsbService.this;
        }

        public final SerialUsbService getService() {
            return this.service;
        }
    }
}

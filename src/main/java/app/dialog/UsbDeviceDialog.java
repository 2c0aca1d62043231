/*
 * Lists the attached USB devices for choosing a scale. When the scale is enabled, the saved device
 * is preselected. Choosing a row saves that device in ScaleSettings, requests USB permission for
 * it, closes the dialog and sends a btn_continue action with the original arguments. Between
 * onStart and onStop a receiver listens for attach, detach and permission broadcasts. On each one
 * it rebuilds the device list, and for a newly attached device it also asks for permission. The
 * receiver is registered in onStart and unregistered in onStop, so the two calls always come in
 * pairs.
 */
package app.dialog;

import app.R;

import w0.ScaleSettings;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mellelor.pos.lib.LibHelper;

import java.util.ArrayList;
import java.util.List;

public class UsbDeviceDialog extends DialogFragmentBase {

    /**
     * The same list object is handed to the adapter, and the receiver refreshes it in place.
     * Replacing it with a new list would leave the adapter showing the old one.
     */
    private List devices;
    private UsbDeviceAdapter deviceAdapter;
    private UsbManager usbManager;
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an attach broadcast asks for permission. Detach and permission results just
            // refresh the list.
            if (intent != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                requestPermission(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            }

            // The list is rebuilt from the current device map on every broadcast, then the adapter
            // redraws.
            if (usbManager != null) {
                devices.clear();
                devices.addAll(usbManager.getDeviceList().values());

                deviceAdapter.notifyDataSetChanged();
            }
        }
    };

    public static UsbDeviceDialog newInstance(Bundle args) {
        UsbDeviceDialog dlg = new UsbDeviceDialog();
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity act = getActivity();
        if (act == null) {
            throw new NullPointerException("act == null");
        }

        usbManager = (UsbManager) act.getSystemService(Context.USB_SERVICE);

        if (usbManager != null) {
            // Without a UsbManager the list starts empty and is never refilled, since the receiver
            // also checks usbManager.
            devices = new ArrayList(usbManager.getDeviceList().values());
        } else {
            devices = new ArrayList();
        }

        deviceAdapter = new UsbDeviceAdapter(act, devices);
    }

    private void requestPermission(UsbDevice device) {

        Context ctx = getContext();

        // Nothing is requested for a device that already has permission. The result comes back as
        // a broadcast with the same action the receiver listens for, which causes a refresh.
        if (ctx != null && device != null && usbManager != null && !usbManager.hasPermission(device)) {

            PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent("com.android.example.USB_PERMISSION"), LibHelper.getPendingIntentFlags());
            usbManager.requestPermission(device, pi);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context ctx = getContext();
        if (ctx == null) {
            throw new NullPointerException("ctx == null");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.select_device_title);
        // The index of the saved device is pre-checked, or -1 when there is no match.
        builder.setSingleChoiceItems(deviceAdapter, findSelectedDeviceIndex(),
                (dialogInterface, i) -> onDeviceSelected(dialogInterface, i));

        builder.setNegativeButton(R.string.close, null);

        return builder.create();
    }

    /**
     * Returns the first device whose key equals the saved key, or -1 when the scale is off or
     * nothing matches. TextUtils.equals treats two null keys as equal.
     */
    private int findSelectedDeviceIndex() {
        if (ScaleSettings.isScaleEnabled()) {
            final int size = devices.size();
            UsbDevice device;
            for (int i = 0; i < size; i++) {
                device = (UsbDevice) devices.get(i);
                if (TextUtils.equals(ScaleSettings.getDeviceKey(device), ScaleSettings.getSavedDeviceKey())) {
                    return i;
                }
            }

        }

        return -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity act = getActivity();
        if (act == null) {
            throw new NullPointerException("act == null");
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.android.example.USB_PERMISSION");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /**
             * When Context.RECEIVER_EXPORTED, the receiver will be allowed to receive broadcasts from applications
             * not within the same package. When Context.RECEIVER_NOT_EXPORTED, the receiver will only be allowed to
             * receive broadcasts originating from within the same package.
             * */
            act.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // Before API 26 the two-argument registration is used, which has no exported flag.
            act.registerReceiver(usbReceiver, filter);
        }

    }

    private void onDeviceSelected(DialogInterface dialogInterface, int i) {

        // An index outside the current list clears the saved device instead of saving one.
        if (i >= 0 && i < devices.size()) {
            UsbDevice device = (UsbDevice) devices.get(i);
            ScaleSettings.saveDevice(device);
            requestPermission(device);
        } else {
            ScaleSettings.saveDevice(null);
        }
        dismiss();

        sendDialogAction(R.id.btn_continue, getArguments());
    }

    @Override
    public void onStop() {
        super.onStop();

        Context act = getActivity();
        if (act == null) {
            throw new NullPointerException("act == null");
        }
        // This matches the registration in onStart. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        act.unregisterReceiver(usbReceiver);
    }

    private class UsbDeviceAdapter extends ArrayAdapter {

        private LayoutInflater inflater;

        UsbDeviceAdapter(Context ctx, List lst) {
            super(ctx, R.layout.list_subtitle_item, lst);

            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_subtitle_item, parent, false);
            }
            UsbDevice device = (UsbDevice) getItem(position);

            final TextView lb1 = convertView.findViewById(R.id.line1);
            final TextView lb2 = convertView.findViewById(R.id.line2);

            if (device != null) {
                // getManufacturerName may return null, in which case the first line shows empty.
                lb1.setText(device.getManufacturerName());
                lb2.setText(ScaleSettings.getDeviceKey(device));
            } else {
                lb1.setText(R.string.unknown);
                lb2.setText(R.string.unknown);
            }

            return convertView;
        }
    }

}

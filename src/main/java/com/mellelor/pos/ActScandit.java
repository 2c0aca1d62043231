/*
 * Runs a full-screen camera preview that detects barcodes and passes the first detection back
 * through the app's SharedPreferences instead of an activity result. onCreate reads which
 * preference key to write (KEY_BARCODE_KEY, default KEY_BARCODE) and clears any old value under
 * it. initViews builds the camera source when camera permission is already granted; onResume
 * starts it, onPause stops the preview and onDestroy releases it. Detections reach onDetected
 * through TrackerFactory, which gets this activity as its listener. The torch, facing and
 * focus-sheet buttons all act on the shared cameraSource field and do nothing while it is null.
 */
package com.mellelor.pos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.dialog.BaseDialogSheet;
import app.resources.BaseDialogActivity;

import barcode.CodeDetector;
import barcode.Selection;

import capture.CameraCapture;

import com.mellelor.pos.camera.CameraSourcePreview;
import com.mellelor.pos.camera.GraphicOverlay;
import com.mellelor.pos.camera.TrackerFactory;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import detection.TextViewListener;

import java.io.IOException;
import java.util.ArrayList;

import playservices.ServicesAvailability;

import w0.Feedback;

import vision.ProcessorGroup;

/**
 * Deprecation warnings are suppressed because the android.hardware.Camera constants and
 * Vibrator.vibrate(long) are used throughout.
 */
@SuppressWarnings("deprecation")
public class ActScandit extends BaseDialogActivity
    implements TextViewListener
{
    //region constants
    public static final String KEY_BARCODE = "arg_barcode";
    /**
     * Names the preference key the scan result is written to; it is also kept in instance state,
     * so a recreated activity writes to the same key.
     */
    public static final String KEY_BARCODE_KEY = "arg_barcode_key";
    //endregion

    //region fields
    private String barcodeExtraKey = KEY_BARCODE;

    protected CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    /**
     * Set after the first detection, so sound and vibration play once even if more detections
     * arrive before the activity closes.
     */
    protected boolean scanned;

    private CameraCapture cameraSource;
    private Vibrator vibrator;


    private ImageButton torchButton;
    private ImageButton autoFocusButton;
    private ImageButton settingsButton;
    //endregion
    
    //region actions
    private void createCameraSource()
    {
        final Context context = getApplicationContext();
        CodeDetector detector = new CodeDetector.Builder(context).build();

        TrackerFactory processor = new TrackerFactory(this.graphicOverlay, this);
        detector.setProcessor(new ProcessorGroup.Builder(processor).build());

        if (!detector.isOperational()) {
            Log.w("ActScandit", "Detector dependencies are not yet available.");
            IntentFilter lowStorageFilter = new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW");

            boolean hasLowStorage;
            // With a null receiver, registerReceiver only returns the current sticky broadcast for
            // the action, so a non-null result means low storage is in effect. The source is built
            // either way.
            if (Build.VERSION.SDK_INT >= 26) {
                hasLowStorage = this.registerReceiver(null, lowStorageFilter, Context.RECEIVER_EXPORTED) != null;
            } else {
                hasLowStorage = this.registerReceiver(null, lowStorageFilter) != null;
            }

            if (hasLowStorage) {
                LibHelper.showToast(this, R.string.low_storage_error, Toast.LENGTH_LONG);
                Log.w("ActScandit", "R.string.low_storage_error");
            }
        }

        // Fallback size, used only when display metrics are missing. Otherwise the screen's pixel
        // height and width go to setPreviewSize in that order, e.g. a 1080x2400 portrait screen
        // gives (2400, 1080).
        int dpWidth = 768;
        int dpHeight = 1024;

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        if (dm != null) {
            dpHeight = dm.heightPixels;
            dpWidth = dm.widthPixels;
        }

        if (cameraSource != null) {
            cameraSource.release();
        }


        cameraSource = (new CameraCapture.Builder(getApplicationContext(), detector))
                .setFacing(LibHelper.getScanFacing())
                .setPreviewSize(dpHeight, dpWidth)
                .setFocusMode(LibHelper.getScanFocusMode())
                .setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                .setMode("barcode")
                .setFps(30.0F)
                .build();

        // When the camera reports ready, the icons are redrawn from its actual state. The null
        // check covers a source cleared before the callback arrives.
        cameraSource.setReadyListener(new CameraCapture.ReadyListener() {
            @Override
            public void onReady() {
                if (cameraSource != null) {
                    setAutoFocusIcon();
                    updateTorchIcon();
                }
            }

            @Override
            public void onNotReady() {
            }
        });


    }


    /**
     * Toggles between torch and off; any other current mode, including on or empty, switches to
     * torch. The preview is then restarted and the icon redrawn from the mode the source reports.
     */
    private void onTorchClick(View view) {
        if (cameraSource != null) {
            if (TextUtils.equals(cameraSource.getFlashMode(), Camera.Parameters.FLASH_MODE_TORCH)) {
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else {
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }

            startCameraSource();
            updateTorchIcon();
        }
    }

    /**
     * Switches the stored scan facing between 0 and 1, then rebuilds and restarts the source with
     * it. Any facing other than 0 is switched to 0. Nothing happens without camera permission or
     * while no source exists.
     */
    private void onAutoFocusClick(View view) {
        if (cameraSource != null) {
            if (cameraSource.getFacing() == 0) {
                if (hasCameraPermission()) {
                    LibHelper.setScanFacing(1);
                    createCameraSource();
                    startCameraSource();
                }
            } else if (hasCameraPermission()) {
                LibHelper.setScanFacing(0);
                createCameraSource();
                startCameraSource();
            }
        }

    }

    private void onSettingsClick(View view) {
        showFocusModeSheet();
    }

    /**
     * The tapped row's tag holds the mode string set in showFocusModeSheet. It is persisted first,
     * so sources built later keep it, and then applied to the live source.
     */
    private void onFocusModeSelected(final BottomSheetDialog dialog, View view) {
        String focusMode = String.valueOf(view.getTag());
        LibHelper.setScanFocusMode(focusMode);
        if (cameraSource != null) {
            cameraSource.setFocusMode(focusMode);
        }

        dialog.dismiss();
    }

    private static void adjustSheetWidth(BottomSheetDialog sheet, DialogInterface dialog) {
        if (LibHelper.isTablet()) {
            Window window = sheet.getWindow();
            if (window != null) {
                int width = BaseDialogSheet.dialogWidth(sheet);
                // The width is narrowed only on large screens.
                window.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    //region initializing
    private void initViews()
    {
        scanned = false;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        cameraPreview = findViewById(R.id.mPreview);


        graphicOverlay = (GraphicOverlay) this.findViewById(R.id.graphicOverlay);
        torchButton = this.findViewById(R.id.torch);
        torchButton.setOnClickListener((view) -> {
            this.onTorchClick(view);
        });
        autoFocusButton = this.findViewById(R.id.auto_focus);
        autoFocusButton.setOnClickListener((view) -> {
            this.onAutoFocusClick(view);
        });
        settingsButton = this.findViewById(R.id.settings);
        settingsButton.setOnClickListener((view) -> {
            this.onSettingsClick(view);
        });
        
        // Without permission no source is built, so the buttons and the start in onResume have
        // nothing to act on.
        if(hasCameraPermission())
            createCameraSource();
    }

    /**
     * Lists only the focus modes the current source reports. Each row's tag carries its mode
     * string, and the row matching the stored mode gets a check mark.
     */
    private void showFocusModeSheet() {
        if (cameraSource == null) {
            return;
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        View.OnClickListener itemListener = (view) -> {
            this.onFocusModeSelected(dialog, view);
        };
        ArrayList focusModes = cameraSource.getFocusModes();
        Resources res = getResources();

        @SuppressLint("InflateParams")
        View contentView = getLayoutInflater().inflate(R.layout.sheet_focus, null, false);


        // The single automatic row takes the first supported mode among auto, continuous-picture
        // and continuous-video, in that order. For example, a camera offering only
        // continuous-video shows this row tagged with that mode. The row is hidden when none of
        // them is supported.
        TextView autoFocus = contentView.findViewById(R.id.focus_auto);
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            autoFocus.setVisibility(View.VISIBLE);
            autoFocus.setOnClickListener(itemListener);
            autoFocus.setTag(Camera.Parameters.FOCUS_MODE_AUTO);
            if (LibHelper.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                autoFocus.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getCheckDrawable(), null);
            }
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            autoFocus.setVisibility(View.VISIBLE);
            autoFocus.setOnClickListener(itemListener);
            autoFocus.setTag(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (LibHelper.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                autoFocus.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getCheckDrawable(), null);
            }
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            autoFocus.setVisibility(View.VISIBLE);
            autoFocus.setOnClickListener(itemListener);
            autoFocus.setTag(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (LibHelper.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                autoFocus.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getCheckDrawable(), null);
            }
        } else {
            autoFocus.setVisibility(View.GONE);
        }


        TextView macro = contentView.findViewById(R.id.focus_macro);
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            macro.setVisibility(View.VISIBLE);
            macro.setOnClickListener(itemListener);
            macro.setTag(Camera.Parameters.FOCUS_MODE_MACRO);
            if (LibHelper.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                macro.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getCheckDrawable(), null);
            }
        } else {
            macro.setVisibility(View.GONE);
        }


        TextView infinity = contentView.findViewById(R.id.focus_infinity);
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            infinity.setVisibility(View.VISIBLE);
            infinity.setOnClickListener(itemListener);
            infinity.setTag(Camera.Parameters.FOCUS_MODE_INFINITY);
            if (LibHelper.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                infinity.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getCheckDrawable(), null);
            }
        } else {
            infinity.setVisibility(View.GONE);
        }


        TextView fixed = contentView.findViewById(R.id.focus_fixed);
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            fixed.setVisibility(View.VISIBLE);
            fixed.setOnClickListener(itemListener);
            fixed.setTag(Camera.Parameters.FOCUS_MODE_FIXED);
            if (LibHelper.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_FIXED)) {
                fixed.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getCheckDrawable(), null);
            }
        } else {
            fixed.setVisibility(View.GONE);
        }


        TextView edof = contentView.findViewById(R.id.focus_edof);
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
            edof.setVisibility(View.VISIBLE);
            edof.setOnClickListener(itemListener);
            edof.setTag(Camera.Parameters.FOCUS_MODE_EDOF);
            if (LibHelper.getScanFocusMode().equals(Camera.Parameters.FOCUS_MODE_EDOF)) {
                edof.setCompoundDrawablesWithIntrinsicBounds(null, null, LibHelper.getCheckDrawable(), null);
            }
        } else {
            edof.setVisibility(View.GONE);
        }


        dialog.setContentView(contentView);
        // Skipping the collapsed state and peeking at the full screen height makes the sheet open
        // fully expanded.
        BottomSheetBehavior.from((View) contentView.getParent()).setSkipCollapsed(true);
        BottomSheetBehavior.from((View) contentView.getParent()).setPeekHeight(res.getDisplayMetrics().heightPixels);
        dialog.setOnShowListener((x) -> {
            adjustSheetWidth(dialog, x);
        });
        dialog.getWindow().findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);

        dialog.show();
    }
    
    private void setAutoFocusIcon()
    {
        autoFocusButton.setImageResource(R.drawable.ic_sym_fll_scs_center_focus_strong);
    }
    
        /**
         * A null or empty flash mode is treated as off; "on" and "torch" show the lit icon, and
         * every other mode shows the off icon.
         */
        private void updateTorchIcon()
    {
        if (cameraSource != null) {
            String flashMode = this.cameraSource.getFlashMode();
            if (TextUtils.isEmpty(flashMode)) {
                flashMode = "off";
            }

            switch (flashMode){
                case "on":
                case "torch":
                    this.torchButton.setImageResource(R.drawable.ic_sym_fll_scs_flash_on);
                break;
                default:
                    torchButton.setImageResource(R.drawable.ic_sym_fll_scs_flash_off);
            }

        }
    }


    protected boolean hasCameraPermission()
    {
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return rc == PackageManager.PERMISSION_GRANTED;
    }
    
    protected boolean hasVibratePermission()
    {
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
        return rc == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * A non-zero availability code shows the services error dialog, but the start is still
     * attempted. If the preview fails to start, the source is released and cleared, after which
     * the buttons and later onResume calls do nothing.
     */
    protected void startCameraSource()
    {
        // Check that the required services are available.
        int code = ServicesAvailability.getInstance().checkAvailability(getApplicationContext());
         if (code != 0) {
             Dialog dlg = ServicesAvailability.getInstance().getErrorDialog(this, code, 9001);
             dlg.show();
         }

        if (cameraSource != null) {
            try {
                cameraPreview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e("ActScandit", "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    
    /**
     * Vibration is skipped without the VIBRATE permission; the sound plays regardless.
     */
    protected void playScanFeedback()
    {
        if(hasVibratePermission())
            vibrator.vibrate(100);

        Feedback.playSound(getApplicationContext(), 2131886081);
    }

    /**
     * Copies the detected value into a new string and stores it under barcodeExtraKey with
     * apply(), which updates the in-memory preferences at once, then finishes. Feedback plays only
     * for the first detection, but a later call before the activity is gone still overwrites the
     * stored value.
     */
    @Override
    public void onDetected(Selection selection) {
        if(!scanned){
            playScanFeedback();
        }

        SharedPreferences preferences = LibApp.getPreferences();
        StringBuilder result = new StringBuilder();
        for(int i = 0; i< selection.value.length(); i++){
            result.append(selection.value.charAt(i));
        }

        if(preferences != null)
            preferences.edit().putString(barcodeExtraKey, result.toString()).apply();

        finish();
        scanned = true;
    }

    @Override
    public void onUpdated(Selection selection) {

    }

    //endregion


    //endregion
    
    //region overrides
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Full screen and no title are set before setContentView, because requestWindowFeature
        // must be called before content is set.
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v_barcode_scanner_activity);

        Bundle data = savedInstanceState;
        if(data == null)
            data = getIntent().getExtras();
        if(data != null)
        {
            barcodeExtraKey = data.getString(KEY_BARCODE_KEY, KEY_BARCODE);
        }
        
        initViews();

        // An earlier value under the key is removed, so when this activity closes, a missing value
        // means nothing was scanned this time.
        SharedPreferences preferences = LibApp.getPreferences();
        if(preferences != null)
            preferences.edit().remove(barcodeExtraKey).apply();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Only the preview is stopped; the source stays allocated for onResume and is released in
        // onDestroy.
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        if(hasCameraPermission())
            startCameraSource();
    }
    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        outState.putString(KEY_BARCODE_KEY, barcodeExtraKey);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    //endregion
}

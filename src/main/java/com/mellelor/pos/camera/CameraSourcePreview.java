package com.mellelor.pos.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import capture.CameraCapture;

import java.io.IOException;

/**
 * Shows the camera of the scanner screen. start takes the camera and its overlay; stop lets go of
 * them and keeps the camera itself, which ActScandit starts again on resume.
 */
public class CameraSourcePreview extends FrameLayout {

    private CameraCapture cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start(CameraCapture cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
    }

    public void stop() {
        cameraSource = null;
        overlay = null;
    }
}

// Stand-in for the camera-scanning SDK's camera source (capture.CameraCapture, built by
// com.mellelor.pos.ActScandit with its detector and settings). The SDK is served by no registry reachable
// here, and there is no camera: the camera keeps its settings (facing, flash, focus mode) and is ready as soon
// as it is built. A test or the start command "shows" it a code with CameraCapture.scan(code): the last built,
// not released camera hands it to its detector, which hands it to the app's trackers and so to the app's
// listener (ActScandit.onDetected).
package capture;

import android.content.Context;
import android.hardware.Camera;

import barcode.CodeDetector;

import java.util.ArrayList;
import java.util.Arrays;

public class CameraCapture {
    private static CameraCapture current;

    private final CodeDetector detector;
    private final int facing;
    private String flashMode;
    private String focusMode;

    public interface ReadyListener {
        void onReady();

        void onNotReady();
    }

    public static class Builder {
        private final CodeDetector detector;
        private int facing;
        private String flashMode;
        private String focusMode;

        public Builder(Context context, CodeDetector detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setPreviewSize(int width, int height) {
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            this.focusMode = focusMode;
            return this;
        }

        public Builder setFlashMode(String flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public Builder setMode(String mode) {
            return this;
        }

        public Builder setFps(float fps) {
            return this;
        }

        public CameraCapture build() {
            CameraCapture capture = new CameraCapture(detector, facing, flashMode, focusMode);
            synchronized (CameraCapture.class) {
                current = capture;
            }
            return capture;
        }
    }

    CameraCapture(CodeDetector detector, int facing, String flashMode, String focusMode) {
        this.detector = detector;
        this.facing = facing;
        this.flashMode = flashMode;
        this.focusMode = focusMode;
    }

    /** Shows the code to the last built camera that is not released; false when there is none. */
    public static boolean scan(String code) {
        CameraCapture capture;
        synchronized (CameraCapture.class) {
            capture = current;
        }
        if (capture == null) {
            return false;
        }
        capture.detector.detect(code);
        return true;
    }

    public void release() {
        synchronized (CameraCapture.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    public void setReadyListener(ReadyListener listener) {
        listener.onReady();
    }

    public int getFacing() {
        return facing;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    /** The focus modes this camera offers. */
    public ArrayList<String> getFocusModes() {
        return new ArrayList<>(Arrays.asList(Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_MACRO,
                Camera.Parameters.FOCUS_MODE_INFINITY, Camera.Parameters.FOCUS_MODE_FIXED));
    }
}

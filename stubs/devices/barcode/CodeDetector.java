// Stand-in for the camera-scanning SDK's barcode detector (barcode.CodeDetector, built by
// com.mellelor.pos.ActScandit). It reads no images: a code that the stand-in camera (capture.CameraCapture)
// is shown is handed to the detector's processor as a barcode.Selection.
package barcode;

import android.content.Context;

import vision.ProcessorGroup;

public class CodeDetector {
    private ProcessorGroup processor;

    public static class Builder {
        public Builder(Context context) {
        }

        public CodeDetector build() {
            return new CodeDetector();
        }
    }

    public void setProcessor(ProcessorGroup processor) {
        this.processor = processor;
    }

    /** The stand-in needs no downloaded detector parts, so it always works. */
    public boolean isOperational() {
        return true;
    }

    /** Called by the camera with a code it sees; the processor passes it to the app's trackers. */
    public void detect(String code) {
        ProcessorGroup current = processor;
        if (current != null) {
            current.receive(new Selection(code));
        }
    }
}

// Stand-in for the camera-scanning SDK's detected code (barcode.Selection, read by com.mellelor.pos.ActScandit
// through its value). The SDK (a Mobile-Vision-like API of Google Play services) is served by no registry
// reachable here.
package barcode;

public class Selection {
    public final String value;

    public Selection(String value) {
        this.value = value;
    }
}

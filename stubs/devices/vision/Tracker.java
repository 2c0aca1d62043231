// Stand-in for the camera-scanning SDK's tracker (a Mobile-Vision-like API of Google Play services, served by
// no registry reachable here): the app's trackers, made by its factory (com.mellelor.pos.camera.TrackerFactory
// through vision.ProcessorGroup.Factory), extend it to hear of each code the detector finds.
package vision;

import barcode.Selection;

public abstract class Tracker {
    /** A code seen for the first time. */
    public void onNewItem(int id, Selection item) {
    }

    /** A code seen again. */
    public void onUpdate(Selection item) {
    }
}

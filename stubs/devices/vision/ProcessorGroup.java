// Stand-in for the camera-scanning SDK's multi-item processor (vision.ProcessorGroup, built by
// com.mellelor.pos.ActScandit from the app's com.mellelor.pos.camera.TrackerFactory, which implements
// ProcessorGroup.Factory). The SDK (a Mobile-Vision-like API of Google Play services) is served by no registry
// reachable here. Each code the detector gives it gets a tracker from the factory: onNewItem the first time,
// onUpdate when the same code is seen again.
package vision;

import barcode.Selection;

import java.util.HashMap;
import java.util.Map;

public class ProcessorGroup {
    private final Factory factory;
    private final Map<String, Tracker> trackers = new HashMap<>();

    public interface Factory {
        Tracker create(Selection item);
    }

    public static class Builder {
        private final Factory factory;

        public Builder(Factory factory) {
            this.factory = factory;
        }

        public ProcessorGroup build() {
            return new ProcessorGroup(factory);
        }
    }

    ProcessorGroup(Factory factory) {
        this.factory = factory;
    }

    /** Called by the detector with a code it found. */
    public void receive(Selection item) {
        Tracker tracker;
        int id = 0;
        synchronized (trackers) {
            tracker = trackers.get(item.value);
            if (tracker == null) {
                tracker = factory.create(item);
                trackers.put(item.value, tracker);
                id = trackers.size();
            }
        }
        if (id == 0) {
            tracker.onUpdate(item);
        } else {
            tracker.onNewItem(id, item);
        }
    }
}

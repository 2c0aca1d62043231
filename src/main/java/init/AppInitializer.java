package init;

/**
 * Marks that the main screen's start-up (ActMain.onStart) has run for this process.
 */
public class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    private static android.graphics.Bitmap defaultImage;

    private boolean initialized;

    public static AppInitializer getInstance() {
        return instance;
    }

    public static void initialize() {
        instance.initialized = true;
    }

    /** The picture shown where an item has none of its own. */
    public static void setDefaultImage(android.graphics.Bitmap image) {
        defaultImage = image;
    }

    public boolean isInitialized() {
        return initialized;
    }
}

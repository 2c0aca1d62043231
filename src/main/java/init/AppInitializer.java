package init;

/**
 * Marks that the main screen's start-up (ActMain.onStart) has run for this process.
 */
public class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    private boolean initialized;

    public static AppInitializer getInstance() {
        return instance;
    }

    public static void initialize() {
        instance.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }
}

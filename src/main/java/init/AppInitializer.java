package init;

import android.graphics.Bitmap;

import app.clientdisplay.PresentationHandler;
import com.mellelor.pos.lib.LibApp;

/**
 * Marks that the main screen's start-up (ActMain.onStart) has run for this process.
 */
public class AppInitializer {
    private static final AppInitializer instance = new AppInitializer();

    private static Bitmap defaultImage;
    private static String shownName;
    private static String shownSum;

    private boolean initialized;

    public static AppInitializer getInstance() {
        return instance;
    }

    public static void initialize() {
        instance.initialized = true;
    }

    /** The image the customer display shows when it has no lines. */
    public static void setDefaultImage(Bitmap image) {
        defaultImage = image;
    }

    /** Brings the customer display, when one is showing, in line with the screen now shown. */
    public static void refresh() {
        if (LibApp.hasSecondScreen()) LibApp.getSecondScreen().updatePresentation(PresentationHandler.PresentationState.VisibilityState.INSTANCE);
    }

    /** Forgets the line the customer display showed last. */
    public static void clear() {
        shownName = null;
        shownSum = null;
    }

    /** The customer display, when one is switched on, shows the image (the cart is empty). */
    public static void showImage(Bitmap image) {
        setDefaultImage(image);
        if (LibApp.hasSecondScreen()) LibApp.getSecondScreen().updatePresentation(PresentationHandler.PresentationState.SplashState.INSTANCE);
    }

    /** The customer display, when one is switched on, shows the last line added: its name and sum. */
    public static void showItem(String name, String sum) {
        shownName = name;
        shownSum = sum;
        if (LibApp.getSecondScreen() != null) {
            refresh();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }
}

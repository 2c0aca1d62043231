package app.clientdisplay;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.model.DocumentItem;

import com.mellelor.pos.lib.LibApp;

/**
 * The customer display on the second screen, as the app drives it.
 */
public interface PresentationHandler {
    /** Gives the second screen the main screen's new configuration (its locale above all). */
    void applyConfiguration(Configuration configuration);

    /** Shows the customer display on the second screen, if there is one. */
    void showSecondDisplay(Context context);

    /** Shows the cart's lines, the splash, or follows the saved display mode. */
    void updatePresentation(PresentationState state);

    void dismiss();

    final class DefaultImpls {
        private DefaultImpls() {
        }

        /** The first display that can show a presentation; null when there is none. */
        public static Display getPresentationDisplay(PresentationHandler handler) {
            DisplayManager manager = (DisplayManager) LibApp.getContext().getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            return displays.length > 0 ? displays[0] : null;
        }
    }

    /** What the customer display is told to show. */
    abstract class PresentationState {
        private PresentationState() {
        }

        /** The cart's lines. */
        public static final class ProductsState extends PresentationState {
            private final Iterable<DocumentItem> products;

            public ProductsState(Iterable<DocumentItem> products) {
                this.products = products;
            }

            public Iterable<DocumentItem> getProducts() {
                return products;
            }
        }

        /** The splash picture (no sale in progress). */
        public static final class SplashState extends PresentationState {
            public static final SplashState INSTANCE = new SplashState();
        }

        /** The saved display mode changed: show or hide the display accordingly. */
        public static final class VisibilityState extends PresentationState {
            public static final VisibilityState INSTANCE = new VisibilityState();
        }
    }
}

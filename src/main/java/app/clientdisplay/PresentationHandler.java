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

    /** Shows the cart's items, the splash, or follows the saved visibility. */
    void updatePresentation(PresentationState presentationState);

    void dismiss();

    /** What the customer display is asked to show. */
    abstract class PresentationState {
        public static final class ProductsState extends PresentationState {
            private final Iterable<DocumentItem> products;

            public ProductsState(Iterable<DocumentItem> products) {
                this.products = products;
            }

            public Iterable<DocumentItem> getProducts() {
                return products;
            }
        }

        public static final class SplashState extends PresentationState {
        }

        public static final class VisibilityState extends PresentationState {
        }
    }

    final class DefaultImpls {
        private DefaultImpls() {
        }

        /** The first presentation display, or null when there is none. */
        public static Display getPresentationDisplay(PresentationHandler handler) {
            DisplayManager manager = (DisplayManager) LibApp.getContext().getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            return displays.length > 0 ? displays[0] : null;
        }
    }
}

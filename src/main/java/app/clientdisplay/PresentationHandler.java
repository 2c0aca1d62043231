package app.clientdisplay;

import android.content.res.Configuration;

/**
 * The customer display on the second screen, as the app drives it.
 */
public interface PresentationHandler {
    /** Gives the second screen the main screen's new configuration (its locale above all). */
    void applyConfiguration(Configuration configuration);
}

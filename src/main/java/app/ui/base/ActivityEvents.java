package app.ui.base;

import android.os.Bundle;

/**
 * What a screen hands back to its activity: a result of one of its parts, and a request to close.
 */
public interface ActivityEvents {

    /** A part of the screen reports: which part, which outcome, and its values. */
    void onFragmentResult(int id, int resultCode, Bundle args);

    /** The screen asks to be closed, as the back key would. */
    void onCloseRequested();
}

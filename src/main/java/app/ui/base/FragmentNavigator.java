package app.ui.base;

import android.os.Bundle;

/**
 * The host of the app's screen fragments: a fragment asks it to show another screen by id.
 * The host writes the id into args under arg_fragment_id.
 */
public interface FragmentNavigator {

    /** Shows the screen registered for id; args become its arguments (null is allowed). */
    void openFragment(int id, Bundle args);
}

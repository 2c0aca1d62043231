/*
 * Routes navigation and dialog requests from subclasses to the host activity. The activity
 * references are cached in onAttach and dropped in onDetach, and a fragment id is read in onCreate
 * from saved state or arguments.
 */
package app.ui.main;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import k0.Logger2;
import app.ui.base.DialogHandler;
import app.ui.base.FragmentNavigator;

/**
 * Base for fragments whose activity implements both FragmentNavigator and DialogHandler.
 * Attaching to any other activity throws ClassCastException.
 */
public class BaseFragment extends Fragment {

    /**
     * Stays zero until onCreate finds the arg_fragment_id key in saved state or arguments.
     */
    protected int fragmentId = 0;
    protected FragmentNavigator mFragmentChangeable;
    protected DialogHandler mDialogHandler;

    /**
     * Use this for opening next fragment
     */
    protected void navigate(int fragmentIdTo, Bundle args) {
        // Null before attach or after detach; the request is then only logged and dropped.
        if (mFragmentChangeable != null) {
            mFragmentChangeable.openFragment(fragmentIdTo, args);
        } else {
            Logger2.error("mFragmentChangeable == null");
        }
    }

    protected void showDialog(int dialogId, Bundle args) {
        if (mDialogHandler != null) {
            mDialogHandler.openDialog(dialogId, args);
        } else {
            Logger2.error("mDialogHandler == null");
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mFragmentChangeable = (FragmentNavigator) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " должен реализовывать интерфейс FragmentNavigator");
        }
        try {
            mDialogHandler = (DialogHandler) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " должен реализовывать интерфейс DialogHandler");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is used only if it holds the id key; otherwise arguments are read, so a
        // restored bundle without the key still gets the id from the newInstance arguments.
        if (savedInstanceState == null || !savedInstanceState.containsKey("arg_fragment_id")) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            fragmentId = savedInstanceState.getInt("arg_fragment_id", 0);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both references stops the detached activity from being held, and later calls
        // log an error instead of reaching it.
        mFragmentChangeable = null;
        mDialogHandler = null;
    }

}

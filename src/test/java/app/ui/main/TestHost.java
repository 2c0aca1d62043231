/*
 * Hosts screen fragments under test as their navigator and dialog handler. It records the id of
 * every fragment and dialog they ask to open, in call order, and ignores dialog results.
 */
package app.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.ui.base.DialogHandler;
import app.ui.base.FragmentNavigator;

/** A bare activity with the host interfaces the screen fragments attach to; it notes what they ask for. */
public class TestHost extends AppCompatActivity implements FragmentNavigator, DialogHandler {
    final List<Integer> fragmentsOpened = new ArrayList<>();
    final List<Integer> dialogsOpened = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The AppCompat theme is set before super.onCreate because AppCompatActivity refuses to
        // start with a theme that isn't an AppCompat one.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void openFragment(int id, Bundle args) {
        fragmentsOpened.add(id);
    }

    @Override
    public void openDialog(int dialogId, Bundle args) {
        dialogsOpened.add(dialogId);
    }

    @Override
    public void onDialogResult(int dialogId, int resultId, Bundle args) {
    }
}

package com.mellelor.pos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.model.DetailObject;
import app.ui.base.DialogHandler;
import app.ui.base.FragmentNavigator;
import app.ui.main.ClientDetailFragment;
import app.ui.main.ShiftDetailFragment2;

/**
 * Shows one object's details full screen, where the list has no side pane: "arg_object" is a
 * DetailObject, a shift (ShiftDetailFragment2) or a client (ClientDetailFragment), each given
 * its object as "arg_object".
 */
public class ActDetail extends AppCompatActivity implements FragmentNavigator, DialogHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager brings the fragment back by itself.
        if (savedInstanceState != null) return;
        DetailObject detail = (DetailObject) getIntent().getSerializableExtra("arg_object");
        Bundle args = new Bundle();
        args.putSerializable("arg_object", detail.getObject());
        Fragment fragment = detail.getType() == DetailObject.Type.SHIFT
                ? ShiftDetailFragment2.newInstance(args) : ClientDetailFragment.newInstance(args);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /** The detail screens open no other screen. */
    @Override
    public void openFragment(int id, Bundle args) {
    }

    /** The detail screens open no dialog. */
    @Override
    public void openDialog(int dialogId, Bundle args) {
    }

    @Override
    public void onDialogResult(int dialogId, int resultId, Bundle args) {
    }
}

package com.mellelor.pos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.base.DialogHandler;
import app.ui.base.FragmentNavigator;
import app.ui.main.ShiftDetailFragment;

/**
 * A product's card, opened from the sale screen's product list: "arg_object" is the Product,
 * shown by ShiftDetailFragment (the product card), whose close button finishes this activity.
 */
public class ActDialogProduct extends AppCompatActivity implements FragmentNavigator, DialogHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager brings the card back by itself.
        if (savedInstanceState != null) return;
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ShiftDetailFragment.newInstance(getIntent().getExtras())).commit();
    }

    /** The card opens no other screen. */
    @Override
    public void openFragment(int id, Bundle args) {
    }

    /** The card opens no dialog. */
    @Override
    public void openDialog(int dialogId, Bundle args) {
    }

    @Override
    public void onDialogResult(int dialogId, int resultId, Bundle args) {
    }
}

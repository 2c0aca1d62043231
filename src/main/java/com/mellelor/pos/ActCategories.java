/*
 * Lets the user choose which catalogue categories are shown, using a checkable list built in code.
 * onCreate turns the passed list into strings and checks every category that is not in
 * CacheManager's hidden set. Each tap reads the hidden set again, updates it for that one category
 * and saves it at once, so closing the screen needs no save step.
 */
package com.mellelor.pos;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.HashSet;

import app.resources.BaseDialogActivity;
import w0.CacheManager;

/**
 * The catalogue categories (the list comes in "arg_categories") with the shown ones checked. A tap
 * shows or hides a category at once (CacheManager's hidden categories) and the screen returns
 * RESULT_OK.
 */
public class ActCategories extends BaseDialogActivity {

    private ListView listView;
    private ArrayList<String> categories;

    private void onCategoryClick(int position) {
        // The set is read fresh on each tap so that changes saved by earlier taps are kept.
        HashSet<String> hidden = CacheManager.getHiddenCategories();
        // In CHOICE_MODE_MULTIPLE the ListView toggles the check before this listener runs, so a
        // checked row means the user has just made that category visible.
        if (listView.isItemChecked(position)) {
            hidden.remove(categories.get(position));
        } else {
            hidden.add(categories.get(position));
        }
        CacheManager.saveHiddenCategories(hidden);
        // RESULT_OK is set only after a tap; leaving without a tap keeps the default result.
        setResult(RESULT_OK);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categories = new ArrayList<>();
        ArrayList<Object> extra = (ArrayList<Object>) getIntent().getSerializableExtra("arg_categories");
        if (extra != null) {
            for (Object category : extra) {
                // String.valueOf converts each entry to text, and a null entry becomes "null".
                categories.add(String.valueOf(category));
            }
        }

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, categories));
        HashSet<String> hidden = CacheManager.getHiddenCategories();
        for (int i = 0; i < categories.size(); i++) {
            // Rows are matched to hidden categories by exact string equality.
            listView.setItemChecked(i, !hidden.contains(categories.get(i)));
        }
        listView.setOnItemClickListener((parent, view, position, id) -> onCategoryClick(position));
        setContentView(listView);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.catalog_categories);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

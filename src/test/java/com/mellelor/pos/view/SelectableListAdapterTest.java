package com.mellelor.pos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.util.Collections;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectableListAdapterTest {
    @Test
    public void rowTapTogglesSelectionAndUnavailableRowsAreDisabled() {
        Context context = RuntimeEnvironment.getApplication();
        SelectableListAdapter adapter = new SelectableListAdapter(context, new String[] {"Cash", "Card"});
        adapter.setAvailableItems(Collections.singleton("Cash"));
        FrameLayout parent = new FrameLayout(context);
        TextView cash = (TextView) adapter.getView(0, null, parent);
        cash.performClick();
        assertEquals(Set.of(0), adapter.getSelectedPositions());
        assertFalse(adapter.getView(1, null, parent).isEnabled());
        adapter.getView(0, null, parent).performClick();
        assertEquals(Set.of(), adapter.getSelectedPositions());
    }
}

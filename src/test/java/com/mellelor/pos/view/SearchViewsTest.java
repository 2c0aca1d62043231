/*
 * Checks two search widgets on their own under Robolectric. ExpandableSearchView must pass typed
 * text to its search listener, and AutoCompleteImageView must filter a client list and report the
 * picked client. Both tests drive the widgets through their inner text views and pump the main
 * looper themselves, because results arrive through it.
 */
package com.mellelor.pos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.model.Client;
import com.mellelor.pos.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedTextReachesTheSearchListenerOnceOnTheMainThreadAfterTheWait() throws Exception {
        // The type argument makes getSearchTextView return an EditText.
        ExpandableSearchView<EditText> view = new ExpandableSearchView<>(context);
        List<String> searched = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        view.setSearchTextListener(new ExpandableSearchView.SearchTextListener() {
            @Override public void onSearch(String text) { searched.add(text); threads.add(Thread.currentThread()); }
            @Override public void onClear() { }
            @Override public void onTextChanged(String text) { }
        });
        view.getSearchTextView().setText("mi");
        // Two quick changes stand in for typing; only the last text, "milk", may reach onSearch.
        view.getSearchTextView().setText("milk");
        // Polls for up to 300 rounds of a 10 ms sleep plus a looper idle, about 3 seconds. Real
        // time passes between idles so the view's wait can run out before the due work is run.
        for (int i = 0; i < 300 && searched.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("milk"), searched);
        // The thread recorded on the first call must be the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
    }

    @Test
    public void aClientPickedFromTheFilteredListFillsTheFieldAndReachesTheListener() {
        Client walkIn = new Client("client-1", "Walk-in customer");
        Client cafe = new Client("client-2", "Cafe Nur");
        cafe.setPhones(new ArrayList<>(Arrays.asList("+996700000010")));
        AutoCompleteImageView view = new AutoCompleteImageView(context);
        List<Object> selected = new ArrayList<>();
        view.setOnDropDownItemListener(new AutoCompleteImageView.OnDropDownItemListener() {
            @Override public void onSelect(Object item) { selected.add(item); }
            @Override public void onClear() { }
        });
        view.setItemsList(Arrays.asList(walkIn, cafe));
        // The adapter is reached through the inner AutoCompleteTextView. The cast expects
        // setItemsList to have given it a DropDownAdapter.
        DropDownAdapter adapter = (DropDownAdapter) ((AutoCompleteTextView) view.getSearchTextView()).getAdapter();

        // "0010" appears only in the second client's phone, so the match must come from phone
        // digits and not only from names. Filter results are published through the looper, hence
        // the idle before counting.
        adapter.getFilter().filter("0010");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        // With a null convertView, getView inflates a new row, whose two text views hold the
        // client's name and phone.
        android.view.View row = adapter.getView(0, null, new FrameLayout(context));
        assertEquals("Cafe Nur", ((TextView) row.findViewById(R.id.keypad_access_prompt)).getText().toString());
        assertEquals("+996700000010", ((TextView) row.findViewById(R.id.keypad_access_details)).getText().toString());

        // Clicking the row itself must both pass the client to onSelect and put its name into the
        // field.
        row.performClick();
        assertEquals(Arrays.asList((Object) cafe), selected);
        assertEquals("Cafe Nur", view.getSearchTextView().getText().toString());
    }
}

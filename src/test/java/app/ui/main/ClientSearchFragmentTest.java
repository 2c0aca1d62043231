/*
 * Each test starts a BackendStub server and points the app's login preferences and API host at it.
 * It then seeds a client who owes and one who owes nothing. ClientSearchFragment loads its list
 * off the main thread, so open and idle alternate looper idling with short sleeps until rows
 * appear. Search text narrows the list. A click starts ActDetail with the pick or, under the large
 * qualifier, fills the side pane in the same host. A third test starts ActDetail directly with a
 * shift wrapped in a DetailObject.
 */
package app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.DetailObject;
import app.model.Shift;

import com.mellelor.pos.ActDetail;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.backend.BackendStub;

/** Clients who owe, from the backend: search, pick, and the pick's detail (ActDetail, or the side pane on large screens). */
@RunWith(RobolectricTestRunner.class)
public class ClientSearchFragmentTest {

    /**
     * Started before and stopped after each test, so every test sees only the data seeded here.
     */
    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "owner@shop.test").putString("pref_pass", "owner-pass")
                .putString("pref_client", "company-1").putString("pref_role", "owner").commit();
        // The host is reloaded after api_server_setting is written, so requests go to this test's
        // server.
        LibApp.reloadApiHost();
        // Seeded: Cafe Nur owes 150; one more who owes and one who owes nothing.
        backend.collection("company-1", "clients")
                .put(new JSONObject().put("_id", "client-3").put("name", "Anna Lee").put("balance", 20))
                .put(new JSONObject().put("_id", "client-4").put("name", "Cafe Zero").put("balance", 0));
    }

    @After
    public void stopBackend() {
        // Stopping here frees the server before the next test starts its own.
        backend.stop();
    }

    @Test
    public void searchFindsAClientWhoOwesAndOpensItsDetail() throws Exception {
        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        RecyclerView list = open(host);
        // The walk-in customer and Cafe Zero owe nothing and are not listed.
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) host.findViewById(R.id.search_box)).setText("caf");
        // Idling after typing lets the filter run; "caf" keeps one row, because Cafe Zero owes
        // nothing.
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // On a default-size screen the click starts an activity instead of filling a pane.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ActDetail.class.getName(), started.getComponent().getClassName());
        // The captured intent is replayed into ActDetail to check that it carries the picked
        // client.
        ActDetail detail = Robolectric.buildActivity(ActDetail.class, started).setup().get();
        idle();
        assertEquals("Cafe Nur", ((TextView) detail.findViewById(R.id.client_detail_name)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenThePickIsShownBesideTheList() throws Exception {
        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        RecyclerView list = open(host);
        // Row 1 here is Anna Lee, whose name the side pane must show.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // No activity is started on a large screen; the detail appears in the host itself.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
        assertEquals("Anna Lee", ((TextView) host.findViewById(R.id.client_detail_name)).getText().toString());
    }

    /** ShiftFragment, the other caller, sends a shift the same way. */
    @Test
    public void detailScreenAlsoShowsAShift() throws Exception {
        Shift shift = Shift.fromJson(new JSONObject().put("_id", "shift-7").put("number", "7").put("opened_at", 1700000000000L)
                .put("money_start", 100).put("cash_balance", 100).put("total", 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActDetail.class)
                .putExtra("arg_object", new DetailObject(DetailObject.Type.SHIFT, shift));
        ActDetail detail = Robolectric.buildActivity(ActDetail.class, intent).setup().get();
        idle();
        // The format string and the view are addressed by raw resource ids; the expected text is
        // that string formatted with the shift number "7".
        assertEquals(detail.getString(2131951908, "7"), ((TextView) detail.findViewById(2131363521)).getText().toString());
    }

    /** Shows the screen and waits for the backend's answer to fill the list. */
    private static RecyclerView open(TestHost host) throws InterruptedException {
        ClientSearchFragment fragment = ClientSearchFragment.newInstance(null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        assertNotNull(list);
        // Polls up to 500 times, each with a 10 ms sleep, until the backend's answer fills the
        // list, then idles once more so the last posted updates land.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) idle();
        idle();
        return list;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives background threads time to post their results before the next idle.
        Thread.sleep(10);
    }
}

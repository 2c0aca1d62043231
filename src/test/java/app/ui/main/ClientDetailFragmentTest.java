/*
 * A single Robolectric test gives ClientDetailFragment one client in its arg_object bundle and
 * another through showClient after the view exists. Both must land in the same views. The checks
 * also cover phones joined with a comma and the balance shown with two decimals after the
 * localised label.
 */
package app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.model.Client;
import com.mellelor.pos.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientDetailFragmentTest {

    @Test
    public void clientGivenBeforeOrAfterTheViewIsShown() throws Exception {
        // Anna has two phones and a balance of 15; Boris has a zero balance and no phones or code.
        Client anna = Client.fromJson(new JSONObject("{\"_id\":\"c1\",\"name\":\"Anna\",\"code\":\"A-1\",\"phones\":[\"+100\",\"+200\"],\"balance\":15,\"discount\":5}"));
        Client boris = Client.fromJson(new JSONObject("{\"_id\":\"c2\",\"name\":\"Boris\",\"balance\":0}"));
        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable("arg_object", anna);
        ClientDetailFragment fragment = ClientDetailFragment.newInstance(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Idling runs the fragment's posted work, so its views are filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = fragment.getView();

        assertEquals("Anna", text(root, R.id.client_detail_name));
        assertEquals("+100, +200", text(root, R.id.client_detail_phone));
        assertEquals(host.getString(R.string.client_balance) + ": 15.00", text(root, R.id.client_detail_balance));

        // showClient on a fragment already on screen rewrites the same view tree.
        fragment.showClient(boris);
        assertEquals("Boris", text(root, R.id.client_detail_name));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

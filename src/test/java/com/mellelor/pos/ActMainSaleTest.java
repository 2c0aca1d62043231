package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.sberbank.SberAIDLService;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ui.main.MainFragment;
import stubs.backend.BackendStub;

/** A sale on the main screen as the login opens it: found by name, quantity raised in the cart, a customer picked, paid in cash. */
@RunWith(RobolectricTestRunner.class)
public class ActMainSaleTest {

    private BackendStub backend;

    @Before
    public void pointAtBackend() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putBoolean("show_confirm_image_client", false).commit();
        LibApp.reloadApiHost();
        MainScreenTests.bindAppServices();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void productFoundByNameTwiceForAPickedCustomerIsPosted() throws Exception {
        Intent next = MainScreenTests.signIn();
        // The catalogue and customers, as the sync service started after the login pulls them.
        ServiceController<ServiceSync> sync = Robolectric.buildService(ServiceSync.class, new Intent()).create();
        sync.startCommand(0, 1);
        MainScreenTests.await(() -> shadowOf(sync.get()).isStoppedBySelf());
        // The open shift's store, with the code a sale needs.
        LibApp.getPreferences().edit().putString("pref_store_id", "store-1")
                .putString("pref_store_json", "{\"_id\":\"store-1\",\"name\":\"Main store\",\"code\":\"S1\"}").commit();
        ActMain main = MainScreenTests.openMain(next);
        MainFragment sale = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Search by name, then the catalogue's first match.
        ((EditText) sale.requireView().findViewById(R.id.inputField)).setText("Brea");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        MainScreenTests.await(() -> catalogue.getAdapter().getCount() == 1);
        catalogue.performItemClick(catalogue, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The cart line's + button.
        RecyclerView cart = sale.requireView().findViewById(R.id.document_list);
        cart.measure(0, 0);
        cart.layout(0, 0, 1000, 2000);
        cart.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.product_increase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80.0, sale.getCurrentDocument().getTotal(), 0.001);

        // The customer picked from the customer field's list.
        AutoCompleteTextView customer = sale.requireView().findViewById(R.id.clientInput);
        customer.setText("Cafe");
        customer.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        int position = 0;
        while (!"client-2".equals(((app.model.Client) customer.getAdapter().getItem(position)).getId())) position++;
        customer.getOnItemClickListener().onItemClick(null, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();

        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.payment_panel_pay).performClick();

        JSONArray documents = backend.collection("company-1", "documents");
        MainScreenTests.await(() -> documents.length() > 0);
        JSONObject posted = documents.getJSONObject(0);
        assertEquals(2.0, posted.getJSONArray("items").getJSONObject(0).getDouble("quantity"), 0.001);
        assertEquals(80.0, posted.getDouble("total"), 0.001);
        assertEquals("client-2", posted.getJSONObject("to").getString("_id"));
    }
}

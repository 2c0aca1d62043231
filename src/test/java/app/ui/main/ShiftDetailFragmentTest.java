/*
 * A Robolectric test caches two stores, builds a product with a code, type 0, unit, price,
 * per-store stocks and one tax, and passes it as arg_object to ShiftDetailFragment. It then checks
 * the rendered fields. Most views are looked up by raw resource ids, and the stock section must
 * hold one row per cached store.
 */
package app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Product;
import app.model.Store;
import com.mellelor.pos.R;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import w0.CacheManager;

@RunWith(RobolectricTestRunner.class)
public class ShiftDetailFragmentTest {

    @Test
    public void productDetailShowsItsKindPriceTaxesAndStockPerStore() throws Exception {
        // The cache gets its own name and is filled before the fragment is created, so the stock
        // rows list exactly these two stores.
        CacheManager.init(RuntimeEnvironment.getApplication(), "frags-detail");
        CacheManager.saveStores(new ArrayList<>(Arrays.asList(new Store("st1", "Main store"), new Store("st2", "Kiosk"))));
        // The checks expect type 0 to show the product_kind_inventory string, the price 12.5 as
        // "12.50", and the tax by its code VAT12.
        Product product = Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"code\":\"T1\",\"type\":0,"
                + "\"unit\":\"pcs\",\"price\":12.5,\"stocks\":{\"st1\":4,\"st2\":0},\"taxes\":[{\"_id\":\"t1\",\"code\":\"VAT12\",\"rate\":12}]}"));

        TestHost host = Robolectric.buildActivity(TestHost.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable("arg_object", product);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ShiftDetailFragment.newInstance(args)).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        View root = host.findViewById(android.R.id.content);

        assertEquals("Tea", ((TextView) root.findViewById(2131363521)).getText().toString());
        assertEquals(host.getString(R.string.product_kind_inventory), ((TextView) root.findViewById(2131363470)).getText().toString());
        assertEquals("12.50", ((TextView) root.findViewById(2131363538)).getText().toString());
        assertEquals("VAT12", ((TextView) root.findViewById(2131363452)).getText().toString());
        LinearLayout stockRows = root.findViewById(2131362852);
        // Two rows, one per cached store; Kiosk is listed even with a stock of 0.
        assertEquals(2, stockRows.getChildCount());
        assertEquals("Main store", ((TextView) stockRows.getChildAt(0).findViewById(2131363509)).getText().toString());
        // A stock of 4 is shown with three decimals followed by the unit: "4.000 pcs".
        assertEquals("4.000 pcs", ((TextView) stockRows.getChildAt(0).findViewById(2131363584)).getText().toString());
    }
}

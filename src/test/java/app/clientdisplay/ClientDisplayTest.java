package app.clientdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import app.model.Product;
import app.model.Store;
import app.resources.BaseDialogActivity;
import app.resources.CartView;
import w0.CacheManager;
import w0.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class ClientDisplayTest {

    public static class Host extends BaseDialogActivity {
    }

    @After
    public void dropDisplay() {
        LibApp.setPresentationHandler(null);
        DeviceInfo.setActive(LibApp.getContext(), false);
    }

    @Test
    public void customerDisplayShowsTheCartsLinesOnTheSecondDisplay() throws Exception {
        Context context = LibApp.getContext();
        // A screen plugged in by cable: an external display, which can show presentations.
        int displayId = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        LibApp.getPreferences().edit().putString("pref_store_id", "s1")
                .putInt("pref_second_display_mode", 1).commit();
        DeviceInfo.setActive(context, true);

        // The first screen shown starts the display once it is switched on.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        assertTrue(LibApp.hasSecondScreen());

        CacheManager.init2(host, "display");
        ArrayList<Store> stores = new ArrayList<>();
        stores.add(Store.fromJson(new JSONObject("{\"_id\":\"s1\",\"name\":\"Main store\"}")));
        CacheManager.saveStores(stores);
        View root = LayoutInflater.from(host).inflate(R.layout.fragment_main, null);
        host.setContentView(root);
        CartView cart = new CartView(host, root);
        // As MainFragment joins them: every cart change goes to the customer display.
        cart.setChangeListener(items -> LibApp.getSecondScreen().updatePresentation(
                new PresentationHandler.PresentationState.ProductsState(items)));
        cart.addProduct(Product.fromJson(new JSONObject(
                "{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5,\"stocks\":{\"s1\":5}}")));
        cart.setQuantity("p1", 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof Presentation);
        assertEquals(displayId, ((Presentation) shown).getDisplay().getDisplayId());
        View content = shown.getWindow().getDecorView();
        content.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1600, 960);
        RecyclerView list = content.findViewById(R.id.client_display_list);
        assertNotNull(list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Tea", ((TextView) row.findViewById(R.id.client_display_product_name)).getText().toString());
        assertEquals("5.00", ((TextView) row.findViewById(R.id.client_display_product_total)).getText().toString());
        assertEquals("5.00", ((TextView) content.findViewById(R.id.client_display_total)).getText().toString());

        // "Disabled" picked among the display modes: the display goes away.
        LibApp.getPreferences().edit().putInt("pref_second_display_mode", 4).commit();
        LibApp.getSecondScreen().updatePresentation(PresentationHandler.PresentationState.VisibilityState.INSTANCE);
        assertFalse(shown.isShowing());
    }
}

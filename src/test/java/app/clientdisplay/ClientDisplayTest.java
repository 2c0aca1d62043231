/*
 * Checks that a product added on the sale screen shows up in a presentation on an external
 * display, and that the presentation closes when the display mode preference changes to 4. Before
 * each test the app is pointed at a fresh BackendStub and its services are bound. After each test
 * the backend is stopped, the presentation handler is cleared and the device flag is reset, so
 * later tests start without a second screen.
 */
package app.clientdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.MainScreenTests;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import app.model.DocumentItem;
import app.ui.main.MainFragment;
import stubs.backend.BackendStub;
import w0.DeviceInfo;
import w0.NumberUtils;

@RunWith(RobolectricTestRunner.class)
public class ClientDisplayTest {

    private BackendStub backend;

    @Before
    public void pointAtBackend() throws Exception {
        backend = MainScreenTests.pointAt(BackendStub.start());
        MainScreenTests.bindAppServices();
    }

    @After
    public void dropDisplay() {
        backend.stop();
        LibApp.setPresentationHandler(null);
        DeviceInfo.setActive(LibApp.getContext(), false);
    }

    @Test
    public void theSaleScreensCartIsShownOnTheSecondDisplay() throws Exception {
        // A screen plugged in by cable: an external display, which can show presentations; the display switched on.
        int displayId = ShadowDisplayManager.addDisplay("w800dp-h480dp", Display.TYPE_EXTERNAL);
        // The mode and the active flag are both set before the sale screen opens, and the
        // assertion after opening checks that the app sees a second screen by then.
        LibApp.getPreferences().edit().putInt("pref_second_display_mode", 1).commit();
        DeviceInfo.setActive(LibApp.getContext(), true);
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        assertTrue(LibApp.hasSecondScreen());

        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        // Idling the main looper lets the click's update reach the presentation before the dialogs
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();

        Presentation shown = null;
        // Of the dialogs shown, the last Presentation that is still showing is kept; if there is
        // none, shown stays null and the next line fails with a NullPointerException.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof Presentation && dialog.isShowing()) shown = (Presentation) dialog;
        }
        assertEquals(displayId, shown.getDisplay().getDisplayId());
        View content = shown.getWindow().getDecorView();
        // The decor view is measured and laid out at 1600 by 960 pixels so the RecyclerView
        // creates its row views; without a layout pass getChildAt(0) would return null.
        content.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1600, 960);
        RecyclerView list = content.findViewById(R.id.client_display_list);
        // One tap adds one line, so the cart has one row, and that row's total equals the document
        // total, both formatted with formatPrice.
        assertEquals(1, list.getAdapter().getItemCount());
        DocumentItem line = sale.getCurrentDocument().getItems().get(0);
        String total = NumberUtils.formatPrice(sale.getCurrentDocument().getTotal());
        assertEquals(line.getProduct().getName(), ((TextView) list.getChildAt(0).findViewById(R.id.client_display_product_name)).getText().toString());
        assertEquals(total, ((TextView) list.getChildAt(0).findViewById(R.id.client_display_product_total)).getText().toString());
        assertEquals(total, ((TextView) content.findViewById(R.id.client_display_total)).getText().toString());

        // "Disabled" picked among the display modes: the display goes away.
        LibApp.getPreferences().edit().putInt("pref_second_display_mode", 4).commit();
        // After the preference changes, updatePresentation is called with the visibility state,
        // and only then is the presentation checked to be closed.
        LibApp.getSecondScreen().updatePresentation(PresentationHandler.PresentationState.VisibilityState.INSTANCE);
        assertFalse(shown.isShowing());
    }
}

/*
 * Robolectric tests drive CartView over the inflated main layout and check its totals, footer
 * fields, stock limit, discount spreading and tax modes. setUp writes the store id and tax mode to
 * preferences and caches one store through CacheManager. It then inflates the layout into an
 * activity and builds the CartView on it, keeping the last list its change listener reports in
 * shown. Each test calls addProduct, setQuantity or a discount method, then updateTotals before
 * reading text. The text helper idles the main looper first, so view updates that CartView posted
 * are in place before the read.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.DocumentItem;
import app.model.Product;
import app.model.Store;
import w0.CacheManager;

@RunWith(RobolectricTestRunner.class)
public class CartViewTest {

    /**
     * The inflated main layout; the total, footer and content views are looked up in it.
     */
    private View root;
    private CartView cart;
    /**
     * Last item list handed to the change listener; it stays null until CartView reports a change.
     */
    private List<DocumentItem> shown;

    /**
     * The preferences and the cached store are written before the CartView is constructed, so the
     * cart starts on store s1 in exclude mode.
     */
    @Before
    public void setUp() throws Exception {
        // Prices without tax (EXCLUDE): 12% VAT comes on top of the lines.
        LibApp.getPreferences().edit().putString("pref_store_id", "s1")
                .putString("pref_taxes_type", "exclude").commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // CacheManager is initialised with this activity before saveStores writes to it.
        CacheManager.init(activity, "cart");
        ArrayList<Store> stores = new ArrayList<>();
        // The id s1 matches pref_store_id and the stocks key of the test products, which is why
        // the stock lookup in the quantity test finds 5.
        stores.add(Store.fromJson(new JSONObject("{\"_id\":\"s1\",\"name\":\"Main store\"}")));
        CacheManager.saveStores(stores);
        root = LayoutInflater.from(activity).inflate(R.layout.fragment_main, null);
        activity.setContentView(root);
        cart = new CartView(activity, root);
        // The lambda keeps only the most recent list, so shown always reflects the latest change.
        cart.setChangeListener(items -> shown = items);
    }

    /**
     * Price 100, stock 5 in s1 and one 12% tax; in exclude mode one unit totals 100 + 12 = 112.00.
     */
    private static Product tea() throws Exception {
        return Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":100,"
                + "\"stocks\":{\"s1\":5},\"taxes\":[{\"_id\":\"t1\",\"name\":\"VAT\",\"rate\":12}]}"));
    }

    private String text(View parent, int id) {
        // Idling the main looper lets any update CartView posted reach the view before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void productAddedToTheCartChangesTheTotal() throws Exception {
        // An empty cart still renders a formatted 0.00 total.
        cart.updateTotals();
        assertEquals("0.00", text(root, R.id.document_total));

        cart.addProduct(tea());
        cart.updateTotals();

        // One tea gives 100 + 12% = 112.00, the listener has reported one line, and content_layout
        // is visible once the cart holds a line.
        assertEquals("112.00", text(root, R.id.document_total));
        assertEquals(1, shown.size());
        assertEquals(View.VISIBLE, root.findViewById(R.id.content_layout).getVisibility());
    }

    @Test
    public void quantityAndDiscountChangeTheTotalAndTheFooterShowsEachInItsPlace() throws Exception {
        cart.addProduct(tea());
        // Two units: 2 × 100 = 200, plus 12% VAT of 24, gives 224.00.
        cart.setQuantity("p1", 0, 2);
        cart.updateTotals();
        assertEquals("224.00", text(root, R.id.document_total));

        // 10% off the line: 180.00 and 12% VAT on it.
        cart.applyDiscount("p1", 0, 10, "user");
        cart.updateTotals();
        assertEquals("201.60", text(root, R.id.document_total));

        // The whole tree is measured and laid out at a fixed 1080 by 1920 before the footer values
        // are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // The footer is the parent of view_subtotal, so all four values are read from that one
        // container and each must be in its own field.
        View footer = (View) root.findViewById(R.id.view_subtotal).getParent();
        // The subtotal is before the discount (2 × 100); the discount is 10% of 200 = 20.00; the
        // tax is 12% of 180 = 21.60; the total is 180 + 21.60 = 201.60.
        assertEquals("200.00", text(footer, R.id.view_subtotal));
        assertEquals("20.00", text(footer, R.id.product_discount));
        assertEquals("21.60", text(footer, R.id.view_tax));
        assertEquals("201.60", text(footer, R.id.view_total));
    }

    @Test
    public void quantityAboveTheStockStopsAtTheStockAndZeroRemovesTheLine() throws Exception {
        cart.addProduct(tea());
        cart.setQuantity("p1", 0, 9);
        // Asking for 9 units when s1 holds 5 leaves the line at exactly 5.0.
        assertEquals(5.0, cart.getItems().get(0).getQuantity(), 0.0);

        cart.setQuantity("p1", 0, 0);
        // Quantity 0 removes the line from getItems instead of keeping a zero line.
        assertEquals(0, cart.getItems().size());
    }

    @Test
    public void moneyDiscountOnTheDocumentIsSpreadToTheCent() throws Exception {
        // 10.00 off three lines of 10.00 is 33.33% each, 9.99 in all: the missing cent goes on a line.
        for (String id : new String[]{"p1", "p2", "p3"}) {
            // Three products priced 10 with no taxes, each with stock 5 in s1.
            cart.addProduct(Product.fromJson(new JSONObject("{\"_id\":\"" + id + "\",\"price\":10,"
                    + "\"stocks\":{\"s1\":5}}")));
        }
        // With an empty id and index -1 the call acts on the whole document: 10 of a 30 total is
        // reported by getDiscount as 33.33, and the line amounts must still add up to 10.00.
        cart.applyDiscountPercent("", -1, 10, "document");

        double discount = 0;
        for (DocumentItem item : cart.getItems()) {
            discount += item.getDiscountAmount();
        }
        // The sum is rounded to cents, so a spread that loses a cent (3 × 3.33 = 9.99) fails here.
        assertEquals(10.0, Math.round(discount * 100) / 100.0, 0.0);
        assertEquals(33.33, cart.getDiscount(), 0.0);
    }

    @Test
    public void anIncludedTaxIsTakenOutOfTheLineOnce() throws Exception {
        // Prices with tax (INCLUDE): 112.00 holds 12% VAT of 12.00.
        LibApp.getPreferences().edit().putString("pref_taxes_type", "include").commit();
        // The mode is switched after the CartView was built, so these assertions hold only if
        // include mode is read when the product is added or the totals are updated.
        cart.addProduct(Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"price\":112,\"stocks\":{\"s1\":5},"
                + "\"taxes\":[{\"_id\":\"t1\",\"name\":\"VAT\",\"rate\":12}]}")));
        cart.updateTotals();

        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View footer = (View) root.findViewById(R.id.view_subtotal).getParent();
        // 112 with 12% included is 100 net, so the tax is 112 − 100 = 12.00. The total stays
        // 112.00, and the line's single tax amount is 12.0, not added on top.
        assertEquals("12.00", text(footer, R.id.view_tax));
        assertEquals("112.00", text(footer, R.id.view_total));
        assertEquals(12.0, cart.getItems().get(0).getTaxes().get(0).getAmount(), 0.001);
    }
}

/*
 * Robolectric tests of PaymentPanel and ListPanel on the main layout, inflated into a minimal
 * BaseDialogActivity subclass. PaymentPanel listeners are built with java.lang.reflect.Proxy, so
 * each test records just one callback and every other call returns null. Payment tests start with
 * startPayment(100), then drive cash entry, split mode, terminal results and returns. They check
 * the submitted amount at argument index 0 and the payment list at index 2. The last test gives
 * ListPanel three products and checks name filtering, hiding of products without stock, and
 * barcode matching.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellelor.pos.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.DocumentPayment;
import app.model.Product;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    /**
     * Empty subclass, so the panels run inside a real BaseDialogActivity built by Robolectric.
     */
    public static class Host extends BaseDialogActivity {
    }

    private View root;
    private Host host;
    /**
     * Arguments of the last onSubmitPayment call; null means nothing has been submitted yet.
     */
    private Object[] submitted;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        root = LayoutInflater.from(host).inflate(R.layout.fragment_main, null);
        host.setContentView(root);
    }

    /**
     * The listener proxy copies the onSubmitPayment arguments into submitted, so the tests can
     * read the amount and the payment list after a click or a terminal result.
     */
    private PaymentPanel paymentPanel() {
        PaymentPanel panel = new PaymentPanel(host, root);
        panel.setListener((PaymentPanel.PaymentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PaymentPanel.PaymentListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSubmitPayment")) {
                        submitted = args;
                    }
                    // Every other callback is answered with null, which Proxy accepts for void and
                    // object return types.
                    return null;
                }));
        return panel;
    }

    @Test
    public void cashReceivedAboveTheTotalShowsTheChangeAndPaysTheTotal() {
        PaymentPanel panel = paymentPanel();
        // Every payment test starts from a total of 100.
        panel.startPayment(100);
        ((EditText) root.findViewById(R.id.payment_panel_amount)).setText("150");

        // Typing 150 updates the change label straight away: 150 − 100 = 50.00.
        assertEquals("Change: 50.00", ((TextView) root.findViewById(R.id.payment_panel_change)).getText().toString());
        root.findViewById(R.id.payment_panel_pay).performClick();
        // The submitted amount is the total of 100, not the 150 typed.
        assertEquals(100.0, (double) submitted[0], 0.0);
        // The cash goes with the payments as a cash line (type 1), as the sale screen reads them.
        assertEquals(1, ((List) submitted[2]).size());
        assertEquals(1, ((DocumentPayment) ((List) submitted[2]).get(0)).getType());
        assertEquals(100.0, ((DocumentPayment) ((List) submitted[2]).get(0)).getAmount(), 0.0);
    }

    @Test
    public void splitPaymentIsSubmittedOnlyOnceItsPaymentsCoverTheTotal() throws Exception {
        PaymentPanel panel = paymentPanel();
        panel.startPayment(100);
        // A terminal payment of 40 toward 100 is counted but not yet submitted.
        panel.addSplitPayment(new JSONObject("{\"amount\":40,\"rrn\":\"r1\"}"));
        assertNull(submitted);
        assertEquals(1, panel.getPaymentsCount());

        panel.addSplitPayment(new JSONObject("{\"amount\":60,\"rrn\":\"r2\"}"));
        // 40 + 60 covers the 100, so submit fires, with 0.0 at index 0 because no cash part was
        // taken. The second payment keeps its rrn and has type 2, not the cash type 1.
        assertEquals(0.0, (double) submitted[0], 0.0);
        ArrayList<DocumentPayment> payments = (ArrayList<DocumentPayment>) submitted[2];
        assertEquals(2, payments.size());
        assertEquals("r2", payments.get(1).getRrn());
        assertEquals(2, payments.get(1).getType());
    }

    @Test
    public void aCashPartTakenBeforeTheTerminalPaysTheRestIsTheCashSubmitted() throws Exception {
        PaymentPanel panel = paymentPanel();
        panel.startPayment(100);
        // Split mode is turned on before the cash is entered, so Pay for 40 of 100 only records
        // the cash part and submits nothing.
        root.findViewById(R.id.payment_panel_split).performClick();
        ((EditText) root.findViewById(R.id.payment_panel_amount)).setText("40");
        root.findViewById(R.id.payment_panel_pay).performClick();
        assertNull(submitted);

        // The terminal result covers the remaining 60, and submission then carries the 40 in cash
        // and two payment lines.
        panel.completePayment("yandex-pay", new JSONObject("{\"rrn\":\"r1\"}"));
        assertEquals(40.0, (double) submitted[0], 0.0);
        assertEquals(2, ((List) submitted[2]).size());
    }

    @Test
    public void returningThePaymentRefundsTheTerminalsPartNotTheCashTakenAfterIt() throws Exception {
        PaymentPanel panel = paymentPanel();
        // Collects the arguments of each refund callback. This setListener replaces the proxy from
        // paymentPanel, so submitted is not filled in this test.
        List<Object[]> refunds = new ArrayList<>();
        panel.setListener((PaymentPanel.PaymentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PaymentPanel.PaymentListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSberRefund")) {
                        refunds.add(args);
                    }
                    return null;
                }));
        panel.startPayment(100);
        root.findViewById(R.id.payment_panel_split).performClick();
        // 40 from the terminal with rrn r1, then 30 in cash, gives two payments.
        panel.addSplitPayment(new JSONObject("{\"amount\":40,\"rrn\":\"r1\"}"));
        ((EditText) root.findViewById(R.id.payment_panel_amount)).setText("30");
        root.findViewById(R.id.payment_panel_pay).performClick();
        assertEquals(2, panel.getPaymentsCount());

        // returnPayment sends one refund of 40 with r1 for the terminal line and leaves one
        // payment in the panel.
        panel.returnPayment();
        assertEquals(1, refunds.size());
        assertEquals(40.0, (double) refunds.get(0)[0], 0.0);
        assertEquals("r1", refunds.get(0)[1]);
        assertEquals(1, panel.getPaymentsCount());
    }

    @Test
    public void listFiltersByNameHidesProductsWithoutStockAndPicksByBarcode() throws Exception {
        ListPanel panel = new ListPanel(host, root);
        List<Product> picked = new ArrayList<>();
        // Only onPaymentCancelled records anything; a barcode pick through applyCode arrives
        // there.
        panel.setListener(new ListPanel.Listener() {
            @Override
            public void onPaymentSuccess(Product product, int status, double qty) {
            }

            @Override
            public void onPaymentError(Product product, int status, String msg) {
            }

            @Override
            public void onPaymentCancelled(Product product, int status) {
                picked.add(product);
            }

            @Override
            public void openProductDialog(Product product) {
            }
        });
        // Black tea has no stocks entry at all; Coffee is not a tea.
        panel.setItems(Arrays.asList(
                Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Green tea\",\"barcode\":\"4600001\",\"stocks\":{\"s1\":3}}")),
                Product.fromJson(new JSONObject("{\"_id\":\"p2\",\"name\":\"Black tea\",\"barcode\":\"4600002\"}")),
                Product.fromJson(new JSONObject("{\"_id\":\"p3\",\"name\":\"Coffee\",\"barcode\":\"4600003\",\"stocks\":{\"s1\":1}}"))));
        // s1 is the key the products' stocks use.
        panel.setDocumentId("s1");
        android.widget.ListView list = root.findViewById(R.id.list_panel_list);

        // "tea" matches Green tea and Black tea, giving two rows.
        panel.filter("tea");
        assertEquals(2, list.getAdapter().getCount());
        panel.setShowEmptyQty(false);
        // Hiding empty quantities drops Black tea. The remaining row's item is the product name
        // string.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Green tea", list.getAdapter().getItem(0));

        // Coffee was filtered out by name, yet its barcode still matches, so isMatching is not
        // limited to the visible rows.
        assertTrue(panel.isMatching("4600003"));
        assertFalse(panel.isMatching("999"));
        panel.applyCode("4600003");
        // applyCode with Coffee's barcode passes that product to the listener.
        assertEquals("p3", picked.get(0).getId());
    }
}

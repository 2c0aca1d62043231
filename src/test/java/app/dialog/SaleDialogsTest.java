/*
 * Exercises the sale screen's dialogs from end to end. Each test signs in against a fresh
 * BackendStub, opens the sale screen, taps through the dialogs the screen shows, and then checks
 * the current document or what the backend received. Dialogs are found as fragments tagged with
 * their id after the main looper is idled, and cart rows are found by laying out the RecyclerView
 * at phone size. Tests that need other data stop the backend from setup and start a seeded one in
 * the same field, so the @After hook stops whichever one is current. The loyalty and bonus tests
 * go through checkout, a points dialog and Pay, then poll the backend's documents collection until
 * one document has been posted.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mellelor.pos.ActMain;
import com.mellelor.pos.ActStart;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibScaleUsbService;
import com.mellelor.pos.settings.ActSettings;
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
import org.robolectric.shadows.ShadowDialog;

import app.marking.SerialScannerTest;
import app.ui.main.MainFragment;
import w0.NumberUtils;
import com.mellelor.pos.MainScreenTests;
import stubs.backend.BackendStub;

/**
 * The sale screen's dialogs as ActMain opens them, against the backend stand-in: the customer form
 * (behind the plan's client limit), the discount keypad and the weight keypad with a CAS scale.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleDialogsTest {

    private BackendStub backend;

    @Before
    public void pointAtBackend() throws Exception {
        // Each test gets its own backend, and the app points at it before any screen starts.
        backend = MainScreenTests.pointAt(BackendStub.start());
        MainScreenTests.bindAppServices();
    }

    @After
    public void stopBackend() {
        // Stops whichever backend the field holds, including one a test started in place of the
        // first.
        backend.stop();
    }

    /** Signs in on ActStart and returns the sale screen of the main screen it opens. */
    private static MainFragment signInToTheSaleScreen() throws InterruptedException {
        // openMain takes the sign-in intent through to ActMain; the sale screen is the fragment in
        // fragment_container.
        ActMain main = MainScreenTests.openMain(MainScreenTests.signIn());
        return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View dialogView(MainFragment sale, int id) {
        // Idling first lets the click that opened the dialog commit its fragment transaction
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) sale.requireActivity().getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(id));
        assertNotNull("dialog " + id + " not shown", dialog);
        // Returns the content view of the dialog's window, so dialogs built from a layout and
        // AlertDialogs are searched the same way.
        return dialog.getDialog().findViewById(android.R.id.content);
    }

    /** The cart list laid out at a phone's size, so its row (a line, or the footer after the lines) is there to tap. */
    private static View cartRow(MainFragment sale, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView lines = sale.requireView().findViewById(R.id.document_list);
        // Without measuring and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null, leaving nothing to tap.
        lines.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lines.layout(0, 0, 480, 800);
        return lines.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void type(View keypad, int... keys) {
        // Clicks each key id in the order given, the way a user taps the keypad.
        for (int key : keys) keypad.findViewById(key).performClick();
    }

    @Test
    public void customerFormRefusesAnEmptyNameAndAFilledOneCreatesTheClient() throws Exception {
        MainFragment sale = signInToTheSaleScreen();
        // The plan allows 10 clients and the stand-in holds 2, so the limit lets the owner through.
        sale.requireView().findViewById(R.id.limitButton).performClick();
        // The limit button asks for confirmation first, and its positive button leads on to the
        // customer form.
        dialogView(sale, R.id.dlg_confirm_add_client).findViewById(R.id.btnPositive).performClick();

        View form = dialogView(sale, R.id.dlg_customer_form);
        // OK with an empty name shows the name-required error and keeps the form open, which the
        // next assertion checks.
        form.findViewById(R.id.ok).performClick();
        assertEquals(sale.getString(R.string.err_name_required),
                String.valueOf(((TextInputLayout) form.findViewById(R.id.nameLayout)).getError()));
        assertNotNull(dialogView(sale, R.id.dlg_customer_form));

        ((EditText) form.findViewById(R.id.et_fio)).setText("Dana Client");
        ((EditText) form.findViewById(R.id.et_phone)).setText("+996700000030");
        form.findViewById(R.id.ok).performClick();
        // The backend starts with two clients, so the new one is the third, at index 2; the wait
        // covers the asynchronous request that creates it.
        JSONArray clients = backend.collection("company-1", "clients");
        MainScreenTests.await(() -> clients.length() == 3);
        assertEquals("Dana Client", clients.getJSONObject(2).getString("name"));
        // ActMain's answer (2131362257) puts the new client on the sale.
        MainScreenTests.await(() -> "Dana Client".equals(((EditText) sale.requireView().findViewById(R.id.clientInput)).getText().toString()));
    }

    @Test
    public void aLineDiscountInPercentLowersTheCartTotal() throws Exception {
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        // Tapping row 0 of the catalogue adds that product as the first cart line.
        catalogue.performItemClick(catalogue, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        double before = sale.getCurrentDocument().getTotal();

        cartRow(sale, 0).findViewById(R.id.product_discount).performClick();
        View keypad = dialogView(sale, R.id.dlg_set_discount);
        // The keys 2 then 5 enter 25, which is applied as a percent, so the total drops to 75
        // percent of what it was; a 120.00 cart, for example, would become 90.00.
        keypad.findViewById(R.id.dlg_discount_node_2).performClick();
        keypad.findViewById(R.id.dlg_discount_node_5).performClick();
        keypad.findViewById(R.id.button_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before * 0.75, sale.getCurrentDocument().getTotal(), 0.001);
    }

    /** Settings > Scales > CAS > the USB device; a weighed product scanned on the sale screen takes the scale's reply as its weight. */
    @Test
    public void aCasScalesWeightIsTheWeighedProductsQuantity() throws Exception {
        // A weighed product with this barcode is added to the backend before sign-in, so the
        // barcode search below finds it.
        backend.collection("company-1", "products").put(new JSONObject().put("_id", "product-8").put("name", "Apples")
                .put("price", 150).put("barcode", "4600000000080").put("unit", "kg").put("weight", true)
                .put("stocks", new JSONObject().put("store-1", 10)));
        Intent next = MainScreenTests.signIn();
        // The serial adapter is plugged in before settings opens, so the USB device list has an
        // entry to pick.
        SerialScannerTest.plugSerialAdapter();
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        // The weight-scales row opens the scale-type dialog; picking the type leads to the USB
        // device dialog, where the first listed device is chosen.
        MainScreenTests.tapRow(settings, R.string.weight_scales);
        ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dialog_scale_device)))
                .getDialog().findViewById(R.id.scale_type_cas).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.dialog_usb_device)))
                .getDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The scale answers the read command; the user allows the device.
        T0.j_2.answer("ST,GS,   1.250kg\r\n".getBytes());
        // The scale service is created by hand and its binder is registered, so the app can bind
        // to it during this test.
        ServiceController<LibScaleUsbService> scale = Robolectric.buildService(LibScaleUsbService.class).create();
        try {
            MainScreenTests.bindable(LibScaleUsbService.class, scale.get().onBind(null));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION"));
            MainFragment sale = MainScreenTests.openSaleScreen(next);
            EditText search = sale.requireView().findViewById(R.id.inputField);
            search.setText("4600000000080");
            // The search action on the barcode adds the weighed product and opens the quantity
            // keypad for its line.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            View keypad = dialogView(sale, R.id.dlg_set_quantity);
            TextView weight = keypad.findViewById(R.id.weightValue);

            // Read scale clears the weight and shows the scale's reply to it once that has come,
            // not the line held before; it is pressed again while nothing has come.
            keypad.findViewById(R.id.action_read_weight_on_scale1).performClick();
            // Each poll presses the read button again while the weight still shows 0, and the wait
            // ends once any other value appears.
            MainScreenTests.await(() -> {
                if ("0".equals(weight.getText().toString())) {
                    keypad.findViewById(R.id.action_read_weight_on_scale1).performClick();
                }
                return !"0".equals(weight.getText().toString());
            });
            // The reply's weight of 1.250 is shown as "1.250" and, once confirmed, becomes the
            // line's quantity, 1.25.
            assertEquals("1.250", weight.getText().toString());
            keypad.findViewById(R.id.action_confirm).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1.25, sale.getCurrentDocument().getItems().get(0).getQuantity(), 0.0001);
        } finally {
            T0.j_2.answer(null);
            // The service is destroyed in finally, so it does not outlive a failed assertion.
            scale.destroy();
        }
    }

    @Test
    public void aPriceAndAQuantityTypedOnTheKeypadReachTheLine() throws Exception {
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);

        cartRow(sale, 0).findViewById(R.id.product_price).performClick();
        // clear_all empties the prefilled price, then 1, 2 and 5 enter 125.
        type(dialogView(sale, R.id.dlg_set_price), R.id.action_clear_all, R.id.action_1, R.id.action_2, R.id.action_5, R.id.action_confirm);
        cartRow(sale, 0).findViewById(R.id.product_quantity).performClick();
        // clear, then 1, dot, 2 and 5 enter 1.25 as the quantity.
        type(dialogView(sale, R.id.dlg_set_quantity), R.id.action_clear_all, R.id.action_1, R.id.action_dot, R.id.action_2,
                R.id.action_5, R.id.action_confirm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(125.0, sale.getCurrentDocument().getItems().get(0).getPrice(), 0.001);
        assertEquals(1.25, sale.getCurrentDocument().getItems().get(0).getQuantity(), 0.001);
    }

    @Test
    public void documentOptionsCancelClearsTheCartAndItsFooter() throws Exception {
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        // Position 1 is the footer after the single line, and it shows the cart total of 120.00.
        assertEquals("120.00", ((TextView) cartRow(sale, 1).findViewById(R.id.view_total)).getText().toString());

        sale.requireView().findViewById(R.id.action_document_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options, 2, 2); // Cancel
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, sale.getCurrentDocument().getItems().size());
        // With no lines the footer moves to position 0; it is hidden and its total reads 0.00.
        View footer = cartRow(sale, 0);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("0.00", ((TextView) footer.findViewById(R.id.view_total)).getText().toString());
    }

    @Test
    public void bonusPointsRedeemedAtCheckoutAreTakenOffWhatIsPaid() throws Exception {
        // The default backend is stopped so a seeded one can take its place in the same field.
        backend.stop();
        // The shop runs a bonus program (up to half a sale paid with points, a point for a coin); its default
        // client is in it with 20 points.
        backend = MainScreenTests.startBackend(seed -> {
            JSONObject company = seed.getJSONObject("companies").getJSONObject("company-1");
            company.getJSONObject("settings").put("bonus_program",
                    new JSONObject().put("enabled", true).put("payment_max_rate", 50).put("redemption_rate", 100));
            JSONArray clients = company.getJSONObject("data").getJSONArray("clients");
            clients.getJSONObject(0).put("default", false);
            // The first client loses its default flag, so the second one, which is in the bonus
            // program and holds 20 points, is the one placed on the sale.
            clients.getJSONObject(1).put("default", true).put("loyalty_program", "bonus").put("bonus_balance", 20);
        });
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        catalogue.performItemClick(catalogue, 1, 1);
        double total = sale.getCurrentDocument().getTotal();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();

        // The points offered are the client's 20, not the credit limit.
        View bonus = dialogView(sale, R.id.dlg_bonus);
        assertEquals("20.00", ((EditText) bonus.findViewById(R.id.discount_input)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sale.requireView().findViewById(R.id.payment_panel_pay).performClick();

        JSONArray documents = backend.collection("company-1", "documents");
        MainScreenTests.await(() -> documents.length() == 1);
        // Taking the 20 points off gives the same figure for the total and the received amount,
        // with 20 recorded as the loyalty discount; a 240 sale, for example, would be posted as
        // 220.
        assertEquals(total - 20, documents.getJSONObject(0).getDouble("total"), 0.001);
        assertEquals(20, documents.getJSONObject(0).getDouble("loyalty_discount"), 0.001);
        assertEquals(total - 20, documents.getJSONObject(0).getDouble("received_amount"), 0.001);
    }

    @Test
    public void aLoyaltyCodeAskedAtCheckoutIsLookedUpAndItsPointsAreTakenOffWhatIsPaid() throws Exception {
        backend.stop();
        // The owner has joined a loyalty integration; its customer with code 123456 (a client of the shop) holds
        // 100 points, and a purchase may take up to half its total in points.
        backend = MainScreenTests.startBackend(seed -> {
            // The first user gets the integration's key and company id, and client-3 carries the
            // external id "uds-1", linking it to the integration's customer.
            seed.getJSONArray("users").getJSONObject(0).put("uds_api_key", "uds-key").put("uds_company_id", "uds-company");
            seed.getJSONObject("companies").getJSONObject("company-1").getJSONObject("data").getJSONArray("clients")
                    .put(new JSONObject().put("_id", "client-3").put("name", "Loyal customer").put("external_id", "uds-1"));
        });
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        double total = sale.getCurrentDocument().getTotal();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();

        ((EditText) dialogView(sale, R.id.dlg_bonus_mkassa).findViewById(R.id.input_text)).setText("123456");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The code lookup is asynchronous, so the test waits until the fragment tagged 2131362279
        // exists before reading it.
        MainScreenTests.await(() -> sale.requireActivity().getSupportFragmentManager().findFragmentByTag("2131362279") != null);
        View loyalty = dialogView(sale, 2131362279);
        // Half the total is offered, formatted by formatNumber to two decimals; with 100 points
        // held, the half-of-the-purchase limit is what sets this figure.
        assertEquals(NumberUtils.formatNumber(total / 2, 2, false), ((EditText) loyalty.findViewById(R.id.input_discount)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sale.requireView().findViewById(R.id.payment_panel_pay).performClick();

        JSONArray documents = backend.collection("company-1", "documents");
        MainScreenTests.await(() -> documents.length() == 1);
        // The posted document is half the original total and carries the code that was typed.
        assertEquals(total / 2, documents.getJSONObject(0).getDouble("total"), 0.001);
        assertEquals("123456", documents.getJSONObject(0).getString("uds_code"));
    }

    /**
     * The owner has joined a loyalty integration whose customer with code 123456 (100 points, not a client of the
     * shop) may pay up to half a purchase in points, the program changed as given; Bread and Kefir (95) are sold with
     * the code, and the loyalty dialog is shown.
     */
    private MainFragment codeSaleOfBreadAndKefir(MainScreenTests.SeedChange program) throws Exception {
        backend.stop();
        backend = MainScreenTests.startBackend(seed -> {
            seed.getJSONArray("users").getJSONObject(0).put("uds_api_key", "uds-key").put("uds_company_id", "uds-company");
            program.apply(seed);
        });
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        // Each prefix is typed and the main looper is moved on 600 ms, then the test waits until
        // the catalogue lists exactly one match, which it adds to the cart.
        for (String name : new String[]{"Brea", "Kefi"}) {
            ((EditText) sale.requireView().findViewById(R.id.inputField)).setText(name);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
            MainScreenTests.await(() -> catalogue.getAdapter().getCount() == 1);
            catalogue.performItemClick(catalogue, 0, 0);
        }
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        sale.requireView().findViewById(R.id.checkoutButton).performClick();
        ((EditText) dialogView(sale, R.id.dlg_bonus_mkassa).findViewById(R.id.input_text)).setText("123456");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreenTests.await(() -> sale.requireActivity().getSupportFragmentManager().findFragmentByTag("2131362279") != null);
        return sale;
    }

    /** The loyalty dialog's "Pay with points", then Pay; gives the one document the backend is sent. */
    private JSONObject payWithPoints(MainFragment sale) throws Exception {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sale.requireView().findViewById(R.id.payment_panel_pay).performClick();
        JSONArray documents = backend.collection("company-1", "documents");
        MainScreenTests.await(() -> documents.length() == 1);
        return documents.getJSONObject(0);
    }

    @Test
    public void aNewLoyaltyCustomersCodeSaleIsPostedForTheClientTheBackendCreatedAndThePurchaseCarriesItsPoints() throws Exception {
        // An empty seed change keeps the program at its defaults.
        JSONObject posted = payWithPoints(codeSaleOfBreadAndKefir(seed -> { }));

        JSONArray clients = backend.collection("company-1", "clients");
        // The last client in the collection is the one created for the integration's customer; its
        // id is one the backend issued, not one beginning with prefix_temp_id.
        JSONObject client = clients.getJSONObject(clients.length() - 1);
        assertEquals("uds-1", client.getString("external_id"));
        assertFalse(client.getString("_id").startsWith("prefix_temp_id"));
        assertEquals(client.getString("_id"), posted.getJSONObject("to").getString("_id"));
        assertEquals("123456", posted.getString("uds_code"));
        // The operation is read back from the backend: the 95 total splits into 47.5 in points and
        // 47.5 in cash, half each.
        JSONObject receipt = new JSONObject(new String(new java.net.URL(backend.baseUrl() + "/uds/operations/1").openStream()
                .readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getJSONObject("receipt");
        assertEquals(95, receipt.getDouble("total"), 0.001);
        assertEquals(47.5, receipt.getDouble("points"), 0.001);
        assertEquals(47.5, receipt.getDouble("cash"), 0.001);
    }

    @Test
    public void withTheApplyDiscountPolicyTheSaleAsksAndPostsWhatTheLoyaltyDialogShowedToPay() throws Exception {
        // The program takes the customer's 10 % off as well: 95 - 9.50 - 47.50 points.
        MainFragment sale = codeSaleOfBreadAndKefir(seed -> {
            seed.getJSONObject("uds").getJSONObject("settings").put("baseDiscountPolicy", "APPLY_DISCOUNT");
            seed.getJSONObject("uds").getJSONArray("customers").getJSONObject(0).put("discountRate", 10);
        });
        // The payable line shown in the dialog must read 38, the same figure that is later posted
        // as the total and as the received amount.
        assertEquals(sale.getString(R.string.loyalty_dialog_payable, NumberUtils.formatPrice(38)),
                ((TextView) dialogView(sale, 2131362279).findViewById(R.id.payableView)).getText().toString());

        JSONObject posted = payWithPoints(sale);
        assertEquals(38, posted.getDouble("total"), 0.001);
        assertEquals(38, posted.getDouble("received_amount"), 0.001);
    }

    @Test
    public void theFootersButtonsOpenTheDocumentDiscountTheCommentAndTheTaxes() throws Exception {
        backend.stop();
        // The shop's products carry 12 % VAT, included in their prices.
        backend = MainScreenTests.startBackend(seed -> {
            JSONArray products = seed.getJSONObject("companies").getJSONObject("company-1").getJSONObject("data").getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                // Each product carries a single tax of rate 12 in its list of taxes.
                products.getJSONObject(i).put("taxes", new JSONArray().put(new JSONObject().put("_id", "tax-1").put("name", "VAT").put("rate", 12)));
            }
        });
        MainFragment sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
        ListView catalogue = sale.requireView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        View footer = cartRow(sale, 1);
        // Tax included in the price: 120 × 12 / 112 = 12.857…, shown as 12.86.
        assertEquals("12.86", ((TextView) footer.findViewById(R.id.view_tax)).getText().toString()); // in 120.00

        // Each footer button opens its dialog, found by tag: the discount keypad, then 2131362217,
        // then 2131362267.
        footer.findViewById(R.id.view_more).performClick();
        assertNotNull(dialogView(sale, R.id.dlg_set_discount));
        footer.findViewById(R.id.document_comment).performClick();
        assertNotNull(dialogView(sale, 2131362217));
        footer.findViewById(R.id.document_taxes).performClick();
        assertNotNull(dialogView(sale, 2131362267));
    }
}

/*
 * Drives card payments end to end from the app's screens. A card button starts an activity for a
 * result, appAnswers runs the matching terminal activity on that same intent and returns its
 * result to the screen, and the test then checks the payment the app posts to the backend. Setup
 * starts the backend, registers the PSP app with the package manager so that its purchase, refund
 * and reversal actions resolve, signs in and opens the sale screen; the LifePay test registers
 * that app itself. The tests cover a full card sale, a split between cash and card, a LifePay sale
 * through a synced integration, and the refund of an earlier card sale on the return screen.
 */
package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.pos.ActMain;
import com.mellelor.pos.ActReturnBySale;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.ui.main.MainFragment;
import lifepay.stub.LifePayActivity;
import paxpsp.stub.PspPaymentActivity;
import com.mellelor.pos.MainScreenTests;
import stubs.backend.BackendStub;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;
import w0.CacheManager;

/**
 * A card payment and its refund through the PAX PSP app (an intent-based terminal), as the sale and return screens
 * start them; a card payment through the LifePay app, the terminal of the till's account.
 */
@RunWith(RobolectricTestRunner.class)
public class PspPaymentTest {

    /**
     * Started in setup and stopped after each test; its documents collection is where the posted
     * sales are checked.
     */
    private BackendStub backend;

    /**
     * The sale screen opened in setup; the refund test builds its own return screen and does not
     * use it.
     */
    private MainFragment sale;

    @Before
    public void installTheTerminalSignInAndOpenShift() throws Exception {
        backend = MainScreenTests.pointAt(BackendStub.start());
        MainScreenTests.bindAppServices(); // no Sber terminal app
        // The PSP app is installed and answers its actions.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo app = new PackageInfo();
        // The package name under which the terminal activity is registered, so that the PSP
        // intents resolve to PspPaymentActivity.
        app.packageName = "com.pax.psptieto";
        pm.installPackage(app);
        ComponentName terminal = new ComponentName("com.pax.psptieto", PspPaymentActivity.class.getName());
        pm.addActivityIfNotPresent(terminal);
        // One filter per action, each with the default category, which Android requires before an
        // activity can receive an implicit intent.
        for (String action : new String[] {"purchase", "refund", "uniReversal"}) {
            IntentFilter filter = new IntentFilter("android.pax.payment." + action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(terminal, filter);
        }
        sale = MainScreenTests.openSaleScreen(MainScreenTests.signIn());
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        // Clears the local store so that documents and settings from one test do not leak into the
        // next.
        MainScreenTests.freshLocalStore();
    }

    /**
     * One step of waiting: runs the pending main-looper tasks, then sleeps 10 ms so that work on
     * other threads can progress.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** The PSP app answers the request the host started, and the answer goes back to the host; gives the request's action. */
    private static String terminalAnswers(Activity host) {
        return appAnswers(host, PspPaymentActivity.class);
    }

    /** The app answers the request the host started, and the answer goes back to the host; gives the request's action. */
    private static String appAnswers(Activity host, Class<? extends Activity> terminalApp) {
        // Consumes the next activity the host started for a result; a later call will see the
        // request after it.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The intent must resolve to the given terminal class, so an intent meant for a different
        // app fails here.
        assertEquals(terminalApp.getName(),
                host.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        // The terminal activity is created on a copy of the request; creating it runs its
        // onCreate, and its result code and intent are read only after that.
        Activity app = Robolectric.buildActivity(terminalApp, new Intent(started.intent)).create().get();
        // receiveResult hands that code and intent back to the host as the answer to its request,
        // the way onActivityResult would get it.
        shadowOf(host).receiveResult(started.intent, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        return started.intent.getAction();
    }

    @Test
    public void saleStartedOnTheSaleScreenIsPaidByCard() throws Exception {
        MainFragment fragment = sale;
        ActMain host = (ActMain) fragment.requireActivity();
        // Clicking the first catalogue row adds that product to the sale, and idle lets the change
        // settle before checkout.
        ListView catalogue = fragment.getView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        idle();
        fragment.getView().findViewById(R.id.checkoutButton).performClick();
        fragment.getView().findViewById(R.id.checkoutButton).performClick();

        // The card button: with no Sber terminal, the installed PSP app takes the card.
        fragment.getView().findViewById(R.id.payment_panel_card).performClick();
        assertEquals("android.pax.payment.purchase", terminalAnswers(host));

        // The documents the backend has received for company-1; the sale is posted there after the
        // terminal answers.
        JSONArray documents = backend.collection("company-1", "documents");
        // Polls up to 1000 times, about 10 s in all, idling the main looper so that the upload can
        // finish.
        for (int i = 0; i < 1000 && documents.length() == 0; i++) {
            idle();
        }
        assertEquals(1, documents.length());
        JSONObject payment = documents.getJSONObject(0).getJSONArray("payments").getJSONObject(0);
        // The whole 120.0 total is paid by one payment of type 2 on the psppay account, with the
        // terminal's RRN recorded.
        assertEquals(120.0, payment.getDouble("amount"), 0.001);
        assertEquals(2, payment.getInt("type"));
        assertEquals("psppay", payment.getJSONObject("account").getString("name"));
        assertFalse(payment.getString("rrn").isEmpty());
    }

    /** The till's account paid through the shop's LifePay terminal: the card button offers the LifePay app (no login needed). */
    @Test
    public void saleIsPaidThroughTheLifePayTerminalOfTheTillsAccount() throws Exception {
        // An active LifePay integration is added to the backend and synced to the app, so that the
        // till can be linked to its terminal.
        backend.collection("company-1", "integrations").put(new JSONObject().put("_id", "lifepay-1")
                .put("name", "LifePay").put("type", "lifepay_ru").put("active", true).put("settings", new JSONObject()));
        MainScreenTests.sync();
        MainScreenTests.linkTheTerminalToTheTill();
        // Unlike the PSP app, the LifePay app is registered only in this test, with its single
        // terminal-payment action.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName lifePay = new ComponentName("ru.lifepay.pos", LifePayActivity.class.getName());
        pm.addActivityIfNotPresent(lifePay);
        IntentFilter filter = new IntentFilter("ru.lifepay.pos.action.TERMINAL_PAYMENT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(lifePay, filter);

        MainScreenTests.checkout(sale);
        sale.requireView().findViewById(R.id.payment_panel_card).performClick();
        // The card button opens a dialog, and its physical-card option starts the payment.
        ShadowDialog.getLatestDialog().findViewById(R.id.card_payment_physical).performClick();
        // The intent goes to the LifePay app alone, not to any app that takes the action.
        assertEquals("ru.lifepay.pos", shadowOf(sale.requireActivity()).peekNextStartedActivityForResult().intent.getPackage());
        // The peek above left the request queued, so appAnswers takes that same request here.
        assertEquals("ru.lifepay.pos.action.TERMINAL_PAYMENT", appAnswers(sale.requireActivity(), LifePayActivity.class));

        JSONObject payment = MainScreenTests.postedPayment(backend);
        assertEquals(120.0, payment.getDouble("amount"), 0.001);
        // The extra JSON string names lifepay_ru as the terminal type, matching the type of the
        // synced integration.
        assertEquals("lifepay_ru", new JSONObject(payment.getString("extra")).getString("terminal_type"));
    }

    @Test
    public void aSaleSplitIntoACashPartAndTheCardPostsBothPayments() throws Exception {
        ActMain host = (ActMain) sale.requireActivity();
        ListView catalogue = sale.getView().findViewById(R.id.list_panel_list);
        catalogue.performItemClick(catalogue, 0, 0);
        idle();
        sale.getView().findViewById(R.id.checkoutButton).performClick();
        sale.getView().findViewById(R.id.checkoutButton).performClick();

        // Split: 100 in cash, the card takes the 20 left.
        sale.getView().findViewById(R.id.payment_panel_split).performClick();
        ((EditText) sale.getView().findViewById(R.id.payment_panel_amount)).setText("100");
        // Paying 100 in cash first leaves 20 of the 120 total for the card.
        sale.getView().findViewById(R.id.payment_panel_pay).performClick();
        sale.getView().findViewById(R.id.payment_panel_card).performClick();
        assertEquals("android.pax.payment.purchase", terminalAnswers(host));

        JSONArray documents = backend.collection("company-1", "documents");
        MainScreenTests.await(() -> documents.length() == 1);
        JSONArray payments = documents.getJSONObject(0).getJSONArray("payments");
        // Both parts are saved in one document, the cash part first: type 1 with 100, then type 2
        // with 20.
        assertEquals(2, payments.length());
        assertEquals(1, payments.getJSONObject(0).getInt("type"));
        assertEquals(100.0, payments.getJSONObject(0).getDouble("amount"), 0.001);
        assertEquals(2, payments.getJSONObject(1).getInt("type"));
        assertEquals(20.0, payments.getJSONObject(1).getDouble("amount"), 0.001);
    }

    @Test
    public void cardSaleOfAnEarlierShiftIsRefundedAndTheReturnSaved() throws Exception {
        LibApp.getPreferences().edit().putInt("com.mellelor.pos.lib.LibKkt.PREF_KKT", -1).commit();
        // An earlier sale built by hand: from the store to a walk-in customer, two units of
        // product-1, and one card payment of 60 in shift-1 whose RRN and psppay terminal type
        // match what the card sale test saw posted.
        Document sale = new Document("sale-1", new DocumentParams(DocumentType.SALE));
        sale.setSource(new Client2("store-1", "Main store", new ContragentInfo(ContragentKind.STORE)));
        sale.setTarget(new Client2("client-1", "Walk-in customer", new ContragentInfo(ContragentKind.CLIENT)));
        DocumentItem item = new DocumentItem(CacheManager.getProductById("product-1"));
        item.setQuantity(2);
        sale.getItems().add(item);
        sale.recalculate();
        ArrayList<DocumentPayment> payments = new ArrayList<>();
        payments.add(new DocumentPayment(null, 60, "", "", "000000000042", "{\"terminal_type\":\"psppay\"}", 2));
        sale.setPayments(payments);
        sale.setShiftId("shift-1");
        CacheManager.addOrUpdateDocument(sale);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActReturnBySale.class)
                .putExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_SALE", sale);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        Activity screen = Robolectric.buildActivity(ActReturnBySale.class, intent).setup().get();
        RecyclerView products = screen.findViewById(R.id.productList);
        // The RecyclerView has no children until it is measured and laid out; without this step,
        // getChildAt(0) would give null.
        products.measure(0, 0);
        products.layout(0, 0, 480, 800);
        // One press of plus returns one of the two units.
        products.getChildAt(0).findViewById(R.id.plusButton).performClick();
        View pay = screen.findViewById(R.id.cashSumButton);
        // Pressing pay starts the refund, and idle lets the request to the terminal be started
        // before it is read.
        pay.performClick();
        idle();
        // The refund goes through the PSP app's refund action, not through purchase.
        assertEquals("android.pax.payment.refund", terminalAnswers(screen));
        // Waits up to about 10 s for the screen to finish, which happens once the return is done.
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Document result = (Document) shadowOf(screen).getResultIntent()
                .getSerializableExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_RESULT");
        assertNotNull(result);
        assertEquals(DocumentType.RETURN_SALE, result.getParams().getType());
        // With one of the two units returned, the return document totals 30, half of the 60 paid.
        assertEquals(30, result.getTotal(), 0.001);
    }
}

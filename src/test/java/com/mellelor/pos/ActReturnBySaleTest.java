/*
 * Drives ActReturnBySale under Robolectric against BackendStub. Each test builds a saved sale with
 * cashSale and opens the return screen on it through returnOneItem, which picks one unit and taps
 * the refund button. It then checks the result Intent the screen finished with, the documents the
 * stub received, or the documents CacheManager keeps. signInSyncAndOpenShift signs in and opens a
 * shift before every test, and stopBackend stops the stub after it. The last two tests stop the
 * stub early or seed it, to cover a return saved offline and a sale whose payments must be
 * fetched.
 */
package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Account;
import app.model.Client2;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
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
import stubs.backend.BackendStub;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;
import types.EntryType;
import types.TypeCode;
import w0.CacheManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActReturnBySaleTest {

    /**
     * Started anew for each test; tests read the documents it received, and one test stops it
     * early, so stopBackend then runs on a stub that is already stopped.
     */
    private BackendStub backend;

    @Before
    public void signInSyncAndOpenShift() throws Exception {
        // The stub that pointAt returns is kept as the field. The services are bound before
        // signIn, and signIn's result is what openSaleScreen takes to open the shift.
        backend = MainScreenTests.pointAt(BackendStub.start());
        MainScreenTests.bindAppServices();
        // A shift open on till 1, opened as a user opens it after the login.
        MainScreenTests.openSaleScreen(MainScreenTests.signIn());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Runs every task queued on the paused main looper, then sleeps 10 ms so work on other threads
     * can post its results before the next round. returnOneItem calls it in a loop until the
     * screen finishes.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** A saved sale of two bottles of water (30 each) to the walk-in customer, paid 60 in cash. */
    private static Document cashSale() {
        // The id sale-1 is what the posted return must name as parent_doc_id, and what the last
        // test looks the cached sale up by.
        Document sale = new Document("sale-1", new DocumentParams(DocumentType.SALE));
        sale.setSource(new Client2("store-1", "Main store", new ContragentInfo(ContragentKind.STORE)));
        sale.setTarget(new Client2("client-1", "Walk-in customer", new ContragentInfo(ContragentKind.CLIENT)));
        DocumentItem item = new DocumentItem(CacheManager.getProductById("product-1"));
        item.setQuantity(2);
        sale.getItems().add(item);
        // recalculate runs after the quantity is set and the line is added, so it sees the
        // finished line. The tests expect a return of one of the two units to total 30, half of
        // the 60 paid.
        sale.recalculate();
        ArrayList<DocumentPayment> payments = new ArrayList<>();
        // A payment of 60 with no account and last argument 1. The card test replaces it with an
        // Account-bound payment whose last argument is 2.
        payments.add(new DocumentPayment(null, 60, "", "", "", "", 1));
        sale.setPayments(payments);
        sale.setShiftId("shift-1");
        // Stored before the screen opens. Tests that change the payments store the sale again, so
        // the cache holds the same version they hand to the screen.
        CacheManager.addOrUpdateDocument(sale);
        return sale;
    }

    /** Opens the return of the sale, picks one bottle with its plus button and taps the refund button. */
    private static Activity returnOneItem(Document sale) throws InterruptedException {
        // The sale goes into the Intent whole, as a Serializable extra; the finished return comes
        // back the same way under KEY_DOCUMENT_RESULT.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActReturnBySale.class)
                .putExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_SALE", sale);
        Activity screen = Robolectric.buildActivity(ActReturnBySale.class, intent).setup().get();
        RecyclerView products = screen.findViewById(R.id.productList);
        // A RecyclerView creates its row views only when it is laid out. Without this measure and
        // a 480 by 800 layout, getChildAt(0) would return null.
        products.measure(0, 0);
        products.layout(0, 0, 480, 800);
        // One tap on the first row's plus button picks one unit, which is why the refund is
        // expected to be 30 and not the sale's 60.
        products.getChildAt(0).findViewById(R.id.plusButton).performClick();
        View pay = screen.findViewById(R.id.cashSumButton);
        // The message is the text shown on failure: the button must be enabled at this point.
        assertTrue("the refund button stays off with an item picked", pay.isEnabled());
        pay.performClick();
        // Polls up to 1000 rounds, each at least 10 ms, until the screen finishes. If it never
        // does, the screen is returned anyway and the callers' assertions fail.
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            idle();
        }
        return screen;
    }

    @Test
    public void oneItemOfACashSaleIsReturnedSavedAndPosted() throws Exception {
        LibApp.getPreferences().edit().putInt("com.mellelor.pos.lib.LibKkt.PREF_KKT", -1).commit();
        Activity screen = returnOneItem(cashSale());

        // The message is the failure text: by now the screen must be finishing.
        assertTrue("the return screen stays open", screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // getSerializableExtra returns Object, so the cast is needed to read the Document fields.
        Document result = (Document) shadow.getResultIntent()
                .getSerializableExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_RESULT");
        assertNotNull(result);
        assertEquals(DocumentType.RETURN_SALE, result.getParams().getType());
        // One of two units at 30 each gives a total of 30, and since the sale was paid in cash,
        // all 30 is refunded in cash.
        assertEquals(30, result.getTotal(), 0.001);
        assertEquals(30, result.getCashSum(), 0.001);

        // The stub's documents collection may hold more than the return, so it is searched by the
        // result's uuid; the loop keeps the last match.
        JSONArray posted = backend.collection("company-1", "documents");
        JSONObject doc = null;
        for (int i = 0; i < posted.length(); i++) {
            if (posted.getJSONObject(i).getString("uuid").equals(result.getUuid())) doc = posted.getJSONObject(i);
        }
        assertNotNull("the return is not posted", doc);
        assertEquals("return_sales", doc.getString("doc_type"));
        // parent_doc_id links the posted return to the sale it came from.
        assertEquals("sale-1", doc.getString("parent_doc_id"));
        // The posted line carries quantity 1, the one unit picked with the plus button.
        assertEquals(1, doc.getJSONArray("items").getJSONObject(0).getDouble("quantity"), 0.001);
        assertEquals(30, doc.getJSONArray("payments").getJSONObject(0).getDouble("sum"), 0.001);
    }

    @Test
    public void oneItemOfACardSaleIsRefundedToTheCard() throws Exception {
        LibApp.getPreferences().edit().putInt("com.mellelor.pos.lib.LibKkt.PREF_KKT", -1).commit();
        // Starts from the cash sale, then swaps its only payment for a card one of 60 tied to an
        // Account with last argument 2.
        Document sale = cashSale();
        ArrayList<DocumentPayment> payments = new ArrayList<>();
        payments.add(new DocumentPayment(new Account("account-2", "Bank card"), 60, "", "", "", "", 2));
        sale.setPayments(payments);
        // Stored again so the cached sale matches the card version now handed to the screen.
        CacheManager.addOrUpdateDocument(sale);
        Activity screen = returnOneItem(sale);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Document result = (Document) shadowOf(screen).getResultIntent()
                .getSerializableExtra("com.mellelor.pos.ActReturnBySale.KEY_DOCUMENT_RESULT");
        // The 30 refund must go entirely to the card side, with nothing in cash.
        assertEquals(30, result.getCardSum(), 0.001);
        assertEquals(0, result.getCashSum(), 0.001);
    }

    @Test
    public void withTheBackendUnreachableTheReturnIsKeptUnsent() throws Exception {
        LibApp.getPreferences().edit().putInt("com.mellelor.pos.lib.LibKkt.PREF_KKT", -1).commit();
        Document sale = cashSale();
        // Stopped after the sale is cached but before the screen opens, so posting cannot reach
        // the backend. The screen must still finish with RESULT_OK and keep the return on the
        // device, marked as not synced.
        backend.stop();
        Activity screen = returnOneItem(sale);

        assertTrue("the return screen stays open", screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Document saved = null;
        // getDocuments is cast unchecked to a List; the loop keeps the last RETURN_SALE document
        // it finds.
        for (Document doc : (java.util.List<Document>) CacheManager.getDocuments()) {
            if (doc.getParams().getType() == DocumentType.RETURN_SALE) saved = doc;
        }
        assertNotNull("the return is not kept", saved);
        assertFalse(saved.isSynced());
    }

    @Test
    public void aSaleKeptWithoutItsPaymentsTakesThemFromTheBackend() throws Exception {
        LibApp.getPreferences().edit().putInt("com.mellelor.pos.lib.LibKkt.PREF_KKT", -1).commit();
        Document sale = cashSale();
        // The cached sale loses its payments. The stub then gets a record with _id sale-1 and one
        // cash payment of 60, which the cached sale is expected to hold after the return.
        sale.setPayments(new ArrayList<>());
        CacheManager.addOrUpdateDocument(sale);
        // The payment's type field uses the code of an EntryType.CREDIT TypeCode, built the same
        // way as in the app.
        backend.collection("company-1", "documents").put(new JSONObject().put("_id", "sale-1").put("payments",
                new JSONArray().put(new JSONObject().put("sum", 60).put("cash", true)
                        .put("type", new TypeCode(EntryType.CREDIT).getCode()))));
        Activity screen = returnOneItem(sale);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Document kept = null;
        for (Document doc : (java.util.List<Document>) CacheManager.getDocuments()) {
            if (doc.getId().equals("sale-1")) kept = doc;
        }
        // Checks the number of lines, not the quantity: the sale still has its single line. The
        // cash sum of 60 must equal the payment fetched from the stub. If sale-1 were missing,
        // kept would stay null and this line would fail with a NullPointerException.
        assertEquals(1, kept.getItems().size());
        assertEquals(60, kept.getCashSum(), 0.001);
    }
}

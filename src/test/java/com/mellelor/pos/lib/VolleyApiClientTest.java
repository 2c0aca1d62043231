/*
 * Exercises VolleyApiClient against a local BackendStub under Robolectric. Each test starts the
 * stub, stores its address as "api_server_setting" and reloads the API host; the stub is stopped
 * afterwards. Requests take a tag and an ApiCallback, and Answer collects the result while await
 * drives the main looper, where Volley delivers answers. signIn stores the login, password and
 * company that later requests are sent with, while getProfileWithCredentials takes them as
 * arguments. Answer is also used by ApiClientTest and LibHelperTest.
 */
package com.mellelor.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.model.Document;
import com.android.volley.VolleyError;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.backend.BackendStub;
import types.DocumentType;

@RunWith(RobolectricTestRunner.class)
public class VolleyApiClientTest {

    private BackendStub backend;

    /** Collects one answer; Volley delivers it on the main looper. */
    static class Answer implements VolleyApiClient.ApiCallback {
        /**
         * Set by onResponse; stays null until an answer arrives.
         */
        JSONObject response;
        /**
         * Set by onErrorResponse when the request fails in transport, as against a body that
         * reports an error.
         */
        VolleyError error;

        @Override
        public void onResponse(JSONObject response) {
            this.response = response;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
        }

        /**
         * Worked bound: at most 1000 rounds, each a main-looper idle plus a 10 ms sleep, so
         * roughly ten seconds. The loop stops as soon as either field is set; a timeout fails on
         * the null response.
         */
        JSONObject await() throws InterruptedException {
            for (int i = 0; i < 1000 && response == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The error is checked first, so a transport failure is reported with the VolleyError
            // as its cause rather than as "no answer".
            if (error != null) throw new AssertionError("transport error", error);
            assertNotNull("no answer", response);
            return response;
        }
    }

    @Before
    public void pointAtBackend() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl()).commit();
        LibApp.reloadApiHost();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Stored credentials that getProfile and getProducts below are sent with; "company-1" is also
     * the key the stub's profile uses for the user's position.
     */
    private void signIn(String login, String password) {
        LibApp.getPreferences().edit().putString("pref_login", login).putString("pref_pass", password)
                .putString("pref_client", "company-1").commit();
    }

    @Test
    public void applicationStartsFromTheManifest() {
        // The manifest's application class must be LibApp, and getInstance must return that same
        // running object.
        assertTrue(RuntimeEnvironment.getApplication() instanceof LibApp);
        assertSame(RuntimeEnvironment.getApplication(), LibApp.getInstance());
    }

    @Test
    public void loginReturnsTheProfileOnTheUnpaidPlanUntilPaid() throws Exception {
        Answer login = new Answer();
        VolleyApiClient.getProfileWithCredentials("test", "owner@shop.test", "owner-pass", login);
        JSONObject profile = login.await();
        // A successful login has status true and the user in data[0], whose company-1 position is
        // an owner's, not stopped, on the "free" plan.
        assertTrue(profile.getBoolean("status"));
        JSONObject user = profile.getJSONArray("data").getJSONObject(0);
        assertEquals("user-owner", user.getString("_id"));
        JSONObject position = user.getJSONObject("positions").getJSONObject("company-1");
        assertEquals("owner", position.getString("type"));
        assertTrue(position.isNull("stopped"));
        assertEquals("free", position.getJSONObject("data").getJSONObject("tarif").getString("tarif_type"));

        // setPaid changes the stub's plan for this user. The second call goes through getProfile
        // with the stored credentials and now shows the "business" plan.
        backend.setPaid("owner@shop.test", true);
        signIn("owner@shop.test", "owner-pass");
        Answer again = new Answer();
        VolleyApiClient.getProfile("test", again);
        assertEquals("business", again.await().getJSONArray("data").getJSONObject(0)
                .getJSONObject("positions").getJSONObject("company-1")
                .getJSONObject("data").getJSONObject("tarif").getString("tarif_type"));
    }

    @Test
    public void wrongPasswordIsRefusedForLoginAndData() throws Exception {
        Answer login = new Answer();
        VolleyApiClient.getProfileWithCredentials("test", "owner@shop.test", "not-the-password", login);
        JSONObject refused = login.await();
        // A wrong password is not a transport error: the body has status false and error "501". A
        // data request sent with the same stored password gets the same error.
        assertFalse(refused.getBoolean("status"));
        assertEquals("501", refused.getString("error"));

        signIn("owner@shop.test", "not-the-password");
        Answer products = new Answer();
        VolleyApiClient.getProducts("test", 0, 10, products);
        assertEquals("501", products.await().getString("error"));
    }

    @Test
    public void documentIsPostedOnceAndFoundAgain() throws Exception {
        signIn("cashier@shop.test", "cashier-pass");
        Document sale = new Document();
        Answer posted = new Answer();
        // The document is identified by its uuid, so posting the same document a second time is
        // answered with error "409".
        VolleyApiClient.createDocument("test", sale, DocumentType.SALE, sale.toJson(), posted);
        assertTrue(posted.await().getBoolean("status"));

        Answer repeated = new Answer();
        VolleyApiClient.createDocument("test", sale, DocumentType.SALE, sale.toJson(), repeated);
        assertEquals("409", repeated.await().getString("error"));

        Answer found = new Answer();
        // Searching by the cashier's user id over a window of 500 finds the one posted document,
        // and reading it back keeps its uuid.
        VolleyApiClient.searchDocuments("test",
                new JSONObject().put("users", new JSONArray().put("user-cashier")), 0, 500, found);
        JSONArray documents = found.await().getJSONArray("data");
        assertEquals(1, documents.length());
        assertEquals(sale.getUuid(), Document.fromJson(documents.getJSONObject(0)).getUuid());
    }

    @Test
    public void cancelledRequestsAnswerNothingAndAnUnreachableBackendIsATransportError() throws Exception {
        signIn("cashier@shop.test", "cashier-pass");
        Answer cancelled = new Answer();
        VolleyApiClient.getProducts("screen", 0, 5, cancelled);
        // The products request is cancelled by its "screen" tag right after it is queued. A
        // request tagged "sync" still answers, and after one more idle for late deliveries the
        // cancelled Answer must still hold nothing.
        VolleyApiClient.cancelRequests("screen");
        Answer other = new Answer();
        VolleyApiClient.getStores("sync", other);
        assertTrue(other.await().getBoolean("status"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cancelled.response);
        assertNull(cancelled.error);

        // With the stub stopped the login has no server to reach. The loop waits like await but
        // does not fail on the error, which is the expected outcome here.
        backend.stop();
        Answer offline = new Answer();
        VolleyApiClient.getProfileWithCredentials("test", "owner@shop.test", "owner-pass", offline);
        for (int i = 0; i < 1000 && offline.error == null && offline.response == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(offline.error);
    }

    @Test
    public void productsArePagedIn() throws Exception {
        signIn("cashier@shop.test", "cashier-pass");
        Answer first = new Answer();
        // Worked example: the stub holds 7 products; offset 0 with limit 5 gives 5 items and a
        // total of 7, and offset 5 gives the remaining 2, the last being product-7.
        VolleyApiClient.getProducts("test", 0, 5, first);
        JSONObject page = first.await();
        assertEquals(5, page.getJSONArray("data").length());
        assertEquals(7, page.getInt("total"));

        Answer last = new Answer();
        VolleyApiClient.getProducts("test", 5, 5, last);
        JSONArray rest = last.await().getJSONArray("data");
        assertEquals(2, rest.length());
        assertEquals("product-7", rest.getJSONObject(1).getString("_id"));
    }
}

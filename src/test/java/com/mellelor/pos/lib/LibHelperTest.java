/*
 * Checks LibHelper's local bookkeeping under Robolectric, with a backend stub behind the API.
 * Before each test the stub is started, and its address, a cashier's login and password and the
 * company are stored in preferences, after which the API host is reloaded; the stub is stopped
 * after the test. One test opens a shift through VolleyApiClient and checks what saveShift keeps
 * and clearShift empties. The others check document numbering per type and whether a document
 * counts as a given store's own.
 */
package com.mellelor.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.Document;
import app.model.Shift;
import app.model.Client2;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendStub;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;

@RunWith(RobolectricTestRunner.class)
public class LibHelperTest {

    private BackendStub backend;

    @Before
    public void signIn() throws Exception {
        backend = BackendStub.start();
        // These stored credentials and company are what VolleyApiClient's requests are sent with,
        // so openShift runs as the cashier.
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").commit();
        // Called after commit so that the stub's newly stored address takes effect for the
        // requests.
        LibApp.reloadApiHost();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void shiftOpenedOnTheBackendIsKeptUntilCleared() throws Exception {
        VolleyApiClientTest.Answer opened = new VolleyApiClientTest.Answer();
        VolleyApiClient.openShift("test", new JSONObject().put("_register", "register-1")
                .put("_store", "store-1").put("store_name", "Main store"), opened);
        // The opened shift sits under "data" in the answer and is turned into a Shift before
        // saving.
        JSONObject data = opened.await().getJSONObject("data");

        assertTrue(LibHelper.saveShift(Shift.fromJson(data)));
        assertEquals(data.getString("_id"), LibHelper.getShiftId());
        // The stub numbers the first shift "1"; the register and store ids are the _register and
        // _store values sent with openShift.
        assertEquals("1", LibHelper.getShiftNumber());
        assertEquals("register-1", LibHelper.getRegisterId());
        assertEquals("store-1", LibHelper.getStoreId());

        // After clearShift each getter gives an empty string, not null.
        assertTrue(LibHelper.clearShift());
        assertEquals("", LibHelper.getShiftId());
        assertEquals("", LibHelper.getShiftNumber());
        assertEquals("", LibHelper.getRegisterId());
    }

    @Test
    public void saleAndReturnNumbersCountSeparately() {
        // Worked example: counters are kept per document type, so two sales give "1" then "2"
        // while the first return still gives "1"; a null type gives "-".
        assertEquals("1", LibHelper.nextDocNumber(DocumentType.SALE));
        assertEquals("2", LibHelper.nextDocNumber(DocumentType.SALE));
        assertEquals("1", LibHelper.nextDocNumber(DocumentType.RETURN_SALE));
        assertEquals("-", LibHelper.nextDocNumber(null));
    }

    /**
     * Counterparty of kind STORE with the given id.
     */
    private static Client2 store(String id) {
        return new Client2(id, "", new ContragentInfo(ContragentKind.STORE));
    }

    /** ActMain parks a document unless it is done and belongs to the default store. */
    @Test
    public void onlyAFiscalizedDocumentOfTheStoreIsItsOwn() {
        Document sale = new Document(new DocumentParams(DocumentType.SALE));
        sale.setSource(store("store-1"));
        // Before it is fiscalized even a sale from store-1 is not counted as store-1's. After
        // setFiscalized(true) it is counted, for that store only.
        assertFalse(LibHelper.isDocumentParticipant(sale, "store-1"));
        sale.setFiscalized(true);
        assertTrue(LibHelper.isDocumentParticipant(sale, "store-1"));
        assertFalse(LibHelper.isDocumentParticipant(sale, "store-2"));

        Document ret = new Document(new DocumentParams(DocumentType.RETURN_SALE));
        ret.setFiscalized(true);
        ret.setSource(new Client2("client-1", "", new ContragentInfo(ContragentKind.CLIENT)));
        // For a return the store is the target rather than the source, and it still matches.
        ret.setTarget(store("store-1"));
        assertTrue(LibHelper.isDocumentParticipant(ret, "store-1"));
    }
}

package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.model.Client;
import app.model.Client2;
import app.model.Document;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.LibHelper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.backend.BackendStub;
import w0.CacheManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceSyncTest {

    private BackendStub backend;

    @Before
    public void signInAtBackend() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").putString("pref_user", "user-cashier").commit();
        LibApp.reloadApiHost();
        CacheManager.init(RuntimeEnvironment.getApplication(), "company-1");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void syncPushesTheUnsentSaleAndPullsTheCatalogueClientsAndLoyalty() throws Exception {
        Document sale = new Document();
        sale.setTarget(new Client2("client-1", "Walk-in customer", null));
        sale.setStaffId("user-cashier");
        CacheManager.addOrUpdateDocument(sale);
        // A customer made offline, and a sale to them: the sale goes out under the id the backend gives.
        Client newcomer = new Client("prefix_temp_id" + java.util.UUID.randomUUID(), "Aida Cafe");
        newcomer.setSynced(false);
        CacheManager.addOrUpdateClient(newcomer);
        Document saleToNewcomer = new Document();
        saleToNewcomer.setTarget(new Client2(newcomer.getId(), newcomer.getName(), null));
        saleToNewcomer.setStaffId("user-cashier");
        CacheManager.addOrUpdateDocument(saleToNewcomer);
        // A queued unsent order: the backend's orders collection must end up holding exactly this
        // one.
        CacheManager.addNoSendOrder(new org.json.JSONObject().put("uuid", "order-1").put("total", 300).toString());

        MainScreenTests.sync();

        // Only a run that reached the finish without a failed step stamps the sync time.
        assertTrue(CacheManager.getSyncTimestamp() > 0);
        JSONArray posted = backend.collection("company-1", "documents");
        // Two documents are expected, the walk-in sale first and the newcomer's sale second, in
        // the order they were added to the store.
        assertEquals(2, posted.length());
        assertEquals(sale.getUuid(), posted.getJSONObject(0).getString("uuid"));
        JSONArray clientsHeld = backend.collection("company-1", "clients");
        // The newcomer is read as the last client the backend holds; its backend id, not the
        // temporary one, must be the target of the second posted document.
        String newcomerId = clientsHeld.getJSONObject(clientsHeld.length() - 1).getString("_id");
        assertEquals("Aida Cafe", clientsHeld.getJSONObject(clientsHeld.length() - 1).getString("name"));
        assertEquals(newcomerId, posted.getJSONObject(1).getJSONObject("to").getString("_id"));
        assertEquals(1, backend.collection("company-1", "orders").length());
        for (Object cached : CacheManager.getDocuments()) { // the sale comes back from the backend as sent
            assertFalse(sale.getUuid().equals(((Document) cached).getUuid()) && !((Document) cached).isSynced());
        }
        assertEquals(7, CacheManager.getProducts().size());
        List<String> clients = new ArrayList<>();
        for (Object client : CacheManager.getClients()) {
            clients.add(((Client) client).getName());
        }
        assertTrue(clients.contains("Cafe Nur"));
        assertEquals("Till 1", CacheManager.getRegisterName("register-1"));
        // The loyalty step runs after the integrations step.
        assertEquals("loyalty-1", LibHelper.getIntegrationId());
    }

    @Test
    public void aLoyaltyWithoutSettingsStillEndsTheSync() throws Exception {
        backend.stop();
        // The loyalty entry carries only an _id and no settings.
        backend = MainScreenTests.startBackend(seed -> seed.getJSONObject("companies").getJSONObject("company-1")
                .put("loyalty", new org.json.JSONObject().put("_id", "loyalty-2")));

        MainScreenTests.sync();

        assertTrue(CacheManager.getSyncTimestamp() > 0);
        assertEquals("loyalty-2", LibHelper.getIntegrationId());
    }

    @Test
    public void theOpenShiftOnTheBackendKeepsItsRegisterAfterASync() throws Exception {
        // An open shift (closed_at is null) on register-1, placed straight into the backend's
        // data, with the same register already stored locally.
        backend.collection("company-1", "shifts").put(new org.json.JSONObject().put("_id", "shift-1").put("number", "1")
                .put("_register", "register-1").put("_user", "user-cashier").put("opened_at", 1700000000000L)
                .put("closed_at", org.json.JSONObject.NULL));
        LibApp.getPreferences().edit().putString("pref_register_id", "register-1").commit();

        MainScreenTests.sync();

        assertEquals("shift-1", LibHelper.getShiftId());
        assertEquals("register-1", LibHelper.getRegisterId());
    }

    @Test
    public void aRefusedLoginKeepsTheSaleForTheNextRunAndLeavesNoSyncTime() throws Exception {
        // A password that no longer matches, so the login is refused: no document reaches the
        // backend, the sale stays as the single unsynced document, and no sync time is stored.
        LibApp.getPreferences().edit().putString("pref_pass", "changed-elsewhere").commit();
        Document sale = new Document();
        sale.setTarget(new Client2("client-1", "Walk-in customer", null));
        sale.setStaffId("user-cashier");
        CacheManager.addOrUpdateDocument(sale);

        MainScreenTests.sync();

        assertFalse(CacheManager.hasSyncTimestamp());
        assertEquals(0, backend.collection("company-1", "documents").length());
        assertEquals(1, CacheManager.getDocuments().size());
        assertFalse(((Document) CacheManager.getDocuments().get(0)).isSynced());
    }
}

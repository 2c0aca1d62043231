package com.mellelor.pos.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.fiscal.CloudRegisterStub;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private CloudRegisterStub service;

    @Before
    public void pointAtService() throws Exception {
        service = CloudRegisterStub.start();
        LibApp.getPreferences().edit().putString("pref_api_host", service.baseUrl()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    private static JSONObject call(java.util.function.Consumer<VolleyApiClient.ApiCallback> request) throws Exception {
        VolleyApiClientTest.Answer answer = new VolleyApiClientTest.Answer();
        request.accept(answer);
        return answer.await();
    }

    /** The connection screen's login, then the cashbox picked, then cash in and out (ActMoney, mode 5). */
    @Test
    public void loggedInCashboxTakesCashInAndRefusesTakingOutMoreThanItHolds() throws Exception {
        JSONObject refused = call(cb -> ApiClient.login("test", "cashier@shop.test", "wrong", cb));
        assertEquals(2, refused.getJSONArray("Errors").getJSONObject(0).getInt("Code"));

        JSONObject login = call(cb -> ApiClient.login("test", "cashier@shop.test", "cashier-pass", cb));
        assertTrue(ApiClient.saveToken(login.getJSONObject("Data").getString("Token")));
        JSONObject boxes = call(cb -> ApiClient.loadCashboxes("test", cb));
        ApiClient.selectCashbox(boxes.getJSONObject("Data").getJSONArray("List").getJSONObject(0));
        assertEquals(CloudRegisterStub.CASHBOX, ApiClient.getCashbox());

        assertTrue(call(cb -> ApiClient.sendOperation("test", "ref-1", 250.0, 0L, cb)).has("Data"));
        assertTrue(call(cb -> ApiClient.sendOperation("test", "ref-2", 100.0, 1L, cb)).has("Data"));
        assertEquals(1150.0, service.getCash(), 0.001);
        JSONObject tooMuch = call(cb -> ApiClient.sendOperation("test", "ref-3", 5000.0, 1L, cb));
        assertEquals(11, tooMuch.getJSONArray("Errors").getJSONObject(0).getInt("Code"));
        assertEquals(1150.0, service.getCash(), 0.001);
        assertFalse(ApiClient.isBusy());
    }
}

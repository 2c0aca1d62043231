/*
 * Checks that AppState's limit and access checks follow the plan restrictions and position
 * permissions that the backend hands out at login, with BackendStub answering in place of the
 * server. Each test first points LibApp's API host at a fresh BackendStub and empties AppState.
 * The logIn helper makes the real profile request, waits for its callback, and copies the
 * "company-1" position's restrictions and permissions into AppState. BackendStub answers with its
 * unpaid plan unless setPaid was called for that login, so a test changes plan by calling setPaid
 * and then logging in again.
 */
package w0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.android.volley.VolleyError;
import com.mellelor.pos.lib.LibApp;
import com.mellelor.pos.lib.VolleyApiClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendStub;
import types.CheckResult;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    private BackendStub backend;

    @Before
    public void pointAtBackend() throws Exception {
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl()).commit();
        LibApp.reloadApiHost();
        // AppState is used through static calls, so clearing it here keeps an earlier test's plan
        // from deciding this one.
        AppState.setRestrictions(null);
        AppState.setPermissions(null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Logs in as the app does and puts the position's plan and permissions into AppState. */
    private void logIn(String login, String password, String role) throws Exception {
        // A one-slot array lets the anonymous callback hand back the profile, because a local that
        // it captures must stay effectively final.
        final JSONObject[] answer = new JSONObject[1];
        VolleyApiClient.getProfileWithCredentials("test", login, password, new VolleyApiClient.ApiCallback() {
            @Override
            public void onResponse(JSONObject response) {
                answer[0] = response;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        // Idling the Robolectric main looper lets queued callbacks run. The loop gives up after
        // 1000 rounds of 10 ms, about ten seconds, and the assertion below then reports the
        // missing answer.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(answer[0]);
        // BackendStub's profile answer is a list of one profile. Its positions are keyed by
        // company id, and each position carries the plan under "data".
        JSONObject position = answer[0].getJSONArray("data").getJSONObject(0)
                .getJSONObject("positions").getJSONObject("company-1");
        LibApp.getPreferences().edit().putString("pref_role", role).commit();
        AppState.setRestrictions(position.getJSONObject("data").getJSONObject("restrictions"));
        AppState.setPermissions(position.getJSONObject("permissions"));
    }

    @Test
    public void nothingIsAllowedBeforeThePlanIsKnown() {
        assertEquals(CheckResult.FAIL, AppState.checkLimit("clients", 2, 0));
        assertEquals(CheckResult.FAIL, AppState.checkAccess("return_sales=>create"));
    }

    @Test
    public void unpaidPlanRefusesReturnsAndCapsClientsUntilPaid() throws Exception {
        logIn("owner@shop.test", "owner-pass", "owner");
        // The unpaid plan refuses returns. For clients, the check passes with the count argument
        // at 9 and gives FAIL_LIMIT at 10.
        assertEquals(CheckResult.FAIL_TARIF, AppState.checkLimit("return_sales", 2, 0));
        assertEquals(CheckResult.SUCCESS, AppState.checkLimit("clients", 2, 9));
        assertEquals(CheckResult.FAIL_LIMIT, AppState.checkLimit("clients", 2, 10));
        // A name that is missing from the restrictions counts as outside the plan.
        assertEquals(CheckResult.FAIL_TARIF, AppState.checkLimit("not_in_plan", 2, 0));

        // setPaid only changes the profile that BackendStub sends next, so the login is repeated
        // to load the paid plan.
        backend.setPaid("owner@shop.test", true);
        logIn("owner@shop.test", "owner-pass", "owner");
        assertEquals(CheckResult.SUCCESS, AppState.checkLimit("return_sales", 2, 0));
        assertEquals(CheckResult.SUCCESS, AppState.checkLimit("clients", 2, 10000));
    }

    @Test
    public void cashierGetsOnlyWhatThePermissionsGrant() throws Exception {
        backend.setPaid("cashier@shop.test", true);
        logIn("cashier@shop.test", "cashier-pass", "cashier");
        assertEquals(CheckResult.FAIL_USER, AppState.checkAccess("return_sales=>create"));
        assertEquals(CheckResult.SUCCESS, AppState.checkAccess("sales=>create"));
        // Even on a paid plan, checkLimit gives FAIL_USER for a feature that the cashier's
        // permissions refuse.
        assertEquals(CheckResult.FAIL_USER, AppState.checkLimit("return_sales", 2, 0));
    }
}

/*
 * Checks how ErrorReporter turns backend error codes and failed requests into texts, with
 * VolleyApiClient sending its requests to a fresh BackendStub. One callback object stores
 * whichever of response or error arrives, and await idles the main looper until one of them is
 * set. The first test reads the code of a refused login and shows it as a toast. The second test
 * reads a not-found code, then stops the backend to get a connection failure.
 */
package w0;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    private BackendStub backend;
    private JSONObject response;
    private VolleyError error;

    private final VolleyApiClient.ApiCallback answer = new VolleyApiClient.ApiCallback() {
        @Override
        public void onResponse(JSONObject value) {
            response = value;
        }

        @Override
        public void onErrorResponse(VolleyError value) {
            error = value;
        }
    };

    private void await() throws InterruptedException {
        // The loop stops at the first response or error, or after 1000 rounds of 10 ms.
        for (int i = 0; i < 1000 && response == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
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

    @Test
    public void refusedLoginShowsTheTextOfTheBackendCode() throws Exception {
        // BackendStub rejects the wrong password with status false and error "501" inside a normal
        // answer. It therefore arrives as a response, not as a VolleyError.
        VolleyApiClient.getProfileWithCredentials("test", "owner@shop.test", "wrong", answer);
        await();
        assertEquals("Wrong login or password", ErrorReporter.getDetails(response));

        ErrorReporter.showError(response.optString("error", ""));
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        // An empty code falls back to the general message.
        ErrorReporter.showError("");
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestIsToldByItsCodeOrItsKind() throws Exception {
        // getShiftById is given none of the login, password or company, so they are stored in
        // preferences first.
        LibApp.getPreferences().edit().putString("pref_login", "owner@shop.test")
                .putString("pref_pass", "owner-pass").putString("pref_client", "company-1").commit();
        // For an unknown shift id, BackendStub sends error "404" inside an HTTP 200 answer, so it
        // also lands in response.
        VolleyApiClient.getShiftById("test", "no-such-shift", answer);
        await();
        assertEquals("Not found", ErrorReporter.getDetails(response));

        // Both fields are cleared so that await waits for the answer to the next request.
        backend.stop();
        response = null;
        error = null;
        VolleyApiClient.getShiftById("test", "no-such-shift", answer);
        await();
        // A request to a stopped server fails without any backend code, so the text comes from the
        // kind of failure.
        assertEquals("", ErrorReporter.getCode(error));
        assertEquals("No connection to the server", ErrorReporter.getDetails(error));
        assertEquals("Text shown as it is", ErrorReporter.getMessage("Text shown as it is"));
    }
}

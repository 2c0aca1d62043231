package app.marking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import com.mellelor.pos.R;
import com.mellelor.pos.lib.LibApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class MarkingCheckerTest {

    private BackendStub backend;

    @Before
    public void signIn() throws Exception {
        // Started before the settings are written, since its base URL is stored in them.
        backend = BackendStub.start();
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").putString("pref_true_sing_token", "token").commit();
        LibApp.reloadApiHost();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static Bundle check(String code) throws InterruptedException {
        // A one-element array gives the lambda somewhere to write, since a lambda may only capture
        // effectively final locals.
        Bundle[] answer = new Bundle[1];
        MarkingChecker.requestMarkCheck(code, 0, "", new Bundle(), "test", result -> answer[0] = result.getArgs());
        // Up to 1000 rounds of idle plus 10 ms, about ten seconds; the result stays null if no
        // answer came, and the caller's first getString then throws.
        for (int i = 0; i < 1000 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer[0];
    }

    @Test
    public void goodCodePassesWithTheCheckRequestAndBlockedOneIsRefused() throws Exception {
        Bundle good = check("0104600000000011215GOODCODE");
        assertNull(good.getString("arg_dialog_msg"));
        // The value itself is the failure message; it must hold a UUID of 36 hex digits and dashes
        // followed by a decimal Time.
        assertTrue(good.getString("arg_true_sign_code_check_req"), good.getString("arg_true_sign_code_check_req").matches("UUID=[-0-9a-f]{36}&Time=[0-9]+"));

        Context context = LibApp.getContext();
        Bundle blocked = check("010460000000001121BLOCKED");
        assertEquals(context.getString(R.string.marking_check_title), blocked.getString("arg_dialog_title"));
        assertEquals(context.getString(R.string.marking_check_code_blocked), MarkingChecker.getDialogMessage(blocked));
        // A refused code gets a title and a message but no check-request string.
        assertFalse(blocked.containsKey("arg_true_sign_code_check_req"));
    }

    @Test
    public void codeTheServiceDoesNotKnowIsNotFoundAndServiceErrorsAreNoVerdict() throws Exception {
        Bundle unknown = check("010460000000001121UNKNOWN");
        assertEquals(LibApp.getContext().getString(R.string.marking_check_code_not_found), MarkingChecker.getDialogMessage(unknown));
        // Not found is a verdict, so it is not reported as unverified.
        assertFalse(MarkingChecker.hasNotVerificationMessage(unknown));
        // Error code 5 of a code it knows: the service could not verify it.
        assertTrue(MarkingChecker.hasNotVerificationMessage(check("010460000000001121BADCODE")));
    }

    @Test
    public void emptyCodeIsAnsweredAtOnceWithoutARequest() throws Exception {
        backend.stop();
        Bundle[] answer = new Bundle[1];
        // The answer is read without idling the looper, so the callback must already have run
        // inside this call.
        MarkingChecker.requestMarkCheck("", 0, "", new Bundle(), "test", result -> answer[0] = result.getArgs());
        assertEquals(LibApp.getContext().getString(R.string.marking_check_code_empty), MarkingChecker.getDialogMessage(answer[0]));
    }
}

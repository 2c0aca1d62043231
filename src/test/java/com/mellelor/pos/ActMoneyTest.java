/*
 * Tests ActMoney, the cash in and cash out form, under Robolectric against a per-test BackendStub
 * that the setup signs in to by writing the login preferences directly and then syncing. Each test
 * builds the form from an intent holding a Payment and the register id, types an amount and
 * description, taps save and idles until the form finishes. The checks read the backend's orders
 * collection, CacheManager's queue of unsent orders, or, in ATOL mode 0, the driver's cash
 * counter.
 */
package com.mellelor.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.atol.AtolUtils;
import app.model.Payment;
import com.mellelor.pos.lib.DeviceMode;
import com.mellelor.pos.lib.LibApp;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import ru.atol.drivers10.fptr.Fptr;
import stubs.backend.BackendStub;
import types.EntryType;
import types.TypeCode;
import w0.CacheManager;

@RunWith(RobolectricTestRunner.class)
public class ActMoneyTest {

    private BackendStub backend;

    @Before
    public void signInAndSync() throws Exception {
        backend = BackendStub.start();
        // Writing the preferences and reloading the API host replaces the sign-in screen.
        LibApp.getPreferences().edit().putString("api_server_setting", backend.baseUrl())
                .putString("pref_login", "cashier@shop.test").putString("pref_pass", "cashier-pass")
                .putString("pref_client", "company-1").putString("pref_user", "user-cashier").commit();
        LibApp.reloadApiHost();
        CacheManager.init(RuntimeEnvironment.getApplication(), "company-1");
        MainScreenTests.sync();
    }

    @After
    public void stopBackend() {
        backend.stop();
        CacheManager.saveNoSendOrders(new java.util.HashSet()); // the queue outlives the test in CacheManager
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep gives background work time between looper idles.
        Thread.sleep(10);
    }

    private static ActMoney open(TypeCode type, Integer action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActMoney.class)
                .putExtra("arg_object", new Payment(type)).putExtra("arg_register_id", "register-1");
        // The action extra is added only when one is given.
        if (action != null) intent.putExtra("arg_action", action);
        return Robolectric.buildActivity(ActMoney.class, intent).setup().get();
    }

    /** Types the amount and description, taps save and waits for the process dialog's result. */
    private static ActMoney saveCashIn() throws InterruptedException {
        return save(EntryType.DEBIT, "150");
    }

    private static ActMoney save(EntryType type, String amount) throws InterruptedException {
        ActMoney form = open(new TypeCode(type), null);
        ((EditText) form.findViewById(R.id.entry_operation_amount)).setText(amount);
        ((EditText) form.findViewById(R.id.entry_description)).setText("float");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Up to 1000 rounds of idle and sleep, about ten seconds at least, before the caller
        // checks isFinishing.
        for (int i = 0; i < 1000 && !form.isFinishing(); i++) {
            idle();
        }
        return form;
    }

    @Test
    public void cashInIsPostedToTheBackendAndClosesTheForm() throws Exception {
        ActMoney form = saveCashIn();
        assertTrue("the form stays open", form.isFinishing());
        JSONArray orders = backend.collection("company-1", "orders");
        assertEquals(1, orders.length());
        assertEquals(150, orders.getJSONObject(0).getDouble("sum"), 0.001);
        assertEquals(new TypeCode(EntryType.DEBIT).getCode(), orders.getJSONObject(0).getString("type"));
        // A posted order leaves nothing queued to send later.
        assertFalse(CacheManager.hasNoSendOrders());
    }

    @Test
    public void cashInWithTheBackendUnreachableIsKeptToSendLater() throws Exception {
        // Stopped before the save, so the post fails and the order is queued.
        backend.stop();
        ActMoney form = saveCashIn();
        assertTrue("the form stays open", form.isFinishing());
        assertTrue(CacheManager.hasNoSendOrders());
    }

    /** ATOL (mode 0): a cash-in (MoneyFragment's debit card) puts the sum into the register's drawer, a cash-out (credit) takes it out. */
    @Test
    public void cashInRaisesAndCashOutLowersTheRegistersCash() throws Exception {
        DeviceMode.setMode(0);
        Fptr register = (Fptr) AtolUtils.getDriver(RuntimeEnvironment.getApplication());
        boolean[] opened = new boolean[1];
        // The cash counter is only checked once a shift is open on the register.
        AtolUtils.openShiftAsync(RuntimeEnvironment.getApplication(), "Anna", new AtolUtils.OperationCallback() {
            @Override
            public void onSuccess() {
                opened[0] = true;
            }

            @Override
            public void onError(int error, String errorDescription) {
            }
        });
        for (int i = 0; i < 1000 && !opened[0]; i++) {
            idle();
        }
        assertTrue("the shift is not open", opened[0]);
        long before = register.cash(); // the driver is one per process
        assertTrue("the form stays open", saveCashIn().isFinishing());
        // 150 in gives 15000, so the counter is in hundredths.
        assertEquals(before + 15000, register.cash());
        assertTrue("the form stays open", save(EntryType.CREDIT, "40").isFinishing());
        // 40 out takes 4000: 15000 - 4000 = 11000 above the starting cash.
        assertEquals(before + 11000, register.cash());
    }
}

package payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import paxpsp.stub.PspPaymentActivity;
import paymentdata.PurchaseRequest;
import paymentdata.TransactionResponse;

/** A card payment through the PAX PSP app (an intent-based terminal), as MainFragment.startPspPayment starts it and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class PspPaymentTest {

    @Test
    public void purchaseThroughTheTerminalAppComesBackPaid() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName terminal = new ComponentName("com.pax.psptieto", PspPaymentActivity.class.getName());
        pm.addActivityIfNotPresent(terminal);
        IntentFilter filter = new IntentFilter("android.pax.payment.purchase");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(terminal, filter);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        PaymentClient client = PaymentClientFactory.create();
        PurchaseRequest request = new PurchaseRequest();
        request.setAmount(1250);
        request.setAction("android.pax.payment.purchase");
        request.setPackageName("com.pax.psptieto");
        client.send(host, request);

        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(terminal.getClassName(), host.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        Activity app = Robolectric.buildActivity(PspPaymentActivity.class, new Intent(started.intent).setComponent(terminal)).create().get();
        TransactionResponse response = (TransactionResponse) client.parseResponse(started.requestCode,
                shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        assertEquals(0, response.getResultCode());
        assertFalse(response.getRrn().isEmpty());
    }
}

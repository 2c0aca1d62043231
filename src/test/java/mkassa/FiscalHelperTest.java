package mkassa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import app.model.Document;
import app.model.DocumentItem;
import app.model.Product;
import java.util.HashMap;
import mkassa.stub.MKassaActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import types.DocumentParams;
import types.DocumentType;

/** The mKassa app (mode 12) reached by the intents the app builds, answered by its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FiscalHelperTest {

    private static void installApp() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(RuntimeEnvironment.getApplication(), MKassaActivity.class);
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(FiscalHelper.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
    }

    /** Runs the app on the intent and gives back its result's extras. */
    private static Bundle run(Intent intent) {
        Activity app = Robolectric.buildActivity(MKassaActivity.class,
                new Intent(intent).setClass(RuntimeEnvironment.getApplication(), MKassaActivity.class)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        return shadowOf(app).getResultIntent().getExtras();
    }

    /**
     * The fiscal number is null for a sale and the sale's id for a return.
     */
    private static Document document(DocumentType type, String fiscalNumber) throws Exception {
        Document doc = new Document(new DocumentParams(type));
        DocumentItem item = new DocumentItem(Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5}")));
        item.setQuantity(4);
        doc.getItems().add(item);
        doc.setFiscalNumber(fiscalNumber);
        doc.recalculate();
        return doc;
    }

    @Test
    public void shiftSaleAndReturnThroughTheApp() throws Exception {
        installApp();
        // A bare Activity is enough as host; its shadow records the intent start launches, which
        // is then run by hand.
        Activity host = Robolectric.buildActivity(Activity.class).create().get();
        FiscalHelper.start(host); // OpenShiftDialog
        Intent open = shadowOf(host).getNextStartedActivity();
        Bundle opened = run(open);
        assertTrue(String.valueOf(opened.getStringArrayList("errors")), opened.getBoolean("isSuccess"));

        Bundle sale = run(FiscalHelper.createIntent(host, document(DocumentType.SALE, null), DocumentType.SALE)); // MainFragment
        assertTrue(sale.getBoolean("isSuccess"));
        // data is read as a HashMap, and its id is the fiscal number the return must name.
        String saleId = (String) ((HashMap) sale.getSerializable("data")).get("id");

        // ActReturnBySale: the return names the sale by its fiscal number
        Bundle refund = run(FiscalHelper.createIntent(host, document(DocumentType.RETURN_SALE, saleId), DocumentType.RETURN_SALE));
        assertTrue(refund.getBoolean("isSuccess"));
        assertNotNull(((HashMap) refund.getSerializable("data")).get("url"));

        // The intent built from the context alone closes the shift, which the next sale proves by
        // failing.
        assertTrue(run(FiscalHelper.createIntent(host)).getBoolean("isSuccess")); // ShiftFragment, CurrentShiftDialog
        Bundle late = run(FiscalHelper.createIntent(host, document(DocumentType.SALE, null), DocumentType.SALE));
        assertFalse(late.getBoolean("isSuccess"));
        // joinErrors must give the single error's text unchanged.
        assertEquals("The shift is not open", FiscalHelper.joinErrors(late.getStringArrayList("errors")));
    }

    @Test
    public void withoutTheAppNoIntentIsMade() throws Exception {
        // With no activity answering ACTION, both overloads return null instead of an intent.
        assertNull(FiscalHelper.createIntent(RuntimeEnvironment.getApplication(), document(DocumentType.SALE, null), DocumentType.SALE));
        assertNull(FiscalHelper.createIntent(RuntimeEnvironment.getApplication()));
    }
}

/*
 * Runs the register helper's static calls through a shift, a sale, cash moves, a return and
 * reports, and checks that each answer comes back without an error code. Each call gets its own
 * Answer, which the main looper fills through one of its callbacks and which the test polls until
 * it is done. The count of documents not yet sent is read before and after the sequence, and the
 * difference must equal the number of fiscal documents printed. A second test checks that a
 * refused withdrawal gives the caller the driver's numeric code and text unchanged.
 */
package app.atol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Product;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import types.DocumentParams;
import com.mellelor.pos.MainScreenTests;
import types.DocumentType;

/** The ATOL register as the app drives it, answered by the driver stand-in (stubs/devices/ru/atol). */
@RunWith(RobolectricTestRunner.class)
public class AtolUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** One answer of the driver; AtolUtils delivers it on the main looper. */
    static class Answer implements AtolUtils.OperationCallback, AtolUtils.JsonCallback {
        /**
         * Every callback sets done, so await() ends on success, on JSON and on error alike. error
         * stays null unless onError ran, and that is the only thing ok() checks.
         */
        boolean done;
        Integer error;
        String description;
        JSONObject json;

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onJsonReceived(JSONObject json) {
            this.json = json;
            done = true;
        }

        @Override
        public void onError(int error, String description) {
            this.error = error;
            this.description = description;
            done = true;
        }

        /**
         * Blocks until a callback has set done, using MainScreenTests.await to poll the flag, and
         * returns this so the call can be chained.
         */
        Answer await() throws InterruptedException {
            MainScreenTests.await(() -> done);
            return this;
        }

        /**
         * Waits first, then fails with the code and text in the message if onError was called; a
         * JSON answer passes like a plain success.
         */
        Answer ok() throws InterruptedException {
            await();
            assertNull(error + " " + description, error);
            return this;
        }
    }

    /**
     * Builds a one-line document: 4 units at 2.5 make 10, paid by a single payment of 10.
     * recalculate() brings the totals into line with the item and payment before the document is
     * printed.
     */
    private static Document document(DocumentType type) throws Exception {
        Document doc = new Document(new DocumentParams(type));
        DocumentItem item = new DocumentItem(Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5}")));
        item.setQuantity(4);
        item.setPrice(2.5);
        doc.getItems().add(item);
        doc.getPayments().add(new DocumentPayment(null, 10, "", "", "", "", 1));
        doc.recalculate();
        return doc;
    }

    /**
     * The status query answers through onJsonReceived, so json is set once ok() returns;
     * notSentCount is read from its nested status object.
     */
    private int documentsNotSent() throws Exception {
        Answer status = new Answer();
        AtolUtils.queryOfdExchangeStatus(context, status); // ActKktSettingsAtol's status button
        status.ok();
        return status.json.getJSONObject("status").getInt("notSentCount");
    }

    @Test
    public void shiftSaleReturnCashAndReportsGoThroughTheDriver() throws Exception {
        Answer answer = new Answer();
        AtolUtils.printReportForOperator(context, "Anna", answer); // the driver is one per process: start with no shift
        answer.ok();
        // The baseline is read after that closing report, so only the documents this test prints
        // are counted at the end.
        int before = documentsNotSent();
        answer = new Answer();
        AtolUtils.openShiftAsync(context, "Anna", answer); // OpenShiftDialog
        answer.ok();
        answer = new Answer();
        AtolUtils.printReceiptNoList(context, document(DocumentType.SALE), true, answer); // MainFragment
        answer.ok();
        answer = new Answer();
        AtolUtils.cashIncome(context, 50, answer); // ActMoney
        answer.ok();
        answer = new Answer();
        AtolUtils.cashOutcome(context, 20, answer);
        answer.ok();
        answer = new Answer();
        AtolUtils.printReceipt(context, document(DocumentType.RETURN_SALE), null, true, answer); // ActReturnBySale
        answer.ok();
        answer = new Answer();
        AtolUtils.printXReportAsync(context, answer); // ShiftDetailFragment2
        answer.ok();
        answer = new Answer();
        AtolUtils.printReportForOperator(context, "Anna", answer); // CurrentShiftDialog / ShiftFragment: Z
        answer.ok();
        // shift, sale, return and Z are fiscal documents; cash moves and the X report are not
        assertEquals(before + 4, documentsNotSent());
    }

    @Test
    public void aDriverRefusalReachesTheCallerWithItsCodeAndText() throws Exception {
        Answer open = new Answer();
        AtolUtils.openShiftAsync(context, "Anna", open); // an open shift counts as opened
        open.ok();
        Answer answer = new Answer();
        // The amount is far above the cash the shown operations put in, so the driver refuses the
        // withdrawal. await() is used here instead of ok() because an error is the expected
        // answer.
        AtolUtils.cashOutcome(context, 1000000, answer);
        answer.await();
        // The boxed Integer 8 is compared so that a null error fails clearly rather than by
        // unboxing.
        assertEquals(Integer.valueOf(8), answer.error);
        assertEquals("Not enough cash", answer.description);
    }
}

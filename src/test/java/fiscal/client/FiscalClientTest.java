/*
 * Exercises the static FiscalClient against a LAN register stub started fresh for each test, with
 * host, login and password set to match the stub. The nested Answer records whichever callback
 * arrives and lets a test wait on it, so calls run one at a time in a fixed order. The drawer
 * total and the document list live in the stub, so later calls depend on earlier ones within a
 * test. The last test stops the stub to see how an unreachable register is reported.
 */
package fiscal.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.model.Account;
import app.model.Document;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Product;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.fiscal.LanRegisterStub;
import types.DocumentParams;
import com.mellelor.pos.MainScreenTests;
import types.DocumentType;

@RunWith(RobolectricTestRunner.class)
public class FiscalClientTest {

    private LanRegisterStub register;
    private final Context context = RuntimeEnvironment.getApplication();

    /** One answer of the register; the client delivers it on the main looper. */
    static class Answer implements FiscalClient.ReceiptCallback, FiscalClient.Callback {
        /**
         * Every callback sets done, so await ends on success or error alike. code stays null on
         * success, which is what ok() checks.
         */
        boolean done;
        String code;
        String message;
        JSONObject response;

        @Override
        public void onError(String code, String message) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void onSuccess() {
            done = true;
        }

        @Override
        public void onSuccess(JSONObject response) {
            this.response = response;
            done = true;
        }


        Answer await() throws InterruptedException {
            // Waits through MainScreenTests.await until one of the callbacks has set done.
            MainScreenTests.await(() -> done);
            return this;
        }

        Answer ok() throws InterruptedException {
            await();
            // If the call failed, the register's code and text become the failure message.
            assertNull(code + " " + message, code);
            return this;
        }
    }

    @Before
    public void pointAtRegister() throws Exception {
        register = LanRegisterStub.start("service", "secret");
        // FiscalClient's settings are static, so they are reset before every test to match the new
        // stub.
        FiscalClient.setHost(register.host());
        FiscalClient.setLogin("service");
        FiscalClient.setPassword("secret");
    }

    @After
    public void stopRegister() {
        register.stop();
    }

    /**
     * One item, 4 at 2.5, makes a total of 10 after recalculate. A cash line with no account and a
     * card line with account a2 are added only when their amount is positive, so document(SALE, 4,
     * 6) splits the 10 into 4 cash and 6 card.
     */
    private static Document document(DocumentType type, double cash, double card) throws Exception {
        Document doc = new Document(new DocumentParams(type));
        DocumentItem item = new DocumentItem(Product.fromJson(new JSONObject("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5}")));
        item.setQuantity(4);
        doc.getItems().add(item);
        if (cash > 0) doc.getPayments().add(new DocumentPayment(null, cash, "", "", "", "", 1));
        if (card > 0) doc.getPayments().add(new DocumentPayment(new Account("a2", "Bank"), card, "", "", "", "", 2));
        doc.recalculate();
        return doc;
    }

    @Test
    public void shiftSaleReturnCashAndReportsGoThroughTheRegister() throws Exception {
        Answer open = new Answer();
        FiscalClient.printReportOne(open); // OpenShiftDialog: the register's shift
        open.ok();

        Answer sale = new Answer();
        FiscalClient.sendReceipt(document(DocumentType.SALE, 10, 0), sale); // MainFragment
        sale.ok();

        Answer debit = new Answer();
        FiscalClient.debit(context, 50, "Anna", debit); // ActMoney cash in
        debit.ok();
        Answer credit = new Answer();
        FiscalClient.credit(context, 20, "Anna", credit); // cash out
        credit.ok();

        Answer refund = new Answer();
        FiscalClient.sendDocument(document(DocumentType.RETURN_SALE, 10, 0), null, refund); // ActReturnBySale
        refund.ok();
        // By the refund, the register holds four documents, and parseResult must read "4" from the
        // refund's answer.
        assertEquals("4", FiscalClient.parseResult(refund.response));
        assertEquals("SN0000001", FiscalClient.getSerialNumber()); // the receipt header comes with the answer
        assertEquals("Demo Shop", FiscalClient.getCompanyName());

        Answer x = new Answer();
        FiscalClient.printReportTen(x); // ShiftDetailFragment2
        x.ok();
        Answer z = new Answer();
        FiscalClient.printReportZero(z); // CurrentShiftDialog / ShiftFragment close the shift
        z.ok();

        // The stub keeps 4 documents from the 7 calls; the first has an "F" key and the last an
        // "R" key. The JSON text of the whole list is the failure message of the last check.
        JSONObject docs = new JSONObject().put("list", register.documents());
        assertEquals(4, register.documents().length());
        assertTrue(register.documents().getJSONObject(0).has("F"));
        assertTrue(register.documents().getJSONObject(3).has("R"));
        // The cash-out of 20 must appear as an IO entry with a sum of -20.
        assertTrue(docs.toString(), docs.toString().contains("\"IO\":{\"sum\":-20}"));
    }

    @Test
    public void onlyTheCashPartOfASaleGoesIntoTheDrawer() throws Exception {
        Answer sale = new Answer();
        // The 10 is paid as 4 cash and 6 card, so only 4 may be counted into the drawer.
        FiscalClient.sendDocument(document(DocumentType.SALE, 4, 6), null, sale);
        sale.ok();
        // 4 cash + 6 card: with all of it counted as card the drawer would hold no cash, and
        // taking the 4 out would fail.
        Answer credit = new Answer();
        FiscalClient.credit(context, 4, "Anna", credit);
        credit.ok();
    }

    @Test
    public void aRegisterRefusalComesWithItsTextAndAnUnreachableRegisterWithMinusOne() throws Exception {
        Answer credit = new Answer();
        FiscalClient.credit(context, 20, "Anna", credit); // the drawer is empty
        credit.await();
        // The register's refusal reaches onError as its own code, "12", and its text.
        assertEquals("12", credit.code);
        assertEquals("Not enough cash in the drawer", credit.message);

        // With the stub stopped, the request cannot connect, and the client reports the code "-1"
        // instead of a register code.
        register.stop();
        Answer sale = new Answer();
        FiscalClient.sendDocument(document(DocumentType.SALE, 10, 0), null, sale);
        sale.await();
        assertEquals("-1", sale.code);
    }
}

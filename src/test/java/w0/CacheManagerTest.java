/*
 * Checks that CacheManager keeps each account's documents, catalogue, clients, company data,
 * registers and shifts in files that outlast a restart and stay apart from other accounts. Every
 * test calls init with its own account name, writes through CacheManager, then calls reopen and
 * reads the data back through lookup methods. Each assertion therefore covers both the saving and
 * the loading. reopen moves to a second name and back, so the second init is a change of account
 * rather than a repeat of the current one.
 */
package w0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Account;
import app.model.Client;
import app.model.Client2;
import app.model.Company;
import app.model.Document;
import app.model.OrderItem;
import app.model.Shift;
import app.model.DocumentItem;
import app.model.DocumentPayment;
import app.model.Product;
import app.model.Store;
import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;
import types.PaymentType;
import types.PaymentTypeInfo;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Opens the account's store again, as a new start does: the data come back from the files. */
    private void reopen(String account) {
        CacheManager.init(context, account + "_other");
        CacheManager.init(context, account);
    }

    private static Product product(String json) throws Exception {
        return Product.fromJson(new JSONObject(json));
    }

    @Test
    public void documentWithItemsAndPaymentsComesBackAfterTheStoreIsOpenedAgain() throws Exception {
        CacheManager.init(context, "shop1");
        // The sale's source is a store-type contragent, so the source's name is part of what must
        // survive the reload.
        Document doc = new Document(new DocumentParams(DocumentType.SALE));
        doc.setSource(new Client2("s1", "Main store", new ContragentInfo(ContragentKind.STORE)));
        DocumentItem item = new DocumentItem(product("{\"_id\":\"p1\",\"name\":\"Tea\",\"price\":2.5}"));
        item.setQuantity(4);
        doc.getItems().add(item);
        // The payment of 10 goes to an account of the register payment type. The empty strings and
        // the 0 fill the remaining constructor arguments.
        doc.getPayments().add(new DocumentPayment(new Account("a1", "Cash", new PaymentTypeInfo(PaymentType.REGISTER)),
                10, "", "", "", "", 0));
        // recalculate derives the total from the items: 4 × 2.5 = 10, the value asserted after the
        // reload.
        doc.recalculate();
        CacheManager.addOrUpdateDocument(doc);

        // Another account sees none of shop1's documents, which shows that documents are stored
        // per account.
        CacheManager.init(context, "shop2");
        assertTrue(CacheManager.getDocuments().isEmpty());
        reopen("shop1");

        List<Document> docs = CacheManager.getDocuments();
        assertEquals(1, docs.size());
        Document back = docs.get(0);
        assertEquals(doc.getUuid(), back.getUuid());
        assertEquals(DocumentType.SALE, back.getParams().getType());
        assertEquals("Main store", back.getSource().getName());
        assertEquals("Tea", back.getItems().get(0).getProduct().getName());
        assertEquals(10.0, back.getTotal(), 0.001);
        assertEquals("a1", back.getPayments().get(0).getAccount().getId());
        // getAccount is cast to Account to reach its payment type, which must come back from the
        // stored data as REGISTER.
        assertEquals(PaymentType.REGISTER, ((Account) back.getPayments().get(0).getAccount()).getTypeInfo().getType());
        // A document that is not yet marked synced counts as unsent.
        assertTrue(CacheManager.hasUnsentDocuments());

        back.setSynced(true);
        // Saving a document with the same uuid again replaces it. After the reload there is still
        // one document, and nothing is unsent.
        CacheManager.addOrUpdateDocument(back);
        reopen("shop1");
        assertEquals(1, CacheManager.getDocuments().size());
        assertFalse(CacheManager.hasUnsentDocuments());
    }

    @Test
    public void productsAreFoundByBarcodeCategoryAndSearchText() throws Exception {
        CacheManager.init(context, "catalog");
        ArrayList<Product> products = new ArrayList<>(Arrays.asList(
                product("{\"_id\":\"g1\",\"name\":\"Drinks\",\"type\":3}"),
                product("{\"_id\":\"p1\",\"name\":\"Green tea\",\"barcode\":\"4600001\",\"parent\":\"g1\",\"categories\":[\"c1\"]}"),
                product("{\"_id\":\"p2\",\"name\":\"Black coffee\",\"barcode\":\"4600002\",\"score\":5}")));
        CacheManager.saveProducts(products, true);
        reopen("catalog");

        // Barcode lookup returns a list. An unknown barcode gives null rather than an empty list,
        // as the next line checks.
        assertEquals("p1", ((Product) CacheManager.getProductsByBarcode("4600001").get(0)).getId());
        assertNull(CacheManager.getProductsByBarcode("999"));
        assertEquals(1, CacheManager.getProductsByCategory("c1").size());
        // Groups are kept out of the category lists; products without a category are "uncategorised".
        assertEquals("p2", ((Product) CacheManager.getProductsByCategory("category_uncategorised").get(0)).getId());
        // Token search goes by the words of a name: "coffee" finds only the coffee, and "tea"
        // finds only the green tea.
        assertEquals("p2", ((Product) CacheManager.getProductsByToken("coffee").get(0)).getId());
        assertEquals(1, CacheManager.getProductsByToken("tea").size());
        // The group g1 (type 3) is left out, so two of the three saved products remain.
        assertEquals(2, CacheManager.getNonGroupProducts().size());
        // Looking up the code g1 gives p1, the product whose parent is g1.
        assertEquals("p1", ((Product) CacheManager.getProductsByCode("g1").get(0)).getId());
    }

    @Test
    public void clientsAreAddedChangedAndRemoved() throws Exception {
        CacheManager.init(context, "clients");
        Client anna = Client.fromJson(new JSONObject("{\"_id\":\"c1\",\"name\":\"Anna\",\"code\":\"777\",\"discount\":5}"));
        CacheManager.addOrUpdateClient(anna);
        CacheManager.addOrUpdateClient(Client.fromJson(new JSONObject("{\"_id\":\"c2\",\"name\":\"Boris\",\"code\":\"888\"}")));
        // A copy of the first client with a new discount is saved under the same id and replaces
        // the stored one. Two clients remain, and the discount reads 10.
        Client changed = new Client(anna);
        changed.setDiscount(10);
        CacheManager.addOrUpdateClient(changed);
        reopen("clients");

        assertEquals(2, CacheManager.getClients().size());
        assertEquals(10.0, CacheManager.getClientByCode("777").getDiscount(), 0);
        // updateClient reports true only for a client that is already stored. c9 was never added,
        // so it gives false.
        assertTrue(CacheManager.updateClient(changed));
        assertFalse(CacheManager.updateClient(new Client("c9", "Nobody")));

        // removeClient takes the client's code, 888, not its id c2.
        CacheManager.removeClient("888");
        reopen("clients");
        assertEquals(1, CacheManager.getClients().size());
        assertNull(CacheManager.getClientByCode("888"));

        // A loyalty customer is saved under a temporary id, then replaced once the server gives it an id.
        Client temp = new Client("prefix_temp_id1", "Uds customer");
        temp.setExternalId("uds-42");
        CacheManager.addOrUpdateClient(temp);
        assertEquals("prefix_temp_id1", CacheManager.findClientByExternalId("uds-42").getId());
        // The stored entry still has the temporary id, so it is removed by its external id before
        // the client is added again under c3. Afterwards there are still two clients.
        temp.setId("c3");
        CacheManager.removeClientByExternalId("uds-42");
        CacheManager.addOrUpdateClient(temp);
        reopen("clients");
        assertEquals(2, CacheManager.getClients().size());
        assertEquals("c3", CacheManager.findClientByExternalId("uds-42").getId());
    }

    @Test
    public void storeNamesCompanyAndExternalFilesAreKeptPerAccount() throws Exception {
        CacheManager.init(context, "company");
        CacheManager.saveStores(new ArrayList<>(Arrays.asList(new Store("s1", "Main store"))));
        // The store name is found straight after saveStores, with no reload.
        assertEquals("Main store", CacheManager.getStoreNameById("s1"));

        // The company carries a timezone, a default flag and a list of details, and all of them
        // must come back through toJson after the reload.
        JSONObject json = new JSONObject("{\"_id\":\"co1\",\"name\":\"Shop LLC\",\"timezone\":3,\"default\":true,"
                + "\"daily_email_report\":true,\"details\":[{\"key\":\"iban\",\"value\":\"UA01\"}]}");
        CacheManager.saveCompany(Company.PARSER.fromJson(json));
        CacheManager.saveAccounts(new ArrayList<>(Arrays.asList(new Account("a1", "Cash", new PaymentTypeInfo(PaymentType.REGISTER)))));
        reopen("company");
        assertEquals(PaymentType.REGISTER, ((Account) CacheManager.getAccounts().get(0)).getTypeInfo().getType());
        Company company = CacheManager.getCompany();
        assertEquals("co1", company.getId());
        JSONObject back = company.toJson();
        assertEquals(3, back.getInt("timezone"));
        assertTrue(back.getBoolean("default"));
        assertEquals("UA01", back.getJSONArray("details").getJSONObject(0).getString("value"));

        // clearCache reports true and removes the file from the external cache folder.
        assertTrue(CacheManager.hasCacheFile("cache_company"));
        assertTrue(CacheManager.clearCache("cache_company"));
        assertFalse(new File(CacheManager.getExternalCacheDir(), "cache_company").exists());
        // No sync has been recorded in this account, so the text reads "Never".
        assertEquals("Never", CacheManager.getSyncTimestampText());
    }

    @Test
    public void registersAndShiftsComeBackFromTheirJson() throws Exception {
        CacheManager.init(context, "shifts");
        // The register names its store and its account. getAccountIdForRegister answers with the
        // account a1 taken from "_account".
        CacheManager.saveRegisters(new ArrayList<>(Arrays.asList(OrderItem.fromJson(new JSONObject(
                "{\"_id\":\"r1\",\"name\":\"Till 1\",\"_store\":\"s1\",\"_account\":\"a1\",\"users\":{\"olga\":\"Olga\"}}")))));
        // sh1 has no closed_at and no total. sh0 is closed, with a total of 12.5.
        CacheManager.saveShifts(new ArrayList<>(Arrays.asList(
                Shift.fromJson(new JSONObject("{\"_id\":\"sh1\",\"number\":\"7\",\"_register\":\"r1\",\"opened_at\":1000}")),
                Shift.fromJson(new JSONObject("{\"_id\":\"sh0\",\"number\":\"6\",\"opened_at\":500,\"closed_at\":900,\"total\":12.5}")))));
        reopen("shifts");

        assertEquals(1, CacheManager.getRegisters().size());
        assertEquals("a1", CacheManager.getAccountIdForRegister("r1"));
        assertEquals("Till 1", CacheManager.getRegisterName("r1"));
        assertEquals(2, CacheManager.getShifts().size());
        Shift open = CacheManager.getShift("sh1");
        assertFalse(open.isClosed());
        // An open shift without a total gives null, not 0.
        assertNull(open.getTotal());
        assertEquals(12.5, CacheManager.getShift("sh0").getTotal(), 0);
    }
}

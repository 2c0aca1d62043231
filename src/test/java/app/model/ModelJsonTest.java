/*
 * Checks that model classes write back the JSON they read, and that a document's payments become
 * fiscal payment lines. Round trips are compared through canonical(), which turns objects into
 * sorted maps, arrays into ordered lists and every number into a double. Key order and
 * int-versus-double writing therefore do not count, while any dropped, added or changed field
 * fails. A full Document with parties, one item carrying a product, one payment with its account
 * and a result block goes through fromJson and toJson. So do a Client and an Integration read by
 * its PARSER. The payment test builds a sale of 7.5 paid with 10 and 5, and counts the lines
 * created with and without change.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {

    /**
     * assertEquals on the canonical trees prints both sides when they differ.
     */
    private static void assertSameJson(JSONObject expected, JSONObject actual) throws Exception {
        assertEquals(canonical(expected), canonical(actual));
    }

    /** Keys sorted and numbers as doubles, so that equal JSON gives equal values. */
    private static Object canonical(Object value) throws Exception {
        // Each value is canonicalised recursively; the TreeMap keeps keys sorted so both sides
        // print in the same order, while map equality itself already ignores order.
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            TreeMap<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, canonical(json.get(key)));
            }
            return map;
        }
        // Arrays keep their order, so reordered elements fail the comparison.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(canonical(array.get(i)));
            }
            return list;
        }
        // "price":3 may come back as 3 or 3.0, and 1700000000 as an Integer or a Long; all become
        // the same double. Strings, booleans and other values are returned unchanged.
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }

    @Test
    public void modelsWriteBackTheJsonTheyRead() throws Exception {
        // The document literal fills nested parties, an item with its product, a payment with its
        // account and a result block, so the nested models fall under the same comparison.
        JSONObject document = new JSONObject("{\"_id\":\"d1\",\"uuid\":\"u1\",\"number\":\"12\",\"prefix\":\"A\","
                + "\"date\":1700000000,\"type\":1,"
                + "\"from\":{\"_id\":\"s1\",\"name\":\"Main\",\"type\":5},\"to\":{\"_id\":\"c1\",\"name\":\"Anna\",\"type\":1},"
                + "\"items\":[{\"uuid\":\"i1\",\"quantity\":2,\"price\":3,\"discount\":0,\"discount_amount\":0,\"tax_total\":0,"
                + "\"title\":\"Tea\",\"note\":\"\",\"marking_code\":\"\",\"total_quantity\":0,\"cost_price\":0,"
                + "\"bonus_amount\":0,\"bonus_percent\":0,\"excluded\":false,\"industry_value\":\"\",\"product\":" + productJson() + "}],"
                + "\"payments\":[{\"account\":{\"_id\":\"a1\",\"name\":\"Cash\",\"type\":{\"type\":1},\"include\":true,"
                + "\"use_terminal\":false,\"active\":true,\"archived\":false,\"balance\":0,\"edrpou\":\"\",\"tags\":[],"
                + "\"payment_providers\":[]},\"amount\":6,\"receipt_code\":\"\",\"card_mask\":\"\",\"rrn\":\"\",\"extra\":\"\",\"type\":0}],"
                + "\"discount\":0,\"discount_type\":\"\",\"total\":6,\"sent\":false,\"synced\":false,\"fiscalized\":false,"
                + "\"_shift\":\"sh1\",\"_register\":\"r1\",\"_account\":\"a1\",\"_staff\":\"u1\",\"staff_name\":\"Olga\","
                + "\"comment\":\"\",\"url\":\"\",\"fiscal_number\":\"\",\"fiscal_sign\":\"\",\"uds_code\":\"U7\","
                + "\"points\":1,\"session_key\":\"k1\",\"order_number\":\"\",\"tax_included\":true,\"cash_returned\":0,"
                + "\"card_returned\":0,\"shift_number\":\"3\",\"source_type\":\"\",\"message\":\"\",\"parent_doc_id\":\"\","
                + "\"operation_id\":\"\",\"discount_source\":\"\",\"loyalty_phone\":\"\",\"fiscal_data\":\"\","
                + "\"result\":{\"status\":true,\"result_code\":0,\"result_desc\":\"\",\"param_desc\":\"\"},"
                + "\"loyalty_subtotal\":6,\"loyalty_discount\":1,\"loyalty_amount_to_pay\":5,\"remaining_payment\":0,"
                + "\"received_amount\":6,\"change_amount\":0,\"balance\":0}");
        // fromJson then toJson must give the same tree; a field the model skips or writes under
        // another name fails here.
        assertSameJson(document, Document.fromJson(document).toJson());

        JSONObject client = new JSONObject("{\"_id\":\"c1\",\"name\":\"Anna\",\"code\":\"777\",\"phones\":[\"+100\"],"
                + "\"emails\":[],\"notes\":[],\"address\":\"\",\"discount\":5,\"saving_discount\":false,\"balance\":0,"
                + "\"bonus_balance\":0,\"credit_limit\":0,\"default\":false,\"locked\":false,\"deleted\":false,"
                + "\"external_id\":\"\",\"gender\":\"f\",\"birth_date\":0,\"loyalty_program\":\"\"}");
        assertSameJson(client, Client.fromJson(client).toJson());

        JSONObject integration = new JSONObject("{\"name\":\"bank\",\"type\":\"pay\",\"active\":true,\"version\":\"1\","
                + "\"settings\":{\"account_id\":\"a1\"},\"deleted\":false}");
        // Integration is read through its PARSER, and its settings object must survive the round
        // trip.
        Integration parsed = Integration.PARSER.parse(integration);
        assertSameJson(integration, parsed.toJson());
        // Parsing the written JSON a second time still yields account a1 from settings.account_id.
        assertEquals("a1", Integration.PARSER.parse(parsed.toJson()).getAccountId());
    }

    @Test
    public void documentPaymentsBecomeFiscalPaymentLinesWithTheChange() throws Exception {
        // A sale with total 7.5: the first payment is 10 with no account, and the second is 5 with
        // account a2 and card details.
        Document doc = new Document(new types.DocumentParams(types.DocumentType.SALE));
        doc.setTotal(7.5);
        doc.getPayments().add(new DocumentPayment(null, 10, "", "", "", "", 1));
        doc.getPayments().add(new DocumentPayment(new Account("a2", "Bank"), 5, "R1", "**1234", "rrn", "", 2));
        JSONArray lines = Payment.createPayments(doc, true);
        // One line per payment, cash then card, and a third line for the change.
        assertEquals(3, lines.length());
        Payment cash = Payment.fromJson(lines.getJSONObject(0));
        Payment card = Payment.fromJson(lines.getJSONObject(1));
        Payment change = Payment.fromJson(lines.getJSONObject(2));
        assertEquals(types.EntryType.DEBIT, cash.getTypeCode().getEntryType());
        assertTrue(cash.isCash() && !card.isCash());
        assertEquals("a2", card.getBankAccount().getId());
        assertTrue(change.isChange());
        // The payments exceed the total by 10 + 5 - 7.5 = 7.5, which the change line carries as
        // -7.5.
        assertEquals(-7.5, change.getSum(), 0.001);
        // With the flag false, only the two payment lines are made and no change line.
        assertEquals(2, Payment.createPayments(doc, false).length());
    }

    /**
     * The product literal is spliced into the item; it adds nested taxes, the prices and stocks
     * maps, attributes and a fiscal block to the round trip.
     */
    private static String productJson() {
        return "{\"_id\":\"p1\",\"name\":\"Tea\",\"code\":\"T1\",\"barcode\":\"4600001\",\"parent\":\"\",\"categories\":[\"c1\"],"
                + "\"type\":0,\"unit\":\"pcs\",\"price\":3,\"prices\":{\"s1\":3},\"stocks\":{\"s1\":10},\"total_stock\":10,"
                + "\"unlimited\":false,\"discount\":0,\"taxes\":[{\"_id\":\"t1\",\"name\":\"VAT\",\"code\":\"A\",\"rate\":20}],"
                + "\"images\":[],\"not_counted\":false,\"fixed_quantity\":false,\"separate_line\":false,"
                + "\"sold_without_stock\":false,\"weight\":false,\"marking_required\":false,\"decimals\":0,\"score\":0,"
                + "\"client_code\":\"\",\"components\":[],\"attributes\":{\"color\":\"green\"},\"stock_hidden\":false,"
                + "\"excise\":false,\"tax_system\":\"\",\"uktzed\":\"\",\"article\":\"\",\"marking_type\":\"\","
                + "\"fiscal\":{\"class_code\":\"\",\"vat\":{\"id\":0,\"code\":\"\",\"name\":\"\",\"value\":\"\"}}}";
    }
}

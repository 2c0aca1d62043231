package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment of a document: the account paid into, the amount and the card terminal's answer.
 * JSON: {"account": account JSON, "amount", "receipt_code", "card_mask", "rrn", "extra", "type"}.
 */
public class DocumentPayment implements Serializable {
    private final Account account;
    private final double amount;
    private final String receiptCode;
    private final String cardMask;
    private final String rrn;
    private final String extraJson;
    private final int type;

    public DocumentPayment(Account account, double amount, String receiptCode, String cardMask, String rrn,
            String extraJson, int type) {
        this.account = account;
        this.amount = amount;
        this.receiptCode = receiptCode;
        this.cardMask = cardMask;
        this.rrn = rrn;
        this.extraJson = extraJson;
        this.type = type;
    }

    public static DocumentPayment fromJson(JSONObject json) {
        return new DocumentPayment(Account.fromJson(json.optJSONObject("account")), json.optDouble("amount", 0),
                json.optString("receipt_code", ""), json.optString("card_mask", ""), json.optString("rrn", ""),
                json.optString("extra", ""), json.optInt("type"));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (account != null) {
            json.put("account", account.toJson());
        }
        json.put("amount", amount);
        json.put("receipt_code", receiptCode);
        json.put("card_mask", cardMask);
        json.put("rrn", rrn);
        json.put("extra", extraJson);
        json.put("type", type);
        return json;
    }

    public CashAccount getAccount() { return account; }
    public double getAmount() { return amount; }
    public String getReceiptCode() { return receiptCode; }
    public String getCardMask() { return cardMask; }
    public String getRrn() { return rrn; }
    public String getExtraJson() { return extraJson; }
    public int getType() { return type; }
    /** The cashless means that took the payment, its account's id, for a card payment (type 2); "" for cash. */
    public String getDescription() { return type == 2 && account != null ? account.getId() : ""; }

    /** The fiscal register's answer for the receipt this payment belongs to. */
    private String fiscalData = "";

    public void setFiscalData(String fiscalData) { this.fiscalData = fiscalData; }
}

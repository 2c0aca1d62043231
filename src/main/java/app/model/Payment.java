/*
 * Represents one money operation and turns it into the JSON lines sent for it. A Payment is built
 * in one of two ways. fromJson reads it from received JSON field by field, with defaults.
 * createPayments builds it from a Document, turning each DocumentPayment into a debit line, or a
 * credit line for a sale return, and optionally adding a negative change line. paymentLines
 * chooses between caller-given Payment objects and those derived lines. toJson writes the fields
 * back, leaving out the party and the bank account when they are absent.
 */
package app.model;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentSource;
import types.DocumentType;
import types.EntryType;
import types.TypeCode;

/**
 * A money operation (cash in, cash out, move between accounts): its type, the party it comes from,
 * the account it goes to, its category and sum. JSON, as the operation is sent: {"contragent":
 * party, "store" (the account id), "type": type code, "source": category code, "base", "date",
 * "status", "comment", "sum", "_register", "_shift", "cash", "uuid", "receipt_code", "card_mask", "rrn",
 * "extra", "bank_account", "client_ref", "printed", "terminal_id"}.
 */
public class Payment implements Serializable {
    /**
     * Set by every constructor and required by toJson, which writes its code.
     */
    private TypeCode typeCode;
    /**
     * The party the money comes from. It is written as "contragent" only when its kind is not
     * NONE.
     */
    private Client2 from;
    /**
     * Only its id is sent, as "store".
     */
    private Client2 to;
    private DocumentSource source;
    private String base = "";
    private long date;
    /**
     * Read through isStatus and set through setConfirmed.
     */
    private boolean status;
    private String comment = "";
    private double sum;
    private String registerId = "";
    private String shiftId = "";
    /**
     * staffId, staffName and externalId are neither read nor written by the JSON methods; only the
     * setters and the copy constructor carry them.
     */
    private String staffId = "";
    private String staffName = "";
    private String externalId = "";
    /**
     * True by default, so a line built without an explicit cash flag counts as cash, as the change
     * line in createPayments does.
     */
    private boolean cash = true;
    /**
     * A random id, replaced by fromJson when the JSON carries one.
     */
    private String uuid = UUID.randomUUID().toString();
    private String receiptCode = "";
    private String cardMask = "";
    private String rrn = "";
    private String extraJson = "";
    private Account bankAccount;
    private String clientRef = "";
    private boolean printed;
    private String terminalId = "";

    public Payment(TypeCode typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Copies each field. The party, target, source and bank account objects are shared with the
     * source, and the uuid is the same, so the copy stands for the same operation.
     */
    public Payment(Payment other) {
        typeCode = other.typeCode;
        from = other.from;
        to = other.to;
        source = other.source;
        base = other.base;
        date = other.date;
        status = other.status;
        comment = other.comment;
        sum = other.sum;
        registerId = other.registerId;
        shiftId = other.shiftId;
        staffId = other.staffId;
        staffName = other.staffName;
        externalId = other.externalId;
        cash = other.cash;
        uuid = other.uuid;
        receiptCode = other.receiptCode;
        cardMask = other.cardMask;
        rrn = other.rrn;
        extraJson = other.extraJson;
        bankAccount = other.bankAccount;
        clientRef = other.clientRef;
        printed = other.printed;
        terminalId = other.terminalId;
    }

    public static Payment fromJson(JSONObject json) {
        // A null JSON gives a null payment, so callers must check the result.
        if (json == null) return null;
        // The type is rebuilt from the string form of "type".
        Payment payment = new Payment(TypeCode.fromCode(json.optString("type")));
        payment.from = Client2.fromJson(json.optJSONObject("contragent"));
        // Only the account id travels in the JSON, so the rebuilt target has an empty name and the
        // ACCOUNT kind.
        payment.to = new Client2(json.optString("store", ""), "", new ContragentInfo(ContragentKind.ACCOUNT));
        // A missing "source" reads as code 0.
        payment.source = new DocumentSource(json.optInt("source"));
        payment.base = json.optString("base", "");
        payment.date = json.optLong("date", 0);
        payment.status = json.optBoolean("status", false);
        payment.comment = json.optString("comment", "");
        payment.sum = json.optDouble("sum", 0);
        payment.registerId = json.optString("_register", "");
        payment.shiftId = json.optString("_shift", "");
        // A missing "cash" reads as true, matching the field default.
        payment.cash = json.optBoolean("cash", true);
        // Keeps the random id when the JSON has no uuid.
        payment.uuid = json.optString("uuid", payment.uuid);
        payment.receiptCode = json.optString("receipt_code", "");
        payment.cardMask = json.optString("card_mask", "");
        payment.rrn = json.optString("rrn", "");
        payment.extraJson = json.optString("extra", "");
        // Without "bank_account" the argument is null. toJson leaves the key out only when this
        // field ends up null.
        payment.bankAccount = Account.fromJson(json.optJSONObject("bank_account"));
        payment.clientRef = json.optString("client_ref", "");
        payment.printed = json.optBoolean("printed", false);
        payment.terminalId = json.optString("terminal_id", "");
        return payment;
    }

    /** The given Payment lines as JSON or, when none are given, the document's own (createPayments with the change). */
    public static JSONArray paymentLines(Document document, List<?> payments) throws JSONException {
        // A null list and an empty list both fall back to the document's own payments, including
        // the change.
        if (payments == null || payments.isEmpty()) {
            return createPayments(document, true);
        }
        JSONArray lines = new JSONArray();
        for (Object payment : payments) {
            // Each element must be a Payment; any other type fails with a ClassCastException.
            lines.put(((Payment) payment).toJson());
        }
        return lines;
    }

    /**
     * The document's payments as payment lines (debit for a sale, credit for a return), cash lines
     * for cash payments; with withChange, the change over the total as one more cash line with a
     * negative sum.
     */
    public static JSONArray createPayments(Document document, boolean withChange) {
        JSONArray array = new JSONArray();
        // Only RETURN_SALE produces credit lines; every other document type produces debit lines.
        EntryType entryType = document.getParams().getType() == DocumentType.RETURN_SALE ? EntryType.CREDIT : EntryType.DEBIT;
        try {
            for (DocumentPayment documentPayment : document.getPayments()) {
                Payment payment = new Payment(new TypeCode(entryType));
                payment.sum = documentPayment.getAmount();
                // Only DocumentPayment type 1 counts as cash; for example, a card payment of type
                // 2 gives a line with cash false.
                payment.cash = documentPayment.getType() == 1;
                payment.receiptCode = documentPayment.getReceiptCode();
                payment.cardMask = documentPayment.getCardMask();
                payment.rrn = documentPayment.getRrn();
                payment.extraJson = documentPayment.getExtraJson();
                // getAccount is declared as CashAccount, so the value is cast to store it as the
                // bank account.
                payment.bankAccount = (Account) documentPayment.getAccount();
                // Every line, including the change line, takes the document's timestamp.
                payment.date = document.getTimestamp();
                array.put(payment.toJson());
            }
            // Only a positive change adds a line. For example, with a payment of 1000 and a change
            // of 150, the lines carry 1000 and -150. The second line counts as cash by the field
            // default and has no bank account.
            if (withChange && document.getChange() > 0) {
                Payment change = new Payment(new TypeCode(entryType));
                change.sum = -document.getChange();
                change.date = document.getTimestamp();
                array.put(change.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The party is left out when it is null or of kind NONE.
        if (from != null && from.getKind().getKindType() != ContragentKind.NONE) {
            json.put("contragent", from.toJson());
        }
        // Writes an empty store id when there is no target.
        json.put("store", to != null ? to.getId() : "");
        json.put("type", typeCode.getCode());
        // An unset source is written as 0, the same code fromJson reads for a missing one.
        json.put("source", source != null ? source.getCode() : 0);
        json.put("base", base);
        json.put("date", date);
        json.put("status", status);
        json.put("comment", comment);
        json.put("sum", sum);
        json.put("_register", registerId);
        json.put("_shift", shiftId);
        json.put("cash", cash);
        json.put("uuid", uuid);
        json.put("receipt_code", receiptCode);
        json.put("card_mask", cardMask);
        json.put("rrn", rrn);
        json.put("extra", extraJson);
        if (bankAccount != null) {
            json.put("bank_account", bankAccount.toJson());
        }
        json.put("client_ref", clientRef);
        json.put("printed", printed);
        json.put("terminal_id", terminalId);
        return json;
    }

    public boolean isCash() {
        return cash;
    }

    /** A line that gives money back (the change) carries a negative sum. */
    public boolean isChange() {
        // For example, the -150 change line from createPayments gives true, while a zero sum gives
        // false.
        return sum < 0;
    }

    public TypeCode getTypeCode() { return typeCode; }
    public void setTypeCode(TypeCode typeCode) { this.typeCode = typeCode; }
    public Client2 getFrom() { return from; }
    /**
     * Returns the same field as getFrom.
     */
    public Client2 getContragent() { return from; }
    public void setContragent(Client2 contragent) { this.from = contragent; }
    public Client2 getTo() { return to; }
    public void setAccount(Client2 account) { this.to = account; }
    public DocumentSource getSource() { return source; }
    public void setDocumentSource(DocumentSource source) { this.source = source; }
    public String getBase() { return base; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
    public boolean isStatus() { return status; }
    /**
     * Sets the field written as "status".
     */
    public void setConfirmed(boolean confirmed) { this.status = confirmed; }
    public String getComment() { return comment; }
    /**
     * Sets the comment field; there is no separate description field.
     */
    public void setDescription(String comment) { this.comment = comment; }
    public double getSum() { return sum; }
    /**
     * Returns the sum as a boxed Double.
     */
    public Double getAmount() { return sum; }
    public void setAmount(double sum) { this.sum = sum; }
    public String getRegisterId() { return registerId; }
    public void setRegisterId(String registerId) { this.registerId = registerId; }
    public String getShiftId() { return shiftId; }
    public void setShiftId(String shiftId) { this.shiftId = shiftId; }
    public String getStaffId() { return staffId; }
    public void setStaffId(String staffId) { this.staffId = staffId; }
    public void setStaffName(String staffName) { this.staffName = staffName; }
    /**
     * Returns externalId, which the JSON methods never carry.
     */
    public String getReference() { return externalId; }
    public void setExternalId(String externalId) { this.externalId = externalId; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getReceiptCode() { return receiptCode; }
    public void setReceiptCode(String receiptCode) { this.receiptCode = receiptCode; }
    public String getCardMask() { return cardMask; }
    public void setCardMask(String cardMask) { this.cardMask = cardMask; }
    public String getRrn() { return rrn; }
    public void setRrn(String rrn) { this.rrn = rrn; }
    public String getExtraJson() { return extraJson; }
    public void setExtraJson(String extraJson) { this.extraJson = extraJson; }
    public Account getBankAccount() { return bankAccount; }
    public void setBankAccount(Account bankAccount) { this.bankAccount = bankAccount; }
    public void setClientRef(String clientRef) { this.clientRef = clientRef; }
    public boolean isPrinted() { return printed; }
    public void setPrinted(boolean printed) { this.printed = printed; }
    public String getTerminalId() { return terminalId; }
    public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
}

/*
 * Models a trade document and round-trips it through JSON: fromJson and toJson nest the JSON of
 * Client2, DocumentItem, DocumentPayment and ApiResult, and absent keys read back as defaults. The
 * total, received amount and change are stored fields, not computed on read. recalculate must run
 * after lines or loyalty figures change, and updatePayments after payments change, before the
 * document is serialized or shown. The copy constructor deep-copies the lines and the target party
 * so that a copy can be edited apart from its source.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import types.ContragentInfo;
import types.ContragentKind;
import types.DocumentParams;
import types.DocumentType;
import w0.NumberUtils;

/**
 * A trade document (sale, return): its type, the parties (the store it comes from, the client it
 * goes to), the lines, the payments and the totals. The store keeps it as its JSON text. JSON:
 * {"_id", "uuid", "number", "prefix", "date" (seconds), "type": type code, "from": party, "to":
 * party, "items": [], "payments": [], "discount", "discount_type", "total", "sent", "synced",
 * "fiscalized", "_shift", "_register", "_account", "_staff", "staff_name", "comment", "url",
 * "fiscal_number", "fiscal_sign", "uds_code", "points", "session_key", "order_number", "tax_included",
 * "cash_returned", "card_returned", "shift_number", "source_type", "message", "parent_doc_id",
 * "operation_id", "discount_source", "loyalty_phone", "fiscal_data", "result": ApiResult JSON,
 * "loyalty_subtotal", "loyalty_discount", "loyalty_amount_to_pay", "remaining_payment",
 * "received_amount", "change_amount", "balance"}.
 */
public class Document implements Serializable {
    /**
     * Empty until the backend assigns an id; toJson leaves out "_id" while it is empty.
     */
    private String id = "";
    /**
     * Random for each new document and kept by fromJson only when the JSON has no "uuid". It is
     * also the metrics "doc_id" and the loyalty purchase "nonce".
     */
    private String uuid = UUID.randomUUID().toString();
    private String number = "";
    private String prefix = "";
    /**
     * Seconds since the epoch, not milliseconds; fromJson keeps this creation time when "date" is
     * absent.
     */
    private long date = System.currentTimeMillis() / 1000;
    /**
     * Supplies the document type; toJson calls params.getType() without a null check, so params
     * must not be null when serializing.
     */
    private DocumentParams params;
    /**
     * The "from" party, such as the store. The copy constructor shares this object with the
     * original.
     */
    private Client2 source;
    /**
     * The "to" party, such as the client. setCustomerId creates it when it is absent.
     */
    private Client2 target;
    private ArrayList<DocumentItem> items = new ArrayList<>();
    private ArrayList<DocumentPayment> payments = new ArrayList<>();
    private double discount;
    private String discountType = "";
    /**
     * Written by recalculate or setTotal and read by getChange, getBonusPercent and the metrics.
     */
    private double total;
    private boolean sent;
    private boolean synced;
    private boolean fiscalized;
    private String shiftId = "";
    private String registerId = "";
    private String accountId = "";
    private String staffId = "";
    private String staffName = "";
    private String comment = "";
    private String url = "";
    private String fiscalNumber = "";
    private String fiscalSign = "";
    private String udsCode = "";
    private double points;
    private String sessionKey = "";
    private String orderNumber = "";
    /**
     * Defaults to true both here and when "tax_included" is missing from the JSON.
     */
    private boolean taxIncluded = true;
    /**
     * Together with cardReturned, any positive value makes hasReturns true; setTotalCash and
     * setTotalCard write these fields.
     */
    private double cashReturned;
    private double cardReturned;
    private String shiftNumber = "";
    private String sourceType = "";
    private String message = "";
    private String parentDocId = "";
    private String operationId = "";
    private String discountSource = "";
    private String loyaltyPhone = "";
    private String fiscalData = "";
    private ApiResult result;
    /**
     * The loyalty subtotal, discount and amount to pay feed both recalculate and the receipt in
     * toPurchaseJson.
     */
    private double loyaltySubtotal;
    private double loyaltyDiscount;
    private double loyaltyAmountToPay;
    private double remainingPayment;
    private double receivedAmount;
    private double changeAmount;
    private double balance;
    private int vatMode;

    public Document() {
        this(new DocumentParams(DocumentType.SALE));
    }

    public Document(DocumentParams params) {
        this.params = params;
    }

    public Document(String id, DocumentParams params) {
        this(params);
        this.id = id;
    }

    /**
     * Copies every field from the id through vatMode. Lines and the target party get new objects,
     * while params, source, result and the payment objects are shared.
     */
    public Document(Document other) {
        id = other.id;
        uuid = other.uuid;
        number = other.number;
        prefix = other.prefix;
        date = other.date;
        params = other.params;
        source = other.source;
        // Copying the target lets code edit the copy's customer without changing the original.
        target = copyClient(other.target);
        // Each line is copied so that quantity or discount edits on the copy leave the original's
        // lines untouched.
        items = new ArrayList<>();
        for (DocumentItem item : other.items) {
            items.add(new DocumentItem(item));
        }
        // The list is new but holds the same DocumentPayment objects, so adding or removing
        // payments is independent while the entries themselves are shared.
        payments = new ArrayList<>(other.payments);
        discount = other.discount;
        discountType = other.discountType;
        total = other.total;
        sent = other.sent;
        synced = other.synced;
        fiscalized = other.fiscalized;
        shiftId = other.shiftId;
        registerId = other.registerId;
        accountId = other.accountId;
        staffId = other.staffId;
        staffName = other.staffName;
        comment = other.comment;
        url = other.url;
        fiscalNumber = other.fiscalNumber;
        fiscalSign = other.fiscalSign;
        udsCode = other.udsCode;
        points = other.points;
        sessionKey = other.sessionKey;
        orderNumber = other.orderNumber;
        taxIncluded = other.taxIncluded;
        cashReturned = other.cashReturned;
        cardReturned = other.cardReturned;
        shiftNumber = other.shiftNumber;
        sourceType = other.sourceType;
        message = other.message;
        parentDocId = other.parentDocId;
        operationId = other.operationId;
        discountSource = other.discountSource;
        loyaltyPhone = other.loyaltyPhone;
        fiscalData = other.fiscalData;
        result = other.result;
        loyaltySubtotal = other.loyaltySubtotal;
        loyaltyDiscount = other.loyaltyDiscount;
        loyaltyAmountToPay = other.loyaltyAmountToPay;
        remainingPayment = other.remainingPayment;
        receivedAmount = other.receivedAmount;
        changeAmount = other.changeAmount;
        balance = other.balance;
        vatMode = other.vatMode;
    }

    /**
     * Uses the copy constructor of the runtime class so that a Client or Store copy keeps its
     * subclass. Null and Company instances are returned as the same object; any other party
     * becomes a plain Client2 copy.
     */
    private static Client2 copyClient(Client2 client) {
        if (client instanceof Client) {
            return new Client((Client) client);
        }
        if (client instanceof Store) {
            return new Store((Store) client);
        }
        return client == null || client instanceof Company ? client : new Client2(client);
    }

    /**
     * Returns null for null input. An item or payment element that is not an object makes
     * getJSONObject throw JSONException, which this method passes on.
     */
    public static Document fromJson(JSONObject json) throws JSONException {
        if (json == null) return null;
        Document document = new Document(json.optString("_id", ""),
                new DocumentParams(DocumentType.fromCode(json.optInt("type"))));
        document.uuid = json.optString("uuid", document.uuid);
        document.number = json.optString("number", "");
        document.prefix = json.optString("prefix", "");
        document.date = json.optLong("date", document.date);
        // A missing "from" or "to" reaches Client2.fromJson as null and leaves the party null.
        document.source = Client2.fromJson(json.optJSONObject("from"));
        document.target = Client2.fromJson(json.optJSONObject("to"));
        JSONArray items = json.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                document.items.add(DocumentItem.fromJson(items.getJSONObject(i)));
            }
        }
        JSONArray payments = json.optJSONArray("payments");
        if (payments != null) {
            for (int i = 0; i < payments.length(); i++) {
                document.payments.add(DocumentPayment.fromJson(payments.getJSONObject(i)));
            }
        }
        document.discount = json.optDouble("discount", 0);
        document.discountType = json.optString("discount_type", "");
        document.total = json.optDouble("total", 0);
        document.sent = json.optBoolean("sent", false);
        document.synced = json.optBoolean("synced", false);
        document.fiscalized = json.optBoolean("fiscalized", false);
        document.shiftId = json.optString("_shift", "");
        document.registerId = json.optString("_register", "");
        document.accountId = json.optString("_account", "");
        document.staffId = json.optString("_staff", "");
        document.staffName = json.optString("staff_name", "");
        document.comment = json.optString("comment", "");
        document.url = json.optString("url", "");
        document.fiscalNumber = json.optString("fiscal_number", "");
        document.fiscalSign = json.optString("fiscal_sign", "");
        document.udsCode = json.optString("uds_code", "");
        document.points = json.optDouble("points", 0);
        document.sessionKey = json.optString("session_key", "");
        document.orderNumber = json.optString("order_number", "");
        document.taxIncluded = json.optBoolean("tax_included", true);
        document.cashReturned = json.optDouble("cash_returned", 0);
        document.cardReturned = json.optDouble("card_returned", 0);
        document.shiftNumber = json.optString("shift_number", "");
        document.sourceType = json.optString("source_type", "");
        document.message = json.optString("message", "");
        document.parentDocId = json.optString("parent_doc_id", "");
        document.operationId = json.optString("operation_id", "");
        document.discountSource = json.optString("discount_source", "");
        document.loyaltyPhone = json.optString("loyalty_phone", "");
        document.fiscalData = json.optString("fiscal_data", "");
        JSONObject result = json.optJSONObject("result");
        // A document without a "result" object gets a null result.
        document.result = result != null ? ApiResult.fromJson(result) : null;
        document.loyaltySubtotal = json.optDouble("loyalty_subtotal", 0);
        document.loyaltyDiscount = json.optDouble("loyalty_discount", 0);
        document.loyaltyAmountToPay = json.optDouble("loyalty_amount_to_pay", 0);
        document.remainingPayment = json.optDouble("remaining_payment", 0);
        document.receivedAmount = json.optDouble("received_amount", 0);
        document.changeAmount = json.optDouble("change_amount", 0);
        document.balance = json.optDouble("balance", 0);
        return document;
    }

    /**
     * Parties and the result are written only when they are non-null, and fromJson reads those
     * absent keys back as null. The id is skipped while it is empty.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(id)) {
            json.put("_id", id);
        }
        json.put("uuid", uuid);
        json.put("number", number);
        json.put("prefix", prefix);
        json.put("date", date);
        // Throws NullPointerException if params was set to null.
        json.put("type", params.getType().getCode());
        if (source != null) {
            json.put("from", source.toJson());
        }
        if (target != null) {
            json.put("to", target.toJson());
        }
        // The lines are converted by DocumentItem's static list helper, while payments are
        // converted one by one below.
        json.put("items", DocumentItem.toJson(items));
        JSONArray paymentArray = new JSONArray();
        for (DocumentPayment payment : payments) {
            paymentArray.put(payment.toJson());
        }
        json.put("payments", paymentArray);
        json.put("discount", discount);
        json.put("discount_type", discountType);
        json.put("total", total);
        json.put("sent", sent);
        json.put("synced", synced);
        json.put("fiscalized", fiscalized);
        json.put("_shift", shiftId);
        json.put("_register", registerId);
        json.put("_account", accountId);
        json.put("_staff", staffId);
        json.put("staff_name", staffName);
        json.put("comment", comment);
        json.put("url", url);
        json.put("fiscal_number", fiscalNumber);
        json.put("fiscal_sign", fiscalSign);
        json.put("uds_code", udsCode);
        json.put("points", points);
        json.put("session_key", sessionKey);
        json.put("order_number", orderNumber);
        json.put("tax_included", taxIncluded);
        json.put("cash_returned", cashReturned);
        json.put("card_returned", cardReturned);
        json.put("shift_number", shiftNumber);
        json.put("source_type", sourceType);
        json.put("message", message);
        json.put("parent_doc_id", parentDocId);
        json.put("operation_id", operationId);
        json.put("discount_source", discountSource);
        json.put("loyalty_phone", loyaltyPhone);
        json.put("fiscal_data", fiscalData);
        if (result != null) {
            json.put("result", result.toJson());
        }
        json.put("loyalty_subtotal", loyaltySubtotal);
        json.put("loyalty_discount", loyaltyDiscount);
        json.put("loyalty_amount_to_pay", loyaltyAmountToPay);
        json.put("remaining_payment", remainingPayment);
        json.put("received_amount", receivedAmount);
        json.put("change_amount", changeAmount);
        json.put("balance", balance);
        return json;
    }

    /** The body that creates the document on the backend; null if it cannot be built. */
    public JSONObject toDataJson() {
        // Turns toJson's checked exception into a null return.
        try {
            return toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The create body with the given money payments (Payment) in place of the document's own. */
    public JSONObject buildPayload(List payments) {
        // Every element of payments must be a Payment, or the cast throws ClassCastException; the
        // JSONException catch does not handle that. The result is null when the base body cannot
        // be built.
        JSONObject json = toDataJson();
        try {
            JSONArray array = new JSONArray();
            for (Object payment : payments) {
                array.put(((Payment) payment).toJson());
            }
            // put replaces the "payments" array that toJson wrote from the document's own
            // payments.
            return json != null ? json.put("payments", array) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The loyalty purchase: the customer's code and the receipt, part of which is paid with
     * points.
     */
    public JSONObject toPurchaseJson() {
        try {
            // The receipt total is loyaltySubtotal, the cash part is loyaltyAmountToPay and the
            // points part is loyaltyDiscount. Because the nonce is the document's uuid, repeated
            // calls for one document send the same nonce.
            JSONObject receipt = new JSONObject().put("total", loyaltySubtotal).put("cash", loyaltyAmountToPay)
                    .put("points", loyaltyDiscount).put("number", number);
            return new JSONObject().put("code", udsCode).put("nonce", uuid).put("receipt", receipt);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The "createDocument" metrics of this document. */
    public JSONObject buildMetrics(boolean printerEnabled, boolean channelEnabled, long waitingTime, boolean success,
            String deviceName, boolean markingUsed) {
        // On a JSONException the keys put before the failure stay, and that partly filled object
        // is still returned.
        JSONObject json = new JSONObject();
        try {
            json.put("doc_id", uuid).put("type", params.getTypeName()).put("items", items.size()).put("total", total)
                    .put("printer", printerEnabled).put("channel", channelEnabled).put("waiting_time", waitingTime)
                    .put("success", success).put("device", deviceName).put("marking", markingUsed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public String toJsonString() {
        try {
            // Returns "" rather than null when serialization fails.
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sums the lines after their discounts, less the loyalty discount (the money that bonus or
     * loyalty points pay) and the loyalty program's own discount (what its subtotal exceeds the
     * points and the amount to pay by). The document discount (percent) is already on every line
     * (the cart puts it there), so it is not taken off again.
     */
    public void recalculate() {
        // Worked example: lines summing to 100, loyaltySubtotal 100, loyaltyDiscount 20 and
        // loyaltyAmountToPay 70 give an excess of 100-20-70=10, so the total is 100-20-10=70. A
        // negative excess is clamped to 0, and with all loyalty figures at 0 the total equals the
        // subtotal. The excess passes through NumberUtils.round with 2 before clamping.
        total = getSubtotal() - loyaltyDiscount
                - Math.max(NumberUtils.round(loyaltySubtotal - loyaltyDiscount - loyaltyAmountToPay, 2), 0);
    }

    /**
     * Adds each line's getTotal; a document without lines gives 0.
     */
    public double getSubtotal() {
        double sum = 0;
        for (DocumentItem item : items) {
            sum += item.getTotal();
        }
        return sum;
    }

    /**
     * Sums every payment whatever its type; getCashSum and getCardSum filter by type.
     */
    public double getPaidAmount() {
        double sum = 0;
        for (DocumentPayment payment : payments) {
            sum += payment.getAmount();
        }
        return sum;
    }

    /** Replaces the payments with one payment of this amount, without an account or terminal details. */
    public void setPaidAmount(double amount) {
        // Replaces the list instead of clearing it, so a list obtained earlier from getPayments
        // keeps the old payments. The received amount and change do not change until
        // updatePayments runs.
        payments = new ArrayList<>();
        payments.add(new DocumentPayment(null, amount, "", "", "", "", 0));
    }

    /** Sets the received amount and the change from the payments. */
    public void updatePayments() {
        // getChange reads total, so recalculate has to run first for the change to match the
        // current lines. Example: payments of 100 against a total of 70 give a received amount of
        // 100 and change of 30.
        receivedAmount = getPaidAmount();
        changeAmount = getChange();
    }

    /** The payments of the given type (1 cash, 2 card) summed. */
    private double getPaidAmount(int type) {
        // Compares each payment's getType with the given code; payments of any other type count
        // toward neither sum.
        double sum = 0;
        for (DocumentPayment payment : payments) {
            if (payment.getType() == type) {
                sum += payment.getAmount();
            }
        }
        return sum;
    }

    public double getCashSum() {
        return getPaidAmount(1);
    }

    public double getCardSum() {
        return getPaidAmount(2);
    }

    /** The taxes of the lines, summed per tax. */
    public Collection<TaxAmount> getTaxes() {
        // The LinkedHashMap keeps taxes in the order they first appear across the lines.
        LinkedHashMap<String, TaxAmount> taxes = new LinkedHashMap<>();
        for (DocumentItem item : items) {
            for (TaxAmount tax : item.getTaxes()) {
                TaxAmount sum = taxes.get(tax.getId());
                if (sum == null) {
                    // The first TaxAmount seen for an id is cloned so that adding later amounts
                    // does not change a line's own tax object. Example: two lines with the same
                    // tax id, at 5 and 3, give one entry of 8.
                    taxes.put(tax.getId(), tax.clone());
                } else {
                    sum.setAmount(sum.getAmount() + tax.getAmount());
                }
            }
        }
        // Returns a view of a map built on each call, so changes to it do not reach the lines.
        return taxes.values();
    }

    /** What the payments give back over the total. */
    public double getChange() {
        // Never negative: payments of 50 against a total of 70 give 0, not -20.
        return Math.max(0, getPaidAmount() - total);
    }

    /**
     * Only lines are checked; a document with payments but no lines counts as empty.
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getUuid() { return uuid; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getPrefix() { return prefix; }
    /**
     * Returns the date field, in seconds.
     */
    public long getTimestamp() { return date; }
    public void setDate(long date) { this.date = date; }
    public DocumentParams getParams() { return params; }
    /**
     * params must stay non-null, because toJson dereferences it.
     */
    public void setParams(DocumentParams params) { this.params = params; }
    public Client2 getSource() { return source; }
    public void setSource(Client2 source) { this.source = source; }
    public Client2 getTarget() { return target; }
    public void setTarget(Client2 target) { this.target = target; }
    public ArrayList<DocumentItem> getItems() { return items; }
    /**
     * Stores the given list itself, not a copy; the total stays unchanged until recalculate.
     */
    public void setItems(ArrayList<DocumentItem> items) { this.items = items; }
    public ArrayList<DocumentPayment> getPayments() { return payments; }
    /**
     * Stores the given list itself; the received amount and change stay unchanged until
     * updatePayments.
     */
    public void setPayments(ArrayList<DocumentPayment> payments) { this.payments = payments; }
    public double getDiscount() { return discount; }
    public void setDiscount(double discount) { this.discount = discount; }
    public String getDiscountType() { return discountType; }
    public void setDiscountType(String discountType) { this.discountType = discountType; }
    public double getTotal() { return total; }
    /**
     * The next recalculate overwrites a total set here.
     */
    public void setTotal(double total) { this.total = total; }
    public boolean isSent() { return sent; }
    public void setSent(boolean sent) { this.sent = sent; }
    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }
    public boolean isFiscalized() { return fiscalized; }
    /** Registered for a later check: the register's answer in its fiscal data holds no check number yet. */
    public boolean isRegistered() { return !fiscalData.contains("\"CheckNumber\""); }
    public void setFiscalized(boolean fiscalized) { this.fiscalized = fiscalized; }
    public String getShiftId() { return shiftId; }
    public void setShiftId(String shiftId) { this.shiftId = shiftId; }
    public String getRegisterId() { return registerId; }
    public void setRegisterId(String registerId) { this.registerId = registerId; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getStaffId() { return staffId; }
    public void setStaffId(String staffId) { this.staffId = staffId; }
    public String getStaffName() { return staffName; }
    public void setStaffName(String staffName) { this.staffName = staffName; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getFiscalNumber() { return fiscalNumber; }
    public void setFiscalNumber(String fiscalNumber) { this.fiscalNumber = fiscalNumber; }
    public String getFiscalSign() { return fiscalSign; }
    public String getUdsCode() { return udsCode; }
    public void setUdsCode(String udsCode) { this.udsCode = udsCode; }
    /** A document with a loyalty code goes through the loyalty integration. */
    public boolean isUdsRequired() { return !TextUtils.isEmpty(udsCode); }
    public double getPoints() { return points; }
    /**
     * isBonusApplied is true for any positive value set here.
     */
    public void setPoints(double points) { this.points = points; }
    public String getSessionKey() { return sessionKey; }
    public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }
    public String getOrderNumber() { return orderNumber; }
    public boolean isTaxIncluded() { return taxIncluded; }
    public void setTaxIncluded(boolean taxIncluded) { this.taxIncluded = taxIncluded; }
    /**
     * Returns "" when there is no target party; getStoreId does the same for the source.
     */
    public String getCustomerId() { return target != null ? target.getId() : ""; }
    public String getStoreId() { return source != null ? source.getId() : ""; }
    /**
     * With a target present, only its id changes and its name and kind stay. Without one, a CLIENT
     * party with an empty name is created.
     */
    public void setCustomerId(String id) {
        if (target != null) {
            target.setId(id);
        } else {
            target = new Client2(id, "", new ContragentInfo(ContragentKind.CLIENT));
        }
    }
    public double getCashReturned() { return cashReturned; }
    public double getCardReturned() { return cardReturned; }
    public String getShiftNumber() { return shiftNumber; }
    public String getSourceType() { return sourceType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getParentDocId() { return parentDocId; }
    public void setParentDocId(String parentDocId) { this.parentDocId = parentDocId; }
    public String getOperationId() { return operationId; }
    public void setOperationId(String operationId) { this.operationId = operationId; }
    public String getDiscountSource() { return discountSource; }
    public void setDiscountSource(String discountSource) { this.discountSource = discountSource; }
    public String getLoyaltyPhone() { return loyaltyPhone; }
    public void setLoyaltyPhone(String loyaltyPhone) { this.loyaltyPhone = loyaltyPhone; }
    /** The fiscal register's or fiscal service's answer for this document, as JSON text. */
    public String getFiscalData() { return fiscalData; }
    public void setFiscalData(String fiscalData) { this.fiscalData = fiscalData; }
    public ApiResult getResult() { return result; }
    public double getLoyaltySubtotal() { return loyaltySubtotal; }
    public void setLoyaltySubtotal(double loyaltySubtotal) { this.loyaltySubtotal = loyaltySubtotal; }
    public double getLoyaltyDiscount() { return loyaltyDiscount; }
    public void setLoyaltyDiscount(double loyaltyDiscount) { this.loyaltyDiscount = loyaltyDiscount; }
    public double getLoyaltyAmountToPay() { return loyaltyAmountToPay; }
    public void setLoyaltyAmountToPay(double loyaltyAmountToPay) { this.loyaltyAmountToPay = loyaltyAmountToPay; }
    public double getRemainingPayment() { return remainingPayment; }
    public void setRemainingPayment(double remainingPayment) { this.remainingPayment = remainingPayment; }
    public double getReceivedAmount() { return receivedAmount; }
    public void setReceivedAmount(double receivedAmount) { this.receivedAmount = receivedAmount; }
    public double getChangeAmount() { return changeAmount; }
    public void setChangeAmount(double changeAmount) { this.changeAmount = changeAmount; }
    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }
    public void setResult(ApiResult result) { this.result = result; }
    public void setFiscalSign(String fiscalSign) { this.fiscalSign = fiscalSign; }
    public int getVatMode() { return vatMode; }
    public void setVatMode(int vatMode) { this.vatMode = vatMode; }
    /** On a return: the cash it gives back (kept where a sale keeps the cash returned on it). */
    public void setTotalCash(double cash) { this.cashReturned = cash; }
    /** On a return: what it gives back to cards. */
    public void setTotalCard(double card) { this.cardReturned = card; }

    /** A sale that something was already returned from. */
    public boolean hasReturns() { return cashReturned > 0 || cardReturned > 0; }

    /** Part of the total was paid with bonus points. */
    public boolean isBonusApplied() { return points > 0; }

    /** A line of the document earned bonus points. */
    public boolean isBonusAccrued() {
        // Stops at the first line whose bonus is positive; a document without lines gives false.
        for (DocumentItem item : items) {
            if (item.getBonusAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The bonus the lines earned, in percent of the total; null for a document without a total. */
    public Double getBonusPercent() {
        // Guards the division below. Example: lines earning 5 in bonus on a total of 50 give 5 /
        // 50 * 100 = 10.
        if (total == 0) {
            return null;
        }
        double bonus = 0;
        for (DocumentItem item : items) {
            bonus += item.getBonusAmount();
        }
        return bonus / total * 100;
    }

    // What the sale screen notes on the document as it is paid and fiscalized.
    private String paymentType = "";
    /**
     * Null until a payment option is picked, which is why this field uses Integer rather than int.
     */
    private Integer paymentOption;
    private String invoiceId = "";
    /**
     * Example: a total of 99.7 paid as 100 after rounding stores 0.3.
     */
    private double roundingAmount;
    private String fdNumber = "";
    private String terminalId = "";
    private String cardRef = "";
    private String rrn = "";
    private String authCode = "";
    private String cardMask = "";

    /** "cash", "noncash" or "cash,noncash". */
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
    /** The payment option picked in the payment panel, or null. */
    public void setPaymentOption(Integer paymentOption) { this.paymentOption = paymentOption; }
    /** The QR payment invoice issued for the document, "" before one is. */
    public String getInvoiceId() { return invoiceId; }
    public void setInvoiceId(String invoiceId) { this.invoiceId = invoiceId; }
    /** Paid amount minus the document total when the panel rounded it. */
    public void setRoundingAmount(double roundingAmount) { this.roundingAmount = roundingAmount; }
    /** The fiscal document number the external cash-register app gave the receipt. */
    public void setFdNumber(String fdNumber) { this.fdNumber = fdNumber; }
    /** The cashless terminal that took the payment. */
    public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
    /** The card payment's receipt reference, RRN, authorization code and masked card number. */
    public void setCardRef(String cardRef) { this.cardRef = cardRef; }
    public void setRrn(String rrn) { this.rrn = rrn; }
    public void setAuthCode(String authCode) { this.authCode = authCode; }
    public void setCardMask(String cardMask) { this.cardMask = cardMask; }
}

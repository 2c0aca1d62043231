/*
 * Holds one cash register shift and converts it to and from JSON; the text from toJsonString is
 * the stored form. Figures that may be unknown, which are the close time, opening money, cash
 * balance and total, are boxed so that null means absent, while the other amounts and counts
 * default to 0. toJson leaves the null ones out and fromJson turns a missing key back into null,
 * so the two round-trip them. getStoreJson prefers the store cached by CacheManager and falls back
 * to the shift's own store id and name.
 */
package app.model;

import java.io.Serializable;
import java.text.DateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import w0.CacheManager;

/**
 * A cash register shift: who opened it where and when, and its money figures. The store keeps it
 * as its JSON text. JSON: {"_id", "number", "_register", "_store", "store_name", "_staff",
 * "username", "client_id", "opened_at", "closed_at" (milliseconds; absent or null while open),
 * "money_start", "cash_balance", "total" (absent when unknown), "sales_amount", "refund_amount", "discount_amount", "tax_amount", "tip_amount", "cash_amount", "card_amount", "change_amount", "cash_income", "cash_expenses", "cash_returns", "card_income", "card_expenses", "card_returns", "sale_count", "refund_count", "cancel_count"}.
 */
public class Shift implements Serializable {
    private String id = "";
    private String number = "";
    private String registerId = "";
    private String storeId = "";
    private String storeName = "";
    private String staffId = "";
    private String username = "";
    private String clientId = "";
    private long openedAt;
    /**
     * Null while the shift is open; isClosed and formatDate go by this alone.
     */
    private Long closedAt;
    /**
     * Boxed, like cashBalance and total, so that an unknown figure (null) stays distinct from 0.
     */
    private Double moneyStart;
    private Double cashBalance;
    private Double total;
    private double salesAmount;
    private double refundAmount;
    private double discountAmount;
    private double taxAmount;
    private double tipAmount;
    private double cashAmount;
    private double cardAmount;
    private double changeAmount;
    private double cashIncome;
    private double cashExpenses;
    private double cashReturns;
    private double cardIncome;
    private double cardExpenses;
    private double cardReturns;
    private int saleCount;
    private int refundCount;
    private int cancelCount;

    public Shift() {
    }

    /**
     * Copies every field; the boxed values are immutable, so sharing them is enough.
     */
    public Shift(Shift other) {
        id = other.id;
        number = other.number;
        registerId = other.registerId;
        storeId = other.storeId;
        storeName = other.storeName;
        staffId = other.staffId;
        username = other.username;
        clientId = other.clientId;
        openedAt = other.openedAt;
        closedAt = other.closedAt;
        moneyStart = other.moneyStart;
        cashBalance = other.cashBalance;
        total = other.total;
        salesAmount = other.salesAmount;
        refundAmount = other.refundAmount;
        discountAmount = other.discountAmount;
        taxAmount = other.taxAmount;
        tipAmount = other.tipAmount;
        cashAmount = other.cashAmount;
        cardAmount = other.cardAmount;
        changeAmount = other.changeAmount;
        cashIncome = other.cashIncome;
        cashExpenses = other.cashExpenses;
        cashReturns = other.cashReturns;
        cardIncome = other.cardIncome;
        cardExpenses = other.cardExpenses;
        cardReturns = other.cardReturns;
        saleCount = other.saleCount;
        refundCount = other.refundCount;
        cancelCount = other.cancelCount;
    }

    /**
     * Returns null for a null object; absent strings read as "" and absent amounts and counts as
     * 0.
     */
    public static Shift fromJson(JSONObject json) {
        if (json == null) return null;
        Shift shift = new Shift();
        shift.id = json.optString("_id", "");
        shift.number = json.optString("number", "");
        shift.registerId = json.optString("_register", "");
        shift.storeId = json.optString("_store", "");
        shift.storeName = json.optString("store_name", "");
        shift.staffId = json.optString("_staff", "");
        shift.username = json.optString("username", "");
        shift.clientId = json.optString("client_id", "");
        shift.openedAt = json.optLong("opened_at", 0);
        // isNull is true both for a missing key and for JSON null, so either one leaves the shift
        // open.
        shift.closedAt = json.isNull("closed_at") ? null : json.optLong("closed_at");
        // Presence decides here, not value: a missing key gives null, and a present one gives
        // whatever optDouble reads.
        shift.moneyStart = json.has("money_start") ? json.optDouble("money_start") : null;
        shift.cashBalance = json.has("cash_balance") ? json.optDouble("cash_balance") : null;
        shift.total = json.has("total") ? json.optDouble("total") : null;
        shift.salesAmount = json.optDouble("sales_amount", 0);
        shift.refundAmount = json.optDouble("refund_amount", 0);
        shift.discountAmount = json.optDouble("discount_amount", 0);
        shift.taxAmount = json.optDouble("tax_amount", 0);
        shift.tipAmount = json.optDouble("tip_amount", 0);
        shift.cashAmount = json.optDouble("cash_amount", 0);
        shift.cardAmount = json.optDouble("card_amount", 0);
        shift.changeAmount = json.optDouble("change_amount", 0);
        shift.cashIncome = json.optDouble("cash_income", 0);
        shift.cashExpenses = json.optDouble("cash_expenses", 0);
        shift.cashReturns = json.optDouble("cash_returns", 0);
        shift.cardIncome = json.optDouble("card_income", 0);
        shift.cardExpenses = json.optDouble("card_expenses", 0);
        shift.cardReturns = json.optDouble("card_returns", 0);
        shift.saleCount = json.optInt("sale_count", 0);
        shift.refundCount = json.optInt("refund_count", 0);
        shift.cancelCount = json.optInt("cancel_count", 0);
        return shift;
    }

    /**
     * A null boxed field is left out because putting a null value removes the key, which matches
     * fromJson reading a missing key as null and a missing closed_at as open.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("_id", id).put("number", number).put("_register", registerId)
                .put("_store", storeId).put("store_name", storeName).put("_staff", staffId)
                .put("username", username).put("client_id", clientId).put("opened_at", openedAt)
                .put("closed_at", closedAt).put("money_start", moneyStart).put("cash_balance", cashBalance)
                .put("total", total);
        json.put("sales_amount", salesAmount);
        json.put("refund_amount", refundAmount);
        json.put("discount_amount", discountAmount);
        json.put("tax_amount", taxAmount);
        json.put("tip_amount", tipAmount);
        json.put("cash_amount", cashAmount);
        json.put("card_amount", cardAmount);
        json.put("change_amount", changeAmount);
        json.put("cash_income", cashIncome);
        json.put("cash_expenses", cashExpenses);
        json.put("cash_returns", cashReturns);
        json.put("card_income", cardIncome);
        json.put("card_expenses", cardExpenses);
        json.put("card_returns", cardReturns);
        json.put("sale_count", saleCount);
        json.put("refund_count", refundCount);
        json.put("cancel_count", cancelCount);
        return json;
    }

    /**
     * Returns "" after printing the error when toJson throws.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The shift's store as the synced stores describe it (code included), else as {"_id", "name"}; the preferences keep it. */
    public String getStoreJson() {
        // Reads the in-memory store map, so a store not loaded there yet falls back to the short
        // form, and that form is "" if building it throws.
        Store store = CacheManager.getStoresMap().get(storeId);
        if (store != null) return store.toJson().toString();
        try {
            return new JSONObject().put("_id", storeId).put("name", storeName).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The opening time, and the closing time after a dash once the shift is closed. */
    public String formatDate(DateFormat format) {
        // format receives the millisecond time as a Number. An open shift shows only the opening
        // time; a closed one with a time-only format gives, for example, "09:00 - 18:00".
        return format.format(openedAt) + (closedAt != null ? " - " + format.format(closedAt) : "");
    }

    public boolean isClosed() {
        return closedAt != null;
    }

    public String getId() { return id; }
    /**
     * Returns the same value as getId.
     */
    public String getShiftId() { return id; }
    public String getNumber() { return number; }
    public String getRegisterId() { return registerId; }
    public String getStoreId() { return storeId; }
    public String getStoreName() { return storeName; }
    public String getStaffId() { return staffId; }
    public String getUsername() { return username; }
    public String getClientId() { return clientId; }
    public long getOpenedAt() { return openedAt; }
    public Long getClosedAt() { return closedAt; }
    public Double getMoneyStart() { return moneyStart; }
    public Double getCashBalance() { return cashBalance; }
    public Double getTotal() { return total; }
    public double getSalesAmount() { return salesAmount; }
    public double getRefundAmount() { return refundAmount; }
    public double getDiscountAmount() { return discountAmount; }
    public double getTaxAmount() { return taxAmount; }
    public double getTipAmount() { return tipAmount; }
    public double getCashAmount() { return cashAmount; }
    public double getCardAmount() { return cardAmount; }
    public double getChangeAmount() { return changeAmount; }
    public double getCashIncome() { return cashIncome; }
    public double getCashExpenses() { return cashExpenses; }
    public double getCashReturns() { return cashReturns; }
    public double getCardIncome() { return cardIncome; }
    public double getCardExpenses() { return cardExpenses; }
    public double getCardReturns() { return cardReturns; }
    public int getSaleCount() { return saleCount; }
    public int getRefundCount() { return refundCount; }
    public int getCancelCount() { return cancelCount; }
}

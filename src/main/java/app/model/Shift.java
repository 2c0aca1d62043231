package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cash register shift: who opened it where and when, and its money figures. The store keeps it
 * as its JSON text. JSON: {"_id", "number", "_register", "_store", "store_name", "_staff",
 * "username", "client_id", "opened_at", "closed_at" (seconds, 0 while open), "money_start",
 * "cash_balance", "total"}.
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
    private long closedAt;
    private double moneyStart;
    private double cashBalance;
    private double total;

    public Shift() {
    }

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
    }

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
        shift.closedAt = json.optLong("closed_at", 0);
        shift.moneyStart = json.optDouble("money_start", 0);
        shift.cashBalance = json.optDouble("cash_balance", 0);
        shift.total = json.optDouble("total", 0);
        return shift;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("_id", id).put("number", number).put("_register", registerId)
                .put("_store", storeId).put("store_name", storeName).put("_staff", staffId)
                .put("username", username).put("client_id", clientId).put("opened_at", openedAt)
                .put("closed_at", closedAt).put("money_start", moneyStart).put("cash_balance", cashBalance)
                .put("total", total);
    }

    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The shift's store as {"_id", "name"}, as the preferences keep it. */
    public String getStoreJson() {
        try {
            return new JSONObject().put("_id", storeId).put("name", storeName).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isClosed() {
        return closedAt > 0;
    }

    public String getId() { return id; }
    public String getShiftId() { return id; }
    public String getNumber() { return number; }
    public String getRegisterId() { return registerId; }
    public String getStoreId() { return storeId; }
    public String getStoreName() { return storeName; }
    public String getStaffId() { return staffId; }
    public String getUsername() { return username; }
    public String getClientId() { return clientId; }
    public long getOpenedAt() { return openedAt; }
    public long getClosedAt() { return closedAt; }
    public double getMoneyStart() { return moneyStart; }
    public double getCashBalance() { return cashBalance; }
    public double getTotal() { return total; }
}

// Stand-in for the Sber UPOS terminal app's service (component ru.sberbank.upos_driver_test /
// ru.sberbank.uposnative.aidl.UposTspClientAidlService, which com.mellelor.pos.sberbank.SberAIDLService binds
// to). It is not the vendor's code: a terminal that approves every card payment at once, keeps the sales it
// approved (by RRN) and the operations since the last totals, and answers through aidl.UposCallbacks with a
// JSON result carrying ERROR, OPERATION, AMOUNT, RRN, REQUEST_ID and CHEQUE (the slip text).
// Requests: OPERATION "1" sale (AMOUNT), "3" refund (AMOUNT, RRN of an approved sale), "7" totals (settlement:
// the slip sums the operations since the last totals, which then start again).
// Under Robolectric a test makes it reachable with ShadowApplication.setComponentNameAndServiceForBindService
// (that component, Robolectric.setupService(UposTspClientAidlService.class).onBind(null)); failNext(code)
// makes the next request fail with that error code (99 no link to the terminal, 2000 cancelled by the user).
package ru.sberbank.uposnative.aidl;

import aidl.UposCallbacks;
import aidl.UposService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UposTspClientAidlService extends Service {
    /** Error code of a request the terminal refuses (unknown operation, unknown RRN, refund above the sale). */
    public static final int ERROR_REFUSED = 1;

    private static final Map<String, Long> refundable = new HashMap<>();
    private static final List<long[]> batch = new ArrayList<>();
    private static long lastRrn;
    private static long lastRequestId;
    private static int nextError;

    private final List<UposCallbacks> callbacks = new ArrayList<>();

    private final UposService.UposServiceStub binder = new UposService.UposServiceStub() {
        @Override
        public void registerCallback(UposCallbacks callback) {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }

        @Override
        public void sendRequest(String request) throws RemoteException {
            JSONObject result;
            try {
                result = answer(new JSONObject(request));
            } catch (JSONException e) {
                result = new JSONObject();
                put(result, "ERROR", String.valueOf(ERROR_REFUSED));
            }
            int code = Integer.parseInt(result.optString("ERROR", "0"));
            List<UposCallbacks> targets;
            synchronized (callbacks) {
                targets = new ArrayList<>(callbacks);
            }
            for (UposCallbacks callback : targets) {
                callback.onTransactionResult(code, result.toString());
            }
        }
    };

    /** The next request fails with this error code. */
    public static synchronized void failNext(int error) {
        nextError = error;
    }

    private static synchronized JSONObject answer(JSONObject request) throws JSONException {
        String operation = request.optString("OPERATION");
        JSONObject result = new JSONObject();
        result.put("OPERATION", operation);
        if (nextError != 0) {
            result.put("ERROR", String.valueOf(nextError));
            nextError = 0;
            return result;
        }
        long amount = new BigDecimal(request.optString("AMOUNT", "0")).longValue();
        switch (operation) {
            case "1": {
                String rrn = String.format(Locale.US, "%012d", ++lastRrn);
                refundable.put(rrn, amount);
                batch.add(new long[]{1, amount});
                approved(result, amount, rrn, "SALE");
                break;
            }
            case "3": {
                String rrn = request.optString("RRN");
                Long left = refundable.get(rrn);
                if (left == null || amount > left) {
                    result.put("ERROR", String.valueOf(ERROR_REFUSED));
                    break;
                }
                refundable.put(rrn, left - amount);
                batch.add(new long[]{3, amount});
                approved(result, amount, rrn, "REFUND");
                break;
            }
            case "7": {
                long sales = 0, salesSum = 0, refunds = 0, refundsSum = 0;
                for (long[] op : batch) {
                    if (op[0] == 1) {
                        sales++;
                        salesSum += op[1];
                    } else {
                        refunds++;
                        refundsSum += op[1];
                    }
                }
                batch.clear();
                result.put("ERROR", "0");
                result.put("CHEQUE", "TOTALS\nSALES: " + sales + " " + money(salesSum)
                        + "\nREFUNDS: " + refunds + " " + money(refundsSum) + "\nTOTALS MATCH");
                break;
            }
            default:
                result.put("ERROR", String.valueOf(ERROR_REFUSED));
        }
        return result;
    }

    private static void approved(JSONObject result, long amount, String rrn, String title) throws JSONException {
        result.put("ERROR", "0");
        result.put("AMOUNT", amount);
        result.put("RRN", rrn);
        result.put("REQUEST_ID", String.valueOf(++lastRequestId));
        result.put("CHEQUE", title + "\nAMOUNT: " + money(amount) + "\nRRN: " + rrn + "\nAPPROVED");
    }

    private static String money(long minor) {
        return BigDecimal.valueOf(minor, 2).toPlainString();
    }

    private static void put(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}

// Stand-in for the MSPOS on-device KKT SDK's registration and FN side (kkt.AnalyticsClient and its listeners,
// as com.mellelor.pos.ActKktRegistration calls them). The SDK is served by no registry reachable here; this is
// not the vendor's code but one register kept in memory that answers from its state, at once, on the calling
// thread:
// - FN registration status (0 none, 1 unfinished, 3 complete, 7 expired, 15 correction required, 255 unknown),
//   FN number and KKT serial, and the registration data last submitted (null before the first);
// - the account the register is linked to: register(name) links it; until then checkFnState,
//   resumeRegistration and reregister answer onRetryRequired;
// - printDocument prints a receipt once the FN registration is complete (status 3) and keeps the document;
// - checkFnState starts the FN registration (0 -> 1), resumeRegistration hands out the registration data from
//   status 1 and submitRegistration completes it (-> 3); reregister hands it out from 3 or 15 and
//   submitCorrection replaces it (-> 3); checkRegistration resolves an unknown status (255) from the data kept.
// Test hooks: setFnStatus(code) puts the FN into a status, failNext(message) makes the next call fail.
// The app's data types (app.model.FnStatus, KktRegistrationData) are used as the app defines them.
package kkt;

import app.model.FnStatus;
import app.model.KktRegistrationData;

public class AnalyticsClient {
    public static final String FN_NUMBER = "9999078900000001";
    public static final String KKT_SERIAL = "0000000000000001";
    public static final int ERROR = 1;

    private static final AnalyticsClient instance = new AnalyticsClient();

    private int fnStatus;
    private String owner;
    private KktRegistrationData regData;
    private String failure;
    private final java.util.List<app.model.Document> receipts = new java.util.ArrayList<>();

    public interface KktOperationListener {
        void onError(int errCode, String errLongDesc, int errShortCode, String errShortDesc);

        void onComplete();
    }

    public interface FnStatusListener {
        void onError(int errCode, String errLongDesc, int errShortCode, String errShortDesc);

        void onComplete(FnStatus status);
    }

    public interface KktRegistrationListener {
        void onError(int errCode, String errLongDesc, int errShortCode, String errShortDesc);

        void onComplete(KktRegistrationData regData);

        void onNotFound(int statusRegistration);

        void onStatusUnknown(int errorCode);

        void onRetryRequired(int errorCode);
    }

    public interface FnStateListener extends KktRegistrationListener {
    }

    public static AnalyticsClient getInstance() {
        return instance;
    }

    /** Test hook: the FN's registration status from now on. */
    public synchronized void setFnStatus(int status) {
        fnStatus = status;
    }

    /** Test hook: the next call answers onError with this message. */
    public synchronized void failNext(String message) {
        failure = message;
    }

    /** The message of a failure set with failNext, once (also for client.AnalyticsClient); null when none. */
    public synchronized String takeFailure() {
        String message = failure;
        failure = null;
        return message;
    }

    /** Links the register to the account of the given name. */
    public synchronized void register(String name, KktOperationListener listener) {
        String failed = takeFailure();
        if (failed != null) {
            listener.onError(ERROR, failed, ERROR, failed);
            return;
        }
        owner = name;
        listener.onComplete();
    }

    /** Prints a receipt for the document on the register; it needs a completed FN registration (status 3). */
    public synchronized void printDocument(app.model.Document document, KktOperationListener listener) {
        String failed = takeFailure();
        if (failed == null && fnStatus != 3) {
            failed = "FN status " + fnStatus + " does not allow this operation";
        }
        if (failed != null) {
            listener.onError(ERROR, failed, ERROR, failed);
            return;
        }
        receipts.add(document);
        listener.onComplete();
    }

    /** The documents printed, oldest first. */
    public synchronized java.util.List<app.model.Document> getReceipts() {
        return new java.util.ArrayList<>(receipts);
    }

    /** Starts the FN registration: status 0 becomes 1 (unfinished). */
    public synchronized void checkFnState(FnStateListener listener) {
        if (refused(listener)) {
            return;
        }
        switch (fnStatus) {
            case 0:
                fnStatus = 1;
                listener.onComplete(regData);
                break;
            case 1:
            case 3:
                listener.onComplete(regData);
                break;
            default:
                listener.onNotFound(fnStatus);
        }
    }

    /** Hands out the registration data to fill in, from status 1. */
    public synchronized void resumeRegistration(KktRegistrationListener listener) {
        if (refused(listener)) {
            return;
        }
        if (fnStatus == 1) {
            listener.onComplete(regData);
        } else {
            listener.onNotFound(fnStatus);
        }
    }

    /** Hands out the registration data to correct, from status 3 or 15. */
    public synchronized void reregister(KktRegistrationListener listener) {
        if (refused(listener)) {
            return;
        }
        if (fnStatus == 3 || fnStatus == 15) {
            listener.onComplete(regData);
        } else {
            listener.onNotFound(fnStatus);
        }
    }

    /** Completes the registration with this data (status 1 becomes 3). */
    public synchronized void submitRegistration(String name, KktRegistrationData data, KktOperationListener listener) {
        submit(1, 1, data, listener);
    }

    /** Replaces the registration data of a registered FN (status 3 or 15 becomes 3). */
    public synchronized void submitCorrection(String name, KktRegistrationData data, KktOperationListener listener) {
        submit(3, 15, data, listener);
    }

    private void submit(int from, int orFrom, KktRegistrationData data, KktOperationListener listener) {
        String failed = takeFailure();
        if (failed == null && fnStatus != from && fnStatus != orFrom) {
            failed = "FN status " + fnStatus + " does not allow this operation";
        }
        if (failed != null) {
            listener.onError(ERROR, failed, ERROR, failed);
            return;
        }
        regData = data;
        fnStatus = 3;
        listener.onComplete();
    }

    /** Reads the status back from the FN: an unknown status becomes 3 with registration data kept, else 0. */
    public synchronized void checkRegistration(KktOperationListener listener) {
        String failed = takeFailure();
        if (failed != null) {
            listener.onError(ERROR, failed, ERROR, failed);
            return;
        }
        if (fnStatus == 255) {
            fnStatus = regData != null ? 3 : 0;
        }
        listener.onComplete();
    }

    public synchronized void fetchFnStatus(FnStatusListener listener) {
        String failed = takeFailure();
        if (failed != null) {
            listener.onError(ERROR, failed, ERROR, failed);
            return;
        }
        listener.onComplete(new FnStatus(fnStatus, FN_NUMBER, KKT_SERIAL));
    }

    /** Operations not yet done; every call here is done before it returns. */
    public int getPendingCount() {
        return 0;
    }

    private boolean refused(KktRegistrationListener listener) {
        String failed = takeFailure();
        if (failed != null) {
            listener.onError(ERROR, failed, ERROR, failed);
        } else if (owner == null) {
            listener.onRetryRequired(ERROR);
        } else if (fnStatus == 255) {
            listener.onStatusUnknown(fnStatus);
        } else {
            return false;
        }
        return true;
    }
}

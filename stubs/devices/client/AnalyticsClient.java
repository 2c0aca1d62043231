// Stand-in for the MSPOS on-device KKT SDK's settings side (client.AnalyticsClient, its getLibApi() object and
// callbacks, as com/mellelor/pos/ActKktSettingsMsPos calls them). Not the vendor's code: the register of
// kkt.AnalyticsClient seen from its settings, answered at once on the calling thread from what is kept here:
// the tax systems (SNO) the register offers as a bit mask (1, 2, 4, 8, 16, 32; all six until setTaxModes), the
// chosen one and the set stored by the app, the OFD connection, and the correction receipts made (a correction
// needs a registered FN, status 3). Errors set with kkt.AnalyticsClient.failNext reach these calls too.
// The app's data types (app.model.OfdConfig, CheckCorrection) are used as the app defines them.
package client;

import app.model.CheckCorrection;
import app.model.FnStatus;
import app.model.OfdConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnalyticsClient {
    private static final LibApi libApi = new LibApi();
    private static int taxModes = 63;
    private static int mode;
    private static Set<String> modes = new HashSet<>();
    private static OfdConfig ofdConfig = new OfdConfig("", "", 0, "");
    private static final List<CheckCorrection> corrections = new ArrayList<>();

    public interface ModeCallback {
        void onSuccess(int modes);

        void onError(int originCode, String originMessage, int errorCode, String errorMessage);
    }

    public interface OfdCallback {
        void onSuccess(OfdConfig ofdConfig);

        void onError(int originCode, String originMessage, int errorCode, String errorMessage);
    }

    public interface KktOperationListener {
        void onSuccess();

        void onError(int originCode, String originMessage, int errorCode, String errorMessage);
    }

    public static class LibApi {
        public void requestModes(ModeCallback callback) {
            String failed = kkt.AnalyticsClient.getInstance().takeFailure();
            if (failed != null) {
                callback.onError(kkt.AnalyticsClient.ERROR, failed, kkt.AnalyticsClient.ERROR, failed);
                return;
            }
            callback.onSuccess(taxModes);
        }

        public void loadOfdConfig(OfdCallback callback) {
            String failed = kkt.AnalyticsClient.getInstance().takeFailure();
            if (failed != null) {
                callback.onError(kkt.AnalyticsClient.ERROR, failed, kkt.AnalyticsClient.ERROR, failed);
                return;
            }
            callback.onSuccess(ofdConfig);
        }

        public void saveOfdConfig(OfdConfig config, KktOperationListener listener) {
            String failed = kkt.AnalyticsClient.getInstance().takeFailure();
            if (failed != null) {
                listener.onError(kkt.AnalyticsClient.ERROR, failed, kkt.AnalyticsClient.ERROR, failed);
                return;
            }
            ofdConfig = config;
            listener.onSuccess();
        }

        /** Makes a correction receipt; the FN must be registered (status 3). */
        public void saveCheckCorrection(String name, CheckCorrection correction, KktOperationListener listener) {
            kkt.AnalyticsClient.getInstance().fetchFnStatus(new kkt.AnalyticsClient.FnStatusListener() {
                @Override
                public void onError(int errCode, String errLongDesc, int errShortCode, String errShortDesc) {
                    listener.onError(errCode, errLongDesc, errShortCode, errShortDesc);
                }

                @Override
                public void onComplete(FnStatus status) {
                    if (status.getStatus() != 3) {
                        String message = "FN is not registered";
                        listener.onError(kkt.AnalyticsClient.ERROR, message, kkt.AnalyticsClient.ERROR, message);
                        return;
                    }
                    synchronized (corrections) {
                        corrections.add(correction);
                    }
                    listener.onSuccess();
                }
            });
        }
    }

    /** Test hook: the correction receipts made. */
    public static List<CheckCorrection> getCorrections() {
        synchronized (corrections) {
            return new ArrayList<>(corrections);
        }
    }

    public static LibApi getLibApi() {
        return libApi;
    }

    /** Test hook: the tax systems the register offers, as a bit mask. */
    public static void setTaxModes(int mask) {
        taxModes = mask;
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static void setModes(Set<String> values) {
        modes = new HashSet<>(values);
    }

    public static String getTitle() {
        return "MSPOS";
    }
}

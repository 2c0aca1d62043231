package com.mellelor.pos.lib;

/**
 * Results of the fiscal device calls.
 */
public final class Callbacks {

    private Callbacks() {
    }

    /** Whether a check (e.g. the connection to the device) succeeded. */
    public interface ResultListener {
        void onResult(boolean success);
    }

    /**
     * The end of a fiscal document: the device's fiscal sign, or the problem (a failed request, a
     * device answer or a text).
     */
    public interface SaleListener {
        void onError(Object problem);

        void onSuccess(String sign);
    }
}

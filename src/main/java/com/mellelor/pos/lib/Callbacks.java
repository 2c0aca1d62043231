package com.mellelor.pos.lib;

/**
 * Callbacks of the fiscal services (fiscal.newcas.FiscalService).
 */
public final class Callbacks {

    private Callbacks() {
    }

    /**
     * The outcome of a receipt: its fiscal number, or the error (a VolleyError, a message text or
     * the register's failure).
     */
    public interface SaleListener {
        void onSuccess(String fiscalNumber);

        void onError(Object error);
    }

    public interface ResultListener {
        void onResult(boolean success);
    }
}

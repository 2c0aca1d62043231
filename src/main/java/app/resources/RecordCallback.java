/*
 * Receives a saved payment record with its entry, as well as raw data strings.
 */
package app.resources;

public interface RecordCallback {
    void onRecordSaved(int position, String typeStr, double amount, String beneficiary, PaymentPanel.Entry entry);

    void onDataReceived(String dataStr, String dataArg);
}

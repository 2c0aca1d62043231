package paymentdata;

import android.content.Intent;

/**
 * A request to the PSP payment app (PAX): its action and package, the amount in minor units and,
 * for a refund or reversal, the RRN of the sale.
 */
public class PaymentRequest {

    private String action;
    private String packageName;
    private long amount;
    private String rrn;

    public void setAction(String action) {
        this.action = action;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    /** The intent that starts the payment app. */
    public Intent toIntent() {
        Intent intent = new Intent(action).setPackage(packageName);
        intent.putExtra("amount", amount);
        if (rrn != null) {
            intent.putExtra("rrn", rrn);
        }
        return intent;
    }
}

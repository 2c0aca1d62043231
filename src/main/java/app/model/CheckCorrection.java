package app.model;

import java.io.Serializable;

/**
 * A correction receipt made on the correction screen and handed to the register's SDK as an
 * intent extra.
 */
public class CheckCorrection implements Serializable {
    private double sum;
    private String reason = "";

    /** The amount the receipt corrects. */
    public double getSum() {
        return sum;
    }

    public void setSum(double sum) {
        this.sum = sum;
    }

    /** The number of the document that orders the correction. */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}

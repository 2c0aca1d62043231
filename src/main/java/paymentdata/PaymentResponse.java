/*
 * Holds the payment app's result code and message as given. getCode and toString render them as
 * text, so 0 with "OK" gives "0 OK".
 */
package paymentdata;

/**
 * The PSP payment app's answer: its result code (0 approved) and message.
 */
public class PaymentResponse {

    private final int resultCode;
    private final String message;

    public PaymentResponse(int resultCode, String message) {
        this.resultCode = resultCode;
        this.message = message;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getCode() {
        return String.valueOf(resultCode);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return resultCode + " " + message;
    }
}

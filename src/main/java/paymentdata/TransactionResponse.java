package paymentdata;

/** The answer to a payment, refund or reversal: the new RRN, empty when the user cancelled. */
public class TransactionResponse extends PaymentResponse {

    private final String rrn;

    public TransactionResponse(int resultCode, String message, String rrn) {
        super(resultCode, message);
        this.rrn = rrn;
    }

    public String getRrn() {
        return rrn;
    }
}

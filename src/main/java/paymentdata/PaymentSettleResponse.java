package paymentdata;

/** The answer to a settlement. */
public class PaymentSettleResponse extends PaymentResponse {

    public PaymentSettleResponse(int resultCode, String message) {
        super(resultCode, message);
    }
}

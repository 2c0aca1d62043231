package paymentdata;

/** A refund of a sale (by its RRN), of the amount set. */
public class RefundRequest extends PaymentRequest {
}

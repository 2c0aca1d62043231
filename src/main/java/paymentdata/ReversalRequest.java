package paymentdata;

/** The reversal (void) of a sale of this shift, by its RRN. */
public class ReversalRequest extends PaymentRequest {
}

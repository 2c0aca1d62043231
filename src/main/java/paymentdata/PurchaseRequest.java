package paymentdata;

/** A card payment. */
public class PurchaseRequest extends PaymentRequest {
}

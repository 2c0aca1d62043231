package paymentdata;

/** The settlement (totals) at the shift's close. */
public class PaymentSettleRequest extends PaymentRequest {
}

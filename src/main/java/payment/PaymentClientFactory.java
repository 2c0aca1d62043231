package payment;

/** Makes the client of the PSP payment app. */
public final class PaymentClientFactory {

    private PaymentClientFactory() {
    }

    public static PaymentClient create() {
        return new PaymentClient();
    }
}

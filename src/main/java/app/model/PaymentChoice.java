package app.model;

import java.io.Serializable;

/**
 * A payment option offered at checkout: the account paid into, the payment method and the
 * provider (the bank or integration that takes the payment).
 */
public class PaymentChoice implements Serializable {
    private final Account account;
    private final String paymentMethod;
    private final CashAccount provider;

    public PaymentChoice(Account account, String paymentMethod, CashAccount provider) {
        this.account = account;
        this.paymentMethod = paymentMethod;
        this.provider = provider;
    }

    public Account getAccount() { return account; }
    public String getPaymentMethod() { return paymentMethod; }
    public CashAccount getProvider() { return provider; }
}

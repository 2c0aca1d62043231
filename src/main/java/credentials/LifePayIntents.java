package credentials;

/**
 * The actions that start the LifePay app (package ru.lifepay.pos, which the actions are named
 * after): a card payment on its terminal, or a QR payment. The app answers with "code" (0
 * approved), "message", "metadata", "request_id" and "data" (terminal, with its "print_view" slip)
 * or "transaction" (QR).
 */
public final class LifePayIntents {

    public static final LifePayIntents INSTANCE = new LifePayIntents();

    private LifePayIntents() {
    }

    /** The LifePay app's package: the payment intents carry the cashier's login and password to it alone. */
    public String getPackageName() {
        return "ru.lifepay.pos";
    }

    public String getTerminalAction() {
        return "ru.lifepay.pos.action.TERMINAL_PAYMENT";
    }

    public String getQrAction() {
        return "ru.lifepay.pos.action.QR_PAYMENT";
    }
}

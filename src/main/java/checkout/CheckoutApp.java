package checkout;

/**
 * The LIFE POS Checkout app (package ru.lifepay.checkout) that activates this workplace: the
 * actions ActMain starts it with. It answers with "code" (0 = done) and "message"; activation
 * also with "status" ("authorized" once activated) and "workplace_guid".
 */
public final class CheckoutApp {

    private CheckoutApp() {
    }

    public static final class Package {

        private static final String NAME = "ru.lifepay.checkout";

        private Package() {
        }

        /** Activates this workplace. */
        public static String activationAction() {
            return NAME + ".action.ACTIVATE";
        }

        /** Checks an activation code (extra "activation_code"). */
        public static String statusAction() {
            return NAME + ".action.STATUS";
        }
    }
}

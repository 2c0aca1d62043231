package w0;

import app.model.Account;

/**
 * Texts the settings lists show for the app's money accounts.
 */
public final class Formatter {

    private Formatter() {
    }

    /** The registration code (EDRPOU) of the account with this id, "" when it has none or is unknown. */
    public static String getAccountCode(String accountId) {
        Account account = CacheManager.getAccountById(accountId);
        return account != null ? account.getEdrpou() : "";
    }
}

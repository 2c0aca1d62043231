package w0;

import java.util.ArrayList;
import java.util.List;

import app.model.Account;
import app.model.Integration;

/**
 * Texts the settings lists show for the app's money accounts and cashless terminals. A cashless
 * terminal is a payment integration of the shop (CacheManager.getIntegrations, from the backend's
 * integrations), which pays into the account in its settings (account_id).
 */
public final class Formatter {

    private Formatter() {
    }

    /** The registration code (EDRPOU) of the account with this id, "" when it has none or is unknown. */
    public static String getAccountCode(String accountId) {
        Account account = CacheManager.getAccountById(accountId);
        return account != null ? account.getEdrpou() : "";
    }

    /** The terminals as "id:type:account id:active", active "1" or "0"; the name comes from getTerminalName. */
    public static String[] getTerminals() {
        List<String> terminals = new ArrayList<>();
        for (Object item : CacheManager.getIntegrations()) {
            Integration integration = (Integration) item;
            terminals.add(integration.getId() + ":" + integration.getType() + ":" + integration.getAccountId()
                    + ":" + (integration.getActive() ? "1" : "0"));
        }
        return terminals.toArray(new String[0]);
    }

    /** The name of the terminal with this id, the id itself when it is unknown. */
    public static String getTerminalName(String terminalId) {
        Integration integration = getTerminal(terminalId);
        return integration != null ? integration.getName() : terminalId;
    }

    /** The id of the terminal that pays into this account, "" when none does. */
    public static String getCategory(String accountId) {
        for (Object item : CacheManager.getIntegrations()) {
            Integration integration = (Integration) item;
            if (!accountId.isEmpty() && accountId.equals(integration.getAccountId())) {
                return integration.getId();
            }
        }
        return "";
    }

    /** The terminals, one "id:type:account id:active" entry a line. */
    public static String getSummary() {
        return String.join("\n", getTerminals());
    }

    /** The terminal (payment integration) with this id, null when it is unknown. */
    public static Integration getTerminal(String terminalId) {
        for (Object item : CacheManager.getIntegrations()) {
            if (((Integration) item).getId().equals(terminalId)) {
                return (Integration) item;
            }
        }
        return null;
    }
}

package w0;

import com.mellelor.pos.lib.LibHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import types.CheckResult;

/**
 * The account's plan limits ("restrictions": {"tarif", "limits": {name: n}}) and the user's
 * permissions ({name: ["read", "create", ...]}), as the profile and the sync give them. A limit of
 * -1 is unlimited, 0 or none means the plan does not include it; what is not granted is refused.
 */
public final class AppState {
    /** Access levels as checkLimit takes them: 1 read, 2 create, 3 update, 4 delete. */
    private static final String[] ACTIONS = {"read", "create", "update", "delete"};

    private static JSONObject restrictions;
    private static JSONObject permissions;

    private AppState() {
    }

    public static synchronized void setRestrictions(JSONObject value) {
        restrictions = value;
    }

    public static synchronized void setPermissions(JSONObject value) {
        permissions = value;
    }

    /** True while a plan is in force (restrictions loaded from the profile or the cache). */
    public static synchronized boolean isActive() {
        return restrictions != null;
    }

    /** The plan lets products be sold without stock. */
    public static synchronized boolean isStockCheckDisabled() {
        return restrictions != null && restrictions.optBoolean("stock_check_disabled", false);
    }

    /**
     * Whether one more of pName may be made, with pCount already made: the plan must include it
     * and its limit not be reached, and the user (an owner always) must have the pLevel access to it.
     */
    public static synchronized CheckResult checkLimit(String pName, int pLevel, int pCount) {
        if (restrictions == null) {
            return CheckResult.FAIL;
        }
        JSONObject limits = restrictions.optJSONObject("limits");
        int limit = limits != null ? limits.optInt(pName, 0) : 0;
        if (limit == 0) {
            return CheckResult.FAIL_TARIF;
        }
        if (limit > 0 && pCount >= limit) {
            return CheckResult.FAIL_LIMIT;
        }
        if (!LibHelper.isOwner() && pLevel >= 1 && pLevel <= ACTIONS.length
                && !isGranted(pName, ACTIONS[pLevel - 1])) {
            return CheckResult.FAIL_USER;
        }
        return CheckResult.SUCCESS;
    }

    /** pRule is "name=>action", e.g. "return_sales=>create". */
    public static synchronized CheckResult checkAccess(String pRule) {
        if (permissions == null) {
            return CheckResult.FAIL;
        }
        String[] parts = pRule.split("=>");
        return parts.length == 2 && isGranted(parts[0], parts[1]) ? CheckResult.SUCCESS : CheckResult.FAIL_USER;
    }

    private static boolean isGranted(String pName, String pAction) {
        JSONArray actions = permissions != null ? permissions.optJSONArray(pName) : null;
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                if (pAction.equals(actions.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}

package types;

/**
 * Answer of the plan and permission gate (w0.AppState): allowed, or why not.
 */
public enum CheckResult {
    SUCCESS,
    /** The user's permissions do not grant it. */
    FAIL_USER,
    /** The account's plan does not include it. */
    FAIL_TARIF,
    /** The plan's limit is reached. */
    FAIL_LIMIT,
    /** No plan is known (nothing loaded from the profile yet). */
    FAIL
}

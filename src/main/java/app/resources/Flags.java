/*
 * Feature switches: each constant resolves to baseFlag through the chain, so all seven are false
 * and change together with baseFlag.
 */
package app.resources;

public abstract class Flags {
    public static final Boolean baseFlag = false;
    public static final Boolean firstFlag = baseFlag;
    public static final Boolean secondFlag = firstFlag;
    public static final Boolean thirdFlag = secondFlag;
    public static final Boolean fourthFlag = thirdFlag;
    public static final Boolean loyaltyIntegration = baseFlag;
    public static final Boolean serverSetupEnabled = baseFlag;
}

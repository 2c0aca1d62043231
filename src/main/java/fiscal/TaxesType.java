package fiscal;

import types.TaxMode;

/**
 * The company's tax type as the profile gives it ("include" or "exclude"): whether prices include
 * the taxes. Any other value counts as "include", the profile's default.
 */
public class TaxesType {
    private final String value;

    public TaxesType(String value) {
        this.value = value;
    }

    public TaxMode getMode() {
        return "exclude".equalsIgnoreCase(value) ? TaxMode.EXCLUDE : TaxMode.INCLUDE;
    }
}

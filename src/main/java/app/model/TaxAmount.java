package app.model;

import java.io.Serializable;

import types.TaxMode;

/**
 * A tax on a document line: the tax, its rate and mode, the base it is computed from and the
 * amount. Built through Companion.builder().
 */
public class TaxAmount implements Serializable, Cloneable {
    public static final Companion Companion = new Companion();

    private String id = "";
    private String name = "";
    private double rate;
    private TaxMode taxMode = TaxMode.INCLUDE;
    private double base;
    private double amount;

    public static final class Companion {
        private Companion() {
        }

        public Builder builder() {
            return new Builder();
        }
    }

    public static final class Builder {
        private final TaxAmount tax = new TaxAmount();

        public Builder id(String id) { tax.id = id; return this; }
        public Builder name(String name) { tax.name = name; return this; }
        public Builder rate(double rate) { tax.rate = rate; return this; }
        public Builder taxMode(TaxMode mode) { tax.taxMode = mode; return this; }
        public TaxAmount build() { return tax.clone(); }
    }

    /**
     * Sets the base, the amount without tax (CartView takes an included tax out of the line before), and
     * computes the amount: the rate on the base, for INCLUDE and EXCLUDE alike.
     */
    public void setBase(double base) {
        this.base = base;
        this.amount = base * rate / 100;
    }

    @Override
    public TaxAmount clone() {
        try {
            return (TaxAmount) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getId() { return id; }
    public String getTaxId() { return id; }
    public String getLabel() { return name; }
    public double getRate() { return rate; }
    public TaxMode getTaxMode() { return taxMode; }
    public double getBase() { return base; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
}

/*
 * Concrete TaxBuilder from TaxParser.builder; build returns a new Tax.
 */
package app.model;

public final class TaxBuilderImpl extends Tax.TaxBuilder {
   TaxBuilderImpl() {
   }

   @Override
   public Tax build() {
      Tax tax = new Tax(this);
      return tax;
   }
}

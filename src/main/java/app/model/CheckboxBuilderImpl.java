/*
 * Concrete CheckboxBuilder handed out by CheckboxParser.builder; build wraps the builder's current
 * values in a new Checkbox.
 */
package app.model;

public final class CheckboxBuilderImpl extends Checkbox.CheckboxBuilder {
   CheckboxBuilderImpl() {
   }

   @Override
   public Checkbox build() {
      Checkbox checkbox = new Checkbox(this);
      return checkbox;
   }
}

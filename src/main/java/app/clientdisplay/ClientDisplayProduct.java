/*
 * An immutable value for one receipt line (name, unit price, quantity, unit and line total) that
 * travels between components as a Parcelable. writeToParcel and the Parcel constructor handle the
 * five fields in the same fixed order. equals and hashCode cover all five fields. Null strings
 * read from a parcel become empty strings.
 */
package app.clientdisplay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ClientDisplayProduct implements Parcelable {
   /**
    * Android looks up Parcelable creators through this static CREATOR field.
    */
   public static final ClientDisplayProduct.Companion CREATOR = new ClientDisplayProduct.Companion(null);
   private final String name;
   private final double price;
   private final double quantity;
   private final String unit;
   private final double totalCost;

   public ClientDisplayProduct(String name, double price, double quantity, String unit, double totalCost) {
      this.name = name;
      this.price = price;
      this.quantity = quantity;
      this.unit = unit;
      this.totalCost = totalCost;
   }

   public final String getName() {
      return this.name;
   }

   public final double getPrice() {
      return this.price;
   }

   public final double getQuantity() {
      return this.quantity;
   }

   public final double getTotalCost() {
      return this.totalCost;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public final String getUnit() {
      return this.unit;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof ClientDisplayProduct)) {
         return false;
      }
      ClientDisplayProduct product = (ClientDisplayProduct) other;
      if (!Objects.equals(this.name, product.name)) {
         return false;
      }
      // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which stays
      // consistent with Double.hashCode.
      if (Double.compare(this.price, product.price) != 0) {
         return false;
      }
      if (Double.compare(this.quantity, product.quantity) != 0) {
         return false;
      }
      if (!Objects.equals(this.unit, product.unit)) {
         return false;
      }
      return Double.compare(this.totalCost, product.totalCost) == 0;
   }

   @Override
   public int hashCode() {
      // Assumes name and unit are non-null; the Parcel constructor guarantees this by mapping null
      // to an empty string.
      return (((this.name.hashCode() * 31 + Double.hashCode(this.price)) * 31 + Double.hashCode(this.quantity)) * 31
              + this.unit.hashCode()) * 31 + Double.hashCode(this.totalCost);
   }

   @Override
   public String toString() {
      return "ClientDisplayProduct(name=" + this.name + ", price=" + this.price + ", quantity=" + this.quantity
              + ", unit=" + this.unit + ", totalCost=" + this.totalCost + ")";
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      // The write order must match the read order in the Parcel constructor.
      parcel.writeString(this.name);
      parcel.writeDouble(this.price);
      parcel.writeDouble(this.quantity);
      parcel.writeString(this.unit);
      parcel.writeDouble(this.totalCost);
   }

   public ClientDisplayProduct(Parcel parcel) {
      // Java evaluates these arguments left to right, so the reads consume the fields in the order
      // they were written.
      this(Objects.toString(parcel.readString(), ""), parcel.readDouble(), parcel.readDouble(),
              Objects.toString(parcel.readString(), ""), parcel.readDouble());
   }

   public static final class Companion implements Parcelable.Creator<ClientDisplayProduct> {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      @Override
      public ClientDisplayProduct createFromParcel(Parcel parcel) {
         return new ClientDisplayProduct(parcel);
      }

      @Override
      public ClientDisplayProduct[] newArray(int size) {
         return new ClientDisplayProduct[size];
      }

      private Companion() {
      }
   }
}

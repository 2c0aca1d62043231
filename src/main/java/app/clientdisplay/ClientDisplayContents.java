/*
 * Wraps the product list for the customer display so it can be stored in a Bundle as a Parcelable.
 * writeToParcel writes the whole list, and the protected constructor reads it back into a new
 * ArrayList. The list is raw-typed and can be replaced through setProductList.
 */
package app.clientdisplay;

import app.model.DocumentItem;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class ClientDisplayContents implements Parcelable {
   public static final Parcelable.Creator<ClientDisplayContents> CREATOR = new Parcelable.Creator<ClientDisplayContents>() {
      @Override
      public ClientDisplayContents createFromParcel(Parcel parcel) {
         return new ClientDisplayContents(parcel);
      }

      @Override
      public ClientDisplayContents[] newArray(int size) {
         return new ClientDisplayContents[size];
      }
   };
   private List productList;

   public ClientDisplayContents(List productList) {
      this.productList = productList;
   }

   public List getProductList() {
      return this.productList;
   }

   public void setProductList(List productList) {
      this.productList = productList;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeList(this.productList);
   }

   protected ClientDisplayContents(Parcel parcel) {
      this.productList = new ArrayList();
      // Elements are rebuilt with DocumentItem's class loader, which must be able to load whatever
      // Parcelable element classes the list held when written.
      parcel.readList(this.productList, DocumentItem.class.getClassLoader());
   }
}

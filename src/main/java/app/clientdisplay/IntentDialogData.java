/*
 * A Parcelable value describing a dialog: title, message, positive and negative button labels, an
 * optional Intent, a result code and a dismissible flag. writeToParcel and the Parcel constructor
 * handle the seven fields in the same order. Strings read as null become empty strings, while the
 * Intent may stay null. equals compares all seven fields, and hashCode folds them together in the
 * same order.
 */
package app.clientdisplay;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntentDialogData implements Parcelable {
   /**
    * Android looks up Parcelable creators through this static CREATOR field.
    */
   public static final IntentDialogData.Companion CREATOR = new IntentDialogData.Companion(null);
   private final String title;
   private final String message;
   private final String positiveButtonText;
   private final String negativeButtonText;
   /**
    * May be null; hashCode, writeParcelable and readParcelable all accept a null Intent.
    */
   private final Intent actionIntent;
   private final int resultCode;
   private final boolean dismissible;

   public IntentDialogData(String title, String message, String positiveButtonText, String negativeButtonText,
           Intent actionIntent, int resultCode, boolean dismissible) {
      this.title = title;
      this.message = message;
      this.positiveButtonText = positiveButtonText;
      this.negativeButtonText = negativeButtonText;
      this.actionIntent = actionIntent;
      this.resultCode = resultCode;
      this.dismissible = dismissible;
   }

   public final Intent getActionIntent() {
      return this.actionIntent;
   }

   public final boolean getDismissible() {
      return this.dismissible;
   }

   public final String getMessage() {
      return this.message;
   }

   public final String getNegativeButtonText() {
      return this.negativeButtonText;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public final String getPositiveButtonText() {
      return this.positiveButtonText;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof IntentDialogData)) {
         return false;
      }
      IntentDialogData data = (IntentDialogData) other;
      if (!Objects.equals(this.title, data.title)) {
         return false;
      }
      if (!Objects.equals(this.message, data.message)) {
         return false;
      }
      if (!Objects.equals(this.positiveButtonText, data.positiveButtonText)) {
         return false;
      }
      if (!Objects.equals(this.negativeButtonText, data.negativeButtonText)) {
         return false;
      }
      if (!Objects.equals(this.actionIntent, data.actionIntent)) {
         return false;
      }
      if (this.resultCode != data.resultCode) {
         return false;
      }
      return this.dismissible == data.dismissible;
   }

   public final int getResultCode() {
      return this.resultCode;
   }

   public final String getTitle() {
      return this.title;
   }

   @Override
   public int hashCode() {
      // Assumes the four strings are non-null, which the Parcel constructor ensures; the running
      // value is multiplied by 31 before each next field is added.
      int result = (((this.title.hashCode() * 31 + this.message.hashCode()) * 31 + this.positiveButtonText.hashCode()) * 31
              + this.negativeButtonText.hashCode()) * 31;
      Intent actionIntent = this.actionIntent;
      // A null Intent contributes 0.
      result = ((result + (actionIntent == null ? 0 : actionIntent.hashCode())) * 31 + this.resultCode) * 31;
      // The flag adds 1 when true and 0 when false, after the final multiply.
      return result + (this.dismissible ? 1 : 0);
   }

   @Override
   public String toString() {
      return "IntentDialogData(title=" + this.title + ", message=" + this.message + ", positiveButtonText="
              + this.positiveButtonText + ", negativeButtonText=" + this.negativeButtonText + ", actionIntent="
              + this.actionIntent + ", resultCode=" + this.resultCode + ", dismissible=" + this.dismissible + ")";
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.title);
      parcel.writeString(this.message);
      parcel.writeString(this.positiveButtonText);
      parcel.writeString(this.negativeButtonText);
      // Written with its class name so readParcelable can recreate the Intent using Intent's class
      // loader.
      parcel.writeParcelable(this.actionIntent, flags);
      parcel.writeInt(this.resultCode);
      // Stored as 1 or 0; on read only 1 counts as true, so any other value becomes false.
      parcel.writeInt(this.dismissible ? 1 : 0);
   }

   public IntentDialogData(Parcel parcel) {
      // Arguments are evaluated left to right, matching the order of the writes in writeToParcel.
      this(Objects.toString(parcel.readString(), ""), Objects.toString(parcel.readString(), ""),
              Objects.toString(parcel.readString(), ""), Objects.toString(parcel.readString(), ""),
              (Intent) parcel.readParcelable(Intent.class.getClassLoader()), parcel.readInt(), parcel.readInt() == 1);
   }

   public static final class Companion implements Parcelable.Creator<IntentDialogData> {
      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      @Override
      public IntentDialogData createFromParcel(Parcel parcel) {
         return new IntentDialogData(parcel);
      }

      @Override
      public IntentDialogData[] newArray(int size) {
         return new IntentDialogData[size];
      }

      private Companion() {
      }
   }
}

/*
 * Tax model that adds a code and a numeric rate to BaseModel's id, name and deleted flag.
 * PARSER.parse fills a TaxBuilderImpl from a JSONObject and builds through the protected builder
 * constructor. toJson writes only name, code and rate, and toString falls back to an empty string
 * when toJson fails.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ErrorCode;
import exceptions.ModelException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Tax extends BaseModel {
   public static final Tax.TaxParser PARSER = new Tax.TaxParser((DefaultConstructorMarker)null);
   private String code;
   private double rate;

   /**
    * Copy constructor behind clone; BaseModel's part, including the UUID, is copied as-is.
    */
   protected Tax(Tax tax) {
      super(tax);
      Intrinsics.checkNotNullParameter(tax, "tax");
      this.code = tax.code;
      this.rate = tax.rate;
   }

   @Override
   public Tax clone() {
      return new Tax(this);
   }

   public final JSONObject toJson() throws ModelException {
      JSONObject json = new JSONObject();

      try {
         json.put("name", this.getName());
         json.put("code", this.code);
         // A NaN or infinite rate makes JSONObject.put throw JSONException, which surfaces as
         // ModelException, so toString then returns "".
         json.put("rate", this.rate);
         return json;
      } catch (JSONException e) {
         e.printStackTrace();
         throw new ModelException(ErrorCode.CREATE_FALL);
      }
   }

   @Override
   public String toString() {
      try {
         String jsonText = this.toJson().toString();
         Intrinsics.checkNotNullExpressionValue(jsonText, "createJSONObject().toString()");
         return jsonText;
      } catch (ModelException e) {
         e.printStackTrace();
         return "";
      }
   }

   public final String getCode() {
      return this.code;
   }

   public final double getRate() {
      return this.rate;
   }

   protected Tax(Tax.TaxBuilder builder) {
      super(builder);
      Intrinsics.checkNotNullParameter(builder, "builder");
      this.code = builder.getCode();
      this.rate = builder.getRate();
   }

   public abstract static class TaxBuilder extends BaseModel.BaseModelBuilder {
      /**
       * Defaults to 0.0 when setRate is never called; code defaults to "".
       */
      private double rate;
      private String code = "";

      public final String getCode() {
         return this.code;
      }

      public final double getRate() {
         return this.rate;
      }

      public final Tax.TaxBuilder setCode(String code) {
         Intrinsics.checkNotNullParameter(code, "_code");
         this.code = code;
         return this;
      }

      public final Tax.TaxBuilder setRate(double rate) {
         this.rate = rate;
         return this;
      }
   }

   public static final class TaxParser {
      public TaxParser(DefaultConstructorMarker constructorMarker) {
         this();
      }

      public final Tax.TaxBuilder builder() {
         return new TaxBuilderImpl();
      }

      public final Tax parse(JSONObject obj) {
         Intrinsics.checkNotNullParameter(obj, "obj");
         Tax.TaxBuilder builder = this.builder();
         String code = obj.optString("code");
         Intrinsics.checkNotNullExpressionValue(code, "obj.optString(\"code\")");
         // Code and rate are set first because setId, setName and setDeleted return
         // BaseModelBuilder. optDouble gives NaN when "rate" is missing or not numeric. The cast
         // holds because builder() returns a TaxBuilderImpl.
         BaseModel built = builder.setCode(code).setRate(obj.optDouble("rate")).setId(obj.optString("_id")).setName(obj.optString("name")).setDeleted(obj.optBoolean("deleted")).build();
         Intrinsics.checkNotNullExpressionValue(built, "builder()\n              …\n                .build()");
         return (Tax)built;
      }

      private TaxParser() {
      }
   }
}

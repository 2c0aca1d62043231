/*
 * Holds one set of credentials and settings (edrpou, license, login, password, token, title, tax
 * and a default flag) and converts it to and from a flat JSONObject. Apart from clone, which goes
 * through the copy constructor, instances come from a CheckboxBuilder, usually from
 * PARSER.builder() or PARSER.parse. That builder is a CheckboxBuilderImpl whose build passes
 * itself to the protected constructor. toJson and parse use the same eight keys, so
 * parse(toJson()) rebuilds the same field values. Setters on both the model and the builder reject
 * null strings.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ErrorCode;
import exceptions.ModelException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Checkbox implements Serializable, Cloneable {
   /**
    * Shared parser with no state; the marker argument is ignored.
    */
   public static final Checkbox.CheckboxParser PARSER = new Checkbox.CheckboxParser((DefaultConstructorMarker)null);
   private final String TAG;
   private final long version;
   private String edrpou;
   private String license;
   private String login;
   private String password;
   private String token;
   private String title;
   private String tax;
   private boolean isDefault;

   /**
    * Builds the copy through the copy constructor, so Object.clone and CloneNotSupportedException
    * never come into play. The strings are shared, and they are immutable.
    */
   @Override
   public Checkbox clone() {
      return new Checkbox(this);
   }

   /**
    * Writes all eight fields under the keys that CheckboxParser.parse reads, with isDefault stored
    * under "default". A JSONException is turned into ModelException(CREATE_FALL).
    */
   public final JSONObject toJson() {
      JSONObject json = new JSONObject();

      try {
         json.put("edrpou", this.edrpou);
         json.put("license", this.license);
         json.put("login", this.login);
         json.put("password", this.password);
         json.put("token", this.token);
         json.put("title", this.title);
         json.put("tax", this.tax);
         json.put("default", this.isDefault);
      } catch (JSONException e) {
         e.printStackTrace();
         // the checked ModelException leaves without a throws clause
         throw sneakyThrow(new ModelException(ErrorCode.CREATE_FALL));
      }

      return json;
   }

   public final boolean isDefault() {
      return this.isDefault;
   }

   public final String getEdrpou() {
      return this.edrpou;
   }

   public final String getLicense() {
      return this.license;
   }

   public final String getLogin() {
      return this.login;
   }

   public final String getPassword() {
      return this.password;
   }

   public final String getTax() {
      return this.tax;
   }

   public final String getTitle() {
      return this.title;
   }

   public final String getToken() {
      return this.token;
   }

   /**
    * Changes this instance in place; clones taken earlier keep their old value.
    */
   public final void setDefault(boolean isDefault) {
      this.isDefault = isDefault;
   }

   public final void setEdrpou(String edrpou) {
      // Intrinsics.checkNotNullParameter throws NullPointerException on null, so string fields set
      // here stay non-null. The same holds for the other setters below.
      Intrinsics.checkNotNullParameter(edrpou, "<set-?>");
      this.edrpou = edrpou;
   }

   public final void setLicense(String license) {
      Intrinsics.checkNotNullParameter(license, "<set-?>");
      this.license = license;
   }

   public final void setLogin(String login) {
      Intrinsics.checkNotNullParameter(login, "<set-?>");
      this.login = login;
   }

   public final void setPassword(String password) {
      Intrinsics.checkNotNullParameter(password, "<set-?>");
      this.password = password;
   }

   public final void setTax(String tax) {
      Intrinsics.checkNotNullParameter(tax, "<set-?>");
      this.tax = tax;
   }

   public final void setTitle(String title) {
      Intrinsics.checkNotNullParameter(title, "<set-?>");
      this.title = title;
   }

   public final void setToken(String token) {
      Intrinsics.checkNotNullParameter(token, "<set-?>");
      this.token = token;
   }

   @Override
   public String toString() {
      String result;
      try {
         // lets the compiler accept catching the ModelException that toJson throws undeclared
         if (false) {
            throw (ModelException) null;
         }
         // Only a ModelException from toJson is caught, and it becomes an empty string instead of
         // propagating.
         result = this.toJson().toString();
         Intrinsics.checkNotNullExpressionValue(result, "createJSONObject().toString()");
      } catch (ModelException e) {
         e.printStackTrace();
         result = "";
      }

      return result;
   }

   /**
    * Copies the builder's values; TAG and version are fixed for each instance and are not taken
    * from the builder.
    */
   protected Checkbox(CheckboxBuilder builder) {
      Intrinsics.checkNotNullParameter(builder, "builder");
      this.TAG = Checkbox.class.getSimpleName();
      this.version = 1L;
      this.edrpou = builder.getEdrpou();
      this.license = builder.getLicense();
      this.login = builder.getLogin();
      this.password = builder.getPassword();
      this.token = builder.getToken();
      this.title = builder.getTitle();
      this.tax = builder.getTax();
      this.isDefault = builder.isDefault();
   }

   /**
    * Copy constructor behind clone; it copies field for field.
    */
   protected Checkbox(Checkbox checkbox) {
      Intrinsics.checkNotNullParameter(checkbox, "checkbox");
      this.TAG = Checkbox.class.getSimpleName();
      this.version = 1L;
      this.edrpou = checkbox.edrpou;
      this.license = checkbox.license;
      this.login = checkbox.login;
      this.password = checkbox.password;
      this.token = checkbox.token;
      this.title = checkbox.title;
      this.tax = checkbox.tax;
      this.isDefault = checkbox.isDefault;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Mutable builder whose defaults are empty strings and false, so a Checkbox built without
    * calling any setter has "" in every string field. build is supplied by CheckboxBuilderImpl.
    */
   public abstract static class CheckboxBuilder {
      private boolean isDefault;
      private String edrpou;
      private String license;
      private String login;
      private String password;
      private String token;
      private String title;
      private String tax;

      public abstract Checkbox build();

      public final boolean isDefault() {
         return this.isDefault;
      }

      public final String getEdrpou() {
         return this.edrpou;
      }

      public final String getLicense() {
         return this.license;
      }

      public final String getLogin() {
         return this.login;
      }

      public final String getPassword() {
         return this.password;
      }

      public final String getTax() {
         return this.tax;
      }

      public final String getTitle() {
         return this.title;
      }

      public final String getToken() {
         return this.token;
      }

      /**
       * Every setter returns the same builder, so calls can be chained.
       */
      public final Checkbox.CheckboxBuilder setDefault(boolean isDefault) {
         this.isDefault = isDefault;
         return this;
      }

      public final Checkbox.CheckboxBuilder setEdrpou(String edrpou) {
         // Rejects null, which keeps the builder's strings non-null; the other string setters do
         // the same.
         Intrinsics.checkNotNullParameter(edrpou, "_edrpou");
         this.edrpou = edrpou;
         return this;
      }

      public final Checkbox.CheckboxBuilder setLicense(String license) {
         Intrinsics.checkNotNullParameter(license, "_license");
         this.license = license;
         return this;
      }

      public final Checkbox.CheckboxBuilder setLogin(String login) {
         Intrinsics.checkNotNullParameter(login, "_login");
         this.login = login;
         return this;
      }

      public final Checkbox.CheckboxBuilder setPassword(String password) {
         Intrinsics.checkNotNullParameter(password, "_password");
         this.password = password;
         return this;
      }

      public final Checkbox.CheckboxBuilder setTax(String tax) {
         Intrinsics.checkNotNullParameter(tax, "_tax");
         this.tax = tax;
         return this;
      }

      public final Checkbox.CheckboxBuilder setTitle(String title) {
         Intrinsics.checkNotNullParameter(title, "_title");
         this.title = title;
         return this;
      }

      public final Checkbox.CheckboxBuilder setToken(String token) {
         Intrinsics.checkNotNullParameter(token, "_token");
         this.token = token;
         return this;
      }

      public CheckboxBuilder() {
         this.edrpou = "";
         this.license = "";
         this.login = "";
         this.password = "";
         this.token = "";
         this.title = "";
         this.tax = "";
      }
   }

   public static final class CheckboxParser {
      /**
       * Each call returns a fresh builder, so builders are never shared between parses.
       */
      public final Checkbox.CheckboxBuilder builder() {
         return new CheckboxBuilderImpl();
      }

      /**
       * Reads every key with optString or optBoolean, which give "" or false when the key is
       * missing. A partial object such as {"login":"a"} therefore parses to a Checkbox with login
       * "a" and every other field empty or false.
       */
      public final Checkbox parse(JSONObject obj) {
         Intrinsics.checkNotNullParameter(obj, "obj");
         CheckboxBuilder builder = this.builder();
         String value = obj.optString("edrpou");
         // optString(name) never returns null, so this check passes; the same applies to each
         // check below.
         Intrinsics.checkNotNullExpressionValue(value, "obj.optString(\"edrpou\")");
         builder = builder.setEdrpou(value);
         value = obj.optString("license");
         Intrinsics.checkNotNullExpressionValue(value, "obj.optString(\"license\")");
         builder = builder.setLicense(value);
         value = obj.optString("login");
         Intrinsics.checkNotNullExpressionValue(value, "obj.optString(\"login\")");
         builder = builder.setLogin(value);
         value = obj.optString("password");
         Intrinsics.checkNotNullExpressionValue(value, "obj.optString(\"password\")");
         builder = builder.setPassword(value);
         value = obj.optString("token");
         Intrinsics.checkNotNullExpressionValue(value, "obj.optString(\"token\")");
         builder = builder.setToken(value);
         value = obj.optString("title");
         Intrinsics.checkNotNullExpressionValue(value, "obj.optString(\"title\")");
         builder = builder.setTitle(value);
         value = obj.optString("tax");
         Intrinsics.checkNotNullExpressionValue(value, "obj.optString(\"tax\")");
         CheckboxBuilder withTax = builder.setTax(value);
         // A missing "default" parses as false.
         return withTax.setDefault(obj.optBoolean("default")).build();
      }

      /**
       * The private constructor is reached only through the marker overload that PARSER uses.
       */
      private CheckboxParser() {
      }

      public CheckboxParser(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}

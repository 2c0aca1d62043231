/*
 * Model for one integration record. On top of BaseModel's id, name and deleted flag, it keeps an
 * active flag, a type, a version, an account id and a settings object stored as JSON text.
 * PARSER.parse reads a JSONObject into an IntegrationBuilderImpl, taking the account id from the
 * nested settings object, and build passes the builder to the protected constructor. toJson writes
 * the settings back as a nested object but leaves out the id and the account id. toString wraps
 * toJson and falls back to an empty string.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

import errors.ErrorCode;
import exceptions.ModelException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Integration extends BaseModel {
    private boolean active;
    private String type;
    private String version;
    /**
     * Stored as JSON text and parsed again in toJson. Both constructors fill it from a
     * JSONObject's text or from another Integration, so it always holds the text of a JSON object.
     */
    private String settings;
    private String accountId;
    public static final Integration.IntegrationParser PARSER = new Integration.IntegrationParser((DefaultConstructorMarker)null);

    /**
     * Copies through the copy constructor, sharing the same immutable strings.
     */
    @Override
    public Integration clone() {
        return new Integration(this);
    }

    public final JSONObject toJson() throws ModelException {
        JSONObject json = new JSONObject();

        try {
            json.put("name", this.getName());
            json.put("type", this.type);
            json.put("active", this.active);
            json.put("version", this.version);
            // Parsing the stored text again turns it back into a nested object, so the output has
            // "settings":{...} rather than a quoted string.
            json.put("settings", new JSONObject(this.settings));
            json.put("deleted", this.isDeleted());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException surfaces as a checked ModelException(CREATE_FALL).
            throw new ModelException(ErrorCode.CREATE_FALL);
        }
    }

    @Override
    public String toString() {
        String fallback = "";

        try {
            String jsonText = this.toJson().toString();
            Intrinsics.checkNotNullExpressionValue(jsonText, "createJSONObject().toString()");
            return jsonText;
        } catch (ModelException e) {
            e.printStackTrace();
            return fallback;
        }
    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final String getSettings() {
        return this.settings;
    }

    public final String getType() {
        return this.type;
    }

    /**
     * Settings pass through getSettings, so an empty or unparsable builder string is stored as
     * "{}".
     */
    protected Integration(IntegrationBuilder builder) {
        super(builder);
        Intrinsics.checkNotNullParameter(builder, "builder");
        this.active = builder.isActive();
        this.type = builder.getType();
        this.version = builder.getVersion();
        String settingsText = builder.getSettings().toString();
        Intrinsics.checkNotNullExpressionValue(settingsText, "builder.getSettings().toString()");
        this.settings = settingsText;
        this.accountId = builder.getAccountId();
    }

    protected Integration(Integration integration) {
        super(integration);
        Intrinsics.checkNotNullParameter(integration, "integration");
        this.active = integration.active;
        this.type = integration.type;
        this.version = integration.version;
        this.settings = integration.settings;
        this.accountId = integration.accountId;
    }

    /**
     * Defaults are empty strings and false. Settings are held as text and turned back into a
     * JSONObject when read.
     */
    public abstract static class IntegrationBuilder extends BaseModel.BaseModelBuilder {
        private boolean active;
        private String type = "";
        private String version = "";
        private String settings = "";
        private String accountId = "";

        public final String getAccountId() {
            return this.accountId;
        }

        public final boolean isActive() {
            return this.active;
        }

        /**
         * Returns a new JSONObject on each call, so callers never receive null. "" gives {}, text
         * that fails to parse also gives {}, and anything else gives the parsed object.
         */
        public final JSONObject getSettings() {
            JSONObject settings = null;
            try {
                String settingsText = this.settings;
                settings = settingsText.length() <= 0 ? new JSONObject() : new JSONObject(this.settings);
            } catch (JSONException e) {
                settings = new JSONObject();
            }
            return settings;
        }

        public final String getType() {
            return this.type;
        }

        public final String getVersion() {
            return this.version;
        }

        public final Integration.IntegrationBuilder setAccountId(String accountId_) {
            Intrinsics.checkNotNullParameter(accountId_, "_accountId");
            this.accountId = accountId_;
            return this;
        }

        public final Integration.IntegrationBuilder setActive(boolean _active) {

            this.active = _active;
            return this;
        }

        /**
         * Stores the object's text rather than the object, so later changes to the passed
         * JSONObject do not reach the builder.
         */
        public final Integration.IntegrationBuilder setSettings(JSONObject _settings) {
            Intrinsics.checkNotNullParameter(_settings, "_settings");
            String settingsText = _settings.toString();
            Intrinsics.checkNotNullExpressionValue(settingsText, "_settings.toString()");
            this.settings = settingsText;
            return this;
        }

        public final Integration.IntegrationBuilder setType(String _type) {
            Intrinsics.checkNotNullParameter(_type, "_type");
            this.type = _type;
            return this;
        }

        public final Integration.IntegrationBuilder setVersion(String _version) {
            Intrinsics.checkNotNullParameter(_version, "_version");
            this.version = _version;
            return this;
        }

        public IntegrationBuilder() {
        }
    }

    public static final class IntegrationParser {
        public final Integration.IntegrationBuilder builder() {
            return new IntegrationBuilderImpl();
        }

        public final Integration parse(JSONObject obj) {
            Intrinsics.checkNotNullParameter(obj, "obj");
            JSONObject sett = new JSONObject();
            String accountId = "";
            // When "settings" is missing or is not an object, the settings stay {} and the account
            // id stays "". For example, {"settings":{"account_id":"42"}} yields account id "42".
            if (obj.optJSONObject("settings") != null) {
                sett = obj.optJSONObject("settings");
                Intrinsics.checkNotNullExpressionValue(sett, "obj.optJSONObject(\"settings\")");
                accountId = sett.optString("account_id");
                Intrinsics.checkNotNullExpressionValue(accountId, "sett.optString(\"account_id\")");
            }

            // A missing "active" parses as false.
            Integration.IntegrationBuilder activeBuilder = builder().setActive(obj.optBoolean("active"));
            String type = obj.optString("type");
            Intrinsics.checkNotNullExpressionValue(type, "obj.optString(\"type\")");
            Integration.IntegrationBuilder typedBuilder = activeBuilder.setType(type);
            String version = obj.optString("version");
            Intrinsics.checkNotNullExpressionValue(version, "obj.optString(\"version\")");
            // The Integration-specific setters must come before setName, setId and setDeleted,
            // because those return BaseModelBuilder and end access to them. build also returns
            // BaseModel, hence the cast below, which holds because builder() supplies an
            // IntegrationBuilderImpl. A missing "name" or "_id" becomes "", and a missing
            // "deleted" becomes false.
            BaseModel built = typedBuilder.setVersion(version).setSettings(sett).setAccountId(accountId).setName(obj.optString("name")).setId(obj.optString("_id")).setDeleted(obj.optBoolean("deleted")).build();
            Intrinsics.checkNotNullExpressionValue(built, "builder()\n              …\n                .build()");
            return (Integration)built;
        }

        private IntegrationParser() {
        }

        public IntegrationParser(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}

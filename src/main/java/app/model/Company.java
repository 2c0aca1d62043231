/*
 * Holds a company's addresses, phones, emails, legal, banking and currency data on top of the id,
 * name and type passed to Client2, and converts it to and from the server's JSON shape.
 * CompanyParser.fromJson builds a company through the mask constructor with every field but id and
 * name at its default, then overwrites each field from the JSON, turning absent keys into empty
 * strings, empty collections, zero or false. toJson writes the same keys back, nesting the two
 * addresses in an address object and turning each detail map into an array of key/value objects.
 * Both directions leave out empty phones and emails, and toJson also drops detail entries whose
 * key is empty.
 */
package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import types.ContragentKind;
import types.ContragentInfo;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A company record read from JSON through PARSER and written back through toJson. Reference fields
 * are expected to stay non-null. The constructor and every reference setter pass their argument
 * through Intrinsics.checkNotNullParameter, and toJson walks the lists and maps without a null branch.
 */
public final class Company extends Client2 {

    /**
     * One shared parser serves every call because CompanyParser keeps no state; the null marker
     * only picks the public constructor, which delegates to the private one.
     */
    public static final CompanyParser PARSER = new CompanyParser(null);
    /**
     * Serialized as address.actual; the parser fills it only when an address object is present.
     */
    private String actualAddress;
    private String legalAddress;
    private String website;
    private String description;
    private int timezone;
    private boolean dailyEmailReport;
    /**
     * Phone strings; the parser adds only non-empty entries and toJson skips empty ones again,
     * while setPhones accepts any list as given.
     */
    private ArrayList phones;
    private ArrayList emails;
    /**
     * Key to value strings kept in insertion order, so the details array in toJson lists entries
     * in the order they were parsed or put; a repeated key keeps its first position but takes the
     * last value.
     */
    private LinkedHashMap details;
    /**
     * Same shape and ordering rules as details, serialized under bank_details.
     */
    private LinkedHashMap bankDetails;
    private boolean deleted;
    /**
     * Read from and written to the JSON key default.
     */
    private boolean isDefault;
    private String legalName;
    private String legalFullName;
    private String headPosition;
    private String headName;
    private String accountantName;
    /**
     * Parsed as an empty string both when the currency key is missing and when it holds JSON null.
     */
    private String currency;
    private String currencyIso;
    private String country;
    private String taxNumber;

    public Company() {
        // 0xffffff sets all 24 low bits, so the mask constructor replaces every argument with its
        // default: empty strings, empty lists and maps, 0, false and a company-kind
        // ContragentInfo; none of the nulls here reach the fields.
        this(null, null, null, null, null, null, null, 0, false, null, null, null, null, false, false, null, null, null, null, null, null, null, null, null, 0xffffff, null);
    }

    public final void setTimezone(int position) {
        this.timezone = position;
    }

    public final void setWebsite(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.website = str;
    }

    /**
     * Writes the fields under the keys the parser reads, so parsing this output restores the same
     * values, except that empty phones, emails and detail keys are not written and the type always
     * comes back as company kind. Returns null instead of an object if any put throws.
     */
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("_id", getId());
            json.put("name", getName());
            json.put("deleted", deleted);
            json.put("timezone", timezone);
            json.put("daily_email_report", dailyEmailReport);
            json.put("default", isDefault);
            json.put("currency", this.currency);
            json.put("currency_iso", this.currencyIso);
            json.put("country", this.country);
            // Both addresses share one nested object, which the parser reads only as a whole.
            JSONObject address = new JSONObject();
            address.put("actual", actualAddress);
            address.put("legal", legalAddress);
            json.put("address", address);
            JSONArray phonesArray = new JSONArray();
            ArrayList phoneList = phones;
            // Throws if phones is null, which the constructor and setPhones rule out by rejecting
            // null.
            Intrinsics.checkNotNull(phoneList);
            Iterator phoneIterator = phoneList.iterator();
            while (phoneIterator.hasNext()) {
                String phone = (String) phoneIterator.next();
                // A null element makes this throw, because setPhones never looks inside the list
                // it stores.
                Intrinsics.checkNotNullExpressionValue(phone, "phone");
                // Empty strings are left out, so a list ["", "555"] serializes as ["555"].
                if (phone.length() == 0) {
                    continue;
                }
                phonesArray.put(phone);
            }
            json.put("phones", phonesArray);
            JSONArray emailsArray = new JSONArray();
            ArrayList emailList = emails;
            // Same null rules as phones; emails are filtered the same way.
            Intrinsics.checkNotNull(emailList);
            Iterator emailIterator = emailList.iterator();
            while (emailIterator.hasNext()) {
                String email = (String) emailIterator.next();
                Intrinsics.checkNotNullExpressionValue(email, "email");
                if (email.length() == 0) {
                    continue;
                }
                emailsArray.put(email);
            }
            json.put("emails", emailsArray);
            json.put("legal_name", legalName);
            json.put("legal_full_name", legalFullName);
            // Each entry becomes a {key, value} object; a map {"a"="1", ""="x"} gives
            // [{"key":"a","value":"1"}].
            JSONArray detailsArray = new JSONArray();
            Map detailsMap = details;
            Intrinsics.checkNotNull(detailsMap);
            Iterator detailsIterator = detailsMap.keySet().iterator();
            while (detailsIterator.hasNext()) {
                String key = (String) detailsIterator.next();
                // Entries with an empty key are dropped here even though the parser stores them,
                // so such an entry does not survive a round trip.
                if (key.length() == 0) {
                    continue;
                }
                JSONObject detail = new JSONObject();
                detail.put("key", key);
                detail.put("value", detailsMap.get(key));
                detailsArray.put(detail);
            }
            json.put("details", detailsArray);
            json.put("tax_number", taxNumber);
            json.put("head_position", headPosition);
            json.put("head_name", headName);
            json.put("accountant_name", accountantName);
            JSONArray bankDetailsArray = new JSONArray();
            Map bankDetailsMap = bankDetails;
            // Bank details follow the same empty-key rule as details.
            Intrinsics.checkNotNull(bankDetailsMap);
            Iterator bankDetailsIterator = bankDetailsMap.keySet().iterator();
            while (bankDetailsIterator.hasNext()) {
                String key = (String) bankDetailsIterator.next();
                if (key.length() == 0) {
                    continue;
                }
                JSONObject detail = new JSONObject();
                detail.put("key", key);
                detail.put("value", bankDetailsMap.get(key));
                bankDetailsArray.put(detail);
            }
            json.put("bank_details", bankDetailsArray);
            // The website goes out under web, the key the parser reads it from.
            json.put("web", website);
            json.put("description", description);
            // TextUtils.isEmpty is true for a null or empty id, so only a record without an id
            // gets an empty contacts array; records that already have an id are written without
            // the contacts key.
            if (TextUtils.isEmpty(getId())) {
                json.put("contacts", new JSONArray());
            }
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
            // The caller then receives null rather than a partly filled object and must handle
            // that result.
            json = null;
        }
        return json;
    }

    public final void setAccountantName(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.accountantName = str;
    }

    public final void setActualAddress(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.actualAddress = str;
    }

    public final void setBankDetails(LinkedHashMap linkedhashmap) {
        Intrinsics.checkNotNullParameter(linkedhashmap, "<set-?>");
        this.bankDetails = linkedhashmap;
    }


    public final void setCountry(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.country = str;
    }

    public final void setCurrency(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.currency = str;
    }

    public final void setCurrencyIso(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.currencyIso = str;
    }

    public final void setDailyEmailReport(boolean b1) {
        this.dailyEmailReport = b1;
    }

    public final void setDefault(boolean b1) {
        this.isDefault = b1;
    }

    public final void setDeleted(boolean flag) {
        this.deleted = flag;
    }

    public final void setDescription(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.description = str;
    }

    public final void setDetails(LinkedHashMap linkedhashmap) {
        Intrinsics.checkNotNullParameter(linkedhashmap, "<set-?>");
        this.details = linkedhashmap;
    }

    public final void setEmails(ArrayList arraylist) {
        Intrinsics.checkNotNullParameter(arraylist, "<set-?>");
        this.emails = arraylist;
    }

    public final void setHeadName(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.headName = str;
    }

    public final void setHeadPosition(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.headPosition = str;
    }

    public final void setLegalAddress(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.legalAddress = str;
    }

    public final void setLegalFullName(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.legalFullName = str;
    }

    public final void setLegalName(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.legalName = str;
    }

    public final void setPhones(ArrayList arraylist) {
        Intrinsics.checkNotNullParameter(arraylist, "<set-?>");
        this.phones = arraylist;
    }

    public final void setTaxNumber(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.taxNumber = str;
    }

    /**
     * Client2 receives id, name and type before the null checks below run, because the super call
     * has to come first.
     */
    public Company(String id, String name, ContragentInfo type, String actualAddress, String legalAddress, String website,
            String description, int timezone, boolean dailyEmailReport, ArrayList phones, ArrayList emails,
            LinkedHashMap details, LinkedHashMap bankDetails, boolean deleted, boolean isDefault, String nameLegal,
            String nameFull, String headPosition, String headName, String accountantName, String currency,
            String currencyIso, String country, String taxNumber) {
        super(id, name, type);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(actualAddress, "actualAddress");
        Intrinsics.checkNotNullParameter(legalAddress, "legalAddress");
        Intrinsics.checkNotNullParameter(website, "website");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(phones, "phones");
        Intrinsics.checkNotNullParameter(emails, "emails");
        Intrinsics.checkNotNullParameter(details, "details");
        Intrinsics.checkNotNullParameter(bankDetails, "bankDetails");
        Intrinsics.checkNotNullParameter(nameLegal, "nameLegal");
        Intrinsics.checkNotNullParameter(nameFull, "nameFull");
        Intrinsics.checkNotNullParameter(headPosition, "headPosition");
        Intrinsics.checkNotNullParameter(headName, "headName");
        Intrinsics.checkNotNullParameter(accountantName, "accountantName");
        Intrinsics.checkNotNullParameter(currency, "currency");
        Intrinsics.checkNotNullParameter(currencyIso, "currencyIso");
        Intrinsics.checkNotNullParameter(country, "country");
        Intrinsics.checkNotNullParameter(taxNumber, "taxNumber");
        // Fields are assigned through the setters, so each value passes the setter's null check a
        // second time and any change to a setter also changes construction.
        setActualAddress(actualAddress);
        setLegalAddress(legalAddress);
        setWebsite(website);
        setDescription(description);
        setTimezone(timezone);
        setDailyEmailReport(dailyEmailReport);
        setPhones(phones);
        setEmails(emails);
        setDetails(details);
        setBankDetails(bankDetails);
        setDeleted(deleted);
        setDefault(isDefault);
        setLegalName(nameLegal);
        setLegalFullName(nameFull);
        setHeadPosition(headPosition);
        setHeadName(headName);
        setAccountantName(accountantName);
        setCurrency(currency);
        setCurrencyIso(currencyIso);
        setCountry(country);
        setTaxNumber(taxNumber);
    }

    // Each set bit of mask replaces the matching argument with its default value
    public Company(String id, String name, ContragentInfo type, String actualAddress, String legalAddress,
            String website, String description, int timezone, boolean dailyEmailReport, ArrayList phones,
            ArrayList emails, LinkedHashMap details, LinkedHashMap bankDetails, boolean deleted, boolean isDefault,
            String nameLegal, String nameFull, String headPosition, String headName, String accountantName,
            String currency, String currencyIso, String country, String taxNumber, int mask,
            DefaultConstructorMarker marker) {
        // Bit values double with each parameter in order, from 1 for id to 0x800000 for taxNumber,
        // so 24 bits cover the 24 data parameters. A null argument is accepted only where its bit
        // is set, because the delegated constructor rejects null for every reference parameter.
        this((mask & 1) != 0 ? "" : id, (mask & 2) != 0 ? "" : name,
                (mask & 4) != 0 ? new ContragentInfo(ContragentKind.COMPANY) : type,
                (mask & 8) != 0 ? "" : actualAddress, (mask & 0x10) != 0 ? "" : legalAddress,
                (mask & 0x20) != 0 ? "" : website, (mask & 0x40) != 0 ? "" : description,
                (mask & 0x80) != 0 ? 0 : timezone, (mask & 0x100) != 0 ? false : dailyEmailReport,
                (mask & 0x200) != 0 ? new ArrayList() : phones, (mask & 0x400) != 0 ? new ArrayList() : emails,
                (mask & 0x800) != 0 ? new LinkedHashMap() : details,
                (mask & 0x1000) != 0 ? new LinkedHashMap() : bankDetails,
                (mask & 0x2000) != 0 ? false : deleted, (mask & 0x4000) != 0 ? false : isDefault,
                (mask & 0x8000) != 0 ? "" : nameLegal, (mask & 0x10000) != 0 ? "" : nameFull,
                (mask & 0x20000) != 0 ? "" : headPosition, (mask & 0x40000) != 0 ? "" : headName,
                (mask & 0x80000) != 0 ? "" : accountantName, (mask & 0x100000) != 0 ? "" : currency,
                (mask & 0x200000) != 0 ? "" : currencyIso, (mask & 0x400000) != 0 ? "" : country,
                (mask & 0x800000) != 0 ? "" : taxNumber);
    }

    /**
     * Reads one server JSON object into a new Company; reached through Company.PARSER.
     */
    public static final class CompanyParser {

        public CompanyParser(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Requires a non-null object. Every missing key becomes the field's empty value, so the
         * result keeps the non-null rules the setters enforce.
         */
        public final Company fromJson(JSONObject obj) {
            Intrinsics.checkNotNullParameter(obj, "obj");
            String id = obj.optString("_id", "");
            Intrinsics.checkNotNullExpressionValue(id, "obj.optString(\"_id\", \"\")");
            String name = obj.optString("name", "");
            Intrinsics.checkNotNullExpressionValue(name, "obj.optString(\"name\", \"\")");
            // 0xfffffc clears only bits 1 and 2, so id and name come from the arguments while the
            // other 22 parameters take defaults, which the reads below then overwrite.
            Company company = new Company(id, name, null, null, null, null, null, 0, false, null, null, null, null, false, false, null, null, null, null, null, null, null, null, null, 0xfffffc, null);
            JSONObject addresses = obj.optJSONObject("address");
            // Without an address object both addresses keep the empty default from construction.
            if (addresses != null) {
                String actual = addresses.optString("actual", "");
                Intrinsics.checkNotNullExpressionValue(actual, "addresses.optString(\"actual\", \"\")");
                company.setActualAddress(actual);
                String legal = addresses.optString("legal", "");
                Intrinsics.checkNotNullExpressionValue(legal, "addresses.optString(\"legal\", \"\")");
                company.setLegalAddress(legal);
            }
            String legalName = obj.optString("legal_name", "");
            Intrinsics.checkNotNullExpressionValue(legalName, "obj.optString(\"legal_name\", \"\")");
            company.setLegalName(legalName);
            String legalFullName = obj.optString("legal_full_name", "");
            Intrinsics.checkNotNullExpressionValue(legalFullName, "obj.optString(\"legal_full_name\", \"\")");
            company.setLegalFullName(legalFullName);
            String headPosition = obj.optString("head_position", "");
            Intrinsics.checkNotNullExpressionValue(headPosition, "obj.optString(\"head_position\", \"\")");
            company.setHeadPosition(headPosition);
            String headName = obj.optString("head_name", "");
            Intrinsics.checkNotNullExpressionValue(headName, "obj.optString(\"head_name\", \"\")");
            company.setHeadName(headName);
            String accountantName = obj.optString("accountant_name", "");
            Intrinsics.checkNotNullExpressionValue(accountantName, "obj.optString(\"accountant_name\", \"\")");
            company.setAccountantName(accountantName);
            String currency;
            // isNull is true for a missing key and for an explicit JSON null, and both cases store
            // an empty currency.
            if (obj.isNull("currency")) {
                currency = "";
            } else {
                currency = obj.optString("currency", "");
                Intrinsics.checkNotNullExpressionValue(currency, "obj.optString(\"currency\", \"\")");
            }
            company.setCurrency(currency);
            String currencyIso = obj.optString("currency_iso", "");
            Intrinsics.checkNotNullExpressionValue(currencyIso, "obj.optString(\"currency_iso\", \"\")");
            company.setCurrencyIso(currencyIso);
            String country;
            // Country follows the same null rule as currency.
            if (obj.isNull("country")) {
                country = "";
            } else {
                country = obj.optString("country", "");
                Intrinsics.checkNotNullExpressionValue(country, "obj.optString(\"country\", \"\")");
            }
            company.setCountry(country);
            company.setDeleted(obj.optBoolean("deleted", false));
            // No type key is read; every parsed record gets a company-kind ContragentInfo, which
            // replaces the equal default set at construction.
            company.setType(new ContragentInfo(ContragentKind.COMPANY));
            // A missing timezone becomes 0, and a missing daily_email_report becomes false.
            company.setTimezone(obj.optInt("timezone", 0));
            company.setDailyEmailReport(obj.optBoolean("daily_email_report", false));
            String web = obj.optString("web", "");
            Intrinsics.checkNotNullExpressionValue(web, "obj.optString(\"web\", \"\")");
            company.setWebsite(web);
            String description = obj.optString("description", "");
            Intrinsics.checkNotNullExpressionValue(description, "obj.optString(\"description\", \"\")");
            company.setDescription(description);
            company.setDefault(obj.optBoolean("default", false));
            String taxNumber = obj.optString("tax_number", "");
            Intrinsics.checkNotNullExpressionValue(taxNumber, "obj.optString(\"tax_number\", \"\")");
            company.setTaxNumber(taxNumber);
            // optJSONArray yields null for a missing or non-array value, which leaves an empty
            // list.
            JSONArray phonesArray = obj.optJSONArray("phones");
            ArrayList phoneList = new ArrayList();
            if (phonesArray != null) {
                int length = phonesArray.length();
                for (int index = 0; index < length; index++) {
                    // Each element is turned into text with an empty fallback, and empty results
                    // are skipped, so ["555", "", 7] becomes ["555", "7"].
                    String phone = phonesArray.optString(index, "");
                    Intrinsics.checkNotNullExpressionValue(phone, "phone");
                    if (phone.length() > 0) {
                        phoneList.add(phone);
                    }
                }
            }
            company.setPhones(phoneList);
            // Emails are collected under the same rules as phones.
            JSONArray emailsArray = obj.optJSONArray("emails");
            ArrayList emailList = new ArrayList();
            if (emailsArray != null) {
                int length = emailsArray.length();
                for (int index = 0; index < length; index++) {
                    String email = emailsArray.optString(index, "");
                    Intrinsics.checkNotNullExpressionValue(email, "tmpAr.optString(i, \"\")");
                    if (email.length() > 0) {
                        emailList.add(email);
                    }
                }
            }
            company.setEmails(emailList);
            JSONArray detailsArray = obj.optJSONArray("details");
            // Elements that are not objects are skipped, and a missing key or value becomes an
            // empty string. Empty keys are stored, and a repeated key overwrites the earlier value
            // but keeps its first position, so [{key:a,value:1},{key:b},{key:a,value:3}] gives
            // {a=3, b=}.
            LinkedHashMap detailsMap = new LinkedHashMap();
            if (detailsArray != null) {
                int length = detailsArray.length();
                for (int index = 0; index < length; index++) {
                    JSONObject detail = detailsArray.optJSONObject(index);
                    if (detail != null) {
                        Intrinsics.checkNotNullExpressionValue(detail, "optJSONObject(i)");
                        String key = detail.optString("key", "");
                        Intrinsics.checkNotNullExpressionValue(key, "it.optString(\"key\", \"\")");
                        String value = detail.optString("value", "");
                        Intrinsics.checkNotNullExpressionValue(value, "it.optString(\"value\", \"\")");
                        detailsMap.put(key, value);
                    }
                }
            }
            company.setDetails(detailsMap);
            JSONArray bankDetailsArray = obj.optJSONArray("bank_details");
            // Bank details are built with the same rules as details.
            LinkedHashMap bankDetailsMap = new LinkedHashMap();
            if (bankDetailsArray != null) {
                int length = bankDetailsArray.length();
                for (int index = 0; index < length; index++) {
                    JSONObject detail = bankDetailsArray.optJSONObject(index);
                    if (detail != null) {
                        String key = detail.optString("key", "");
                        Intrinsics.checkNotNullExpressionValue(key, "detail.optString(\"key\", \"\")");
                        String value = detail.optString("value", "");
                        Intrinsics.checkNotNullExpressionValue(value, "detail.optString(\"value\", \"\")");
                        bankDetailsMap.put(key, value);
                    }
                }
            }
            company.setBankDetails(bankDetailsMap);
            // Reads tax_number again with the one-argument optString, which returns an empty
            // string for a missing key; the company keeps the value set here.
            String taxNumberValue = obj.optString("tax_number");
            Intrinsics.checkNotNullExpressionValue(taxNumberValue, "obj.optString(\"tax_number\")");
            company.setTaxNumber(taxNumberValue);
            return company;
        }

        private CompanyParser() {}
    }

}

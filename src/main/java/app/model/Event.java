/*
 * Records a named occurrence with its time, client, user, application and description, plus three
 * string-keyed maps for location, device and extra properties, and moves it to and from JSON.
 * fromJson fills an event built by the no-argument constructor from the keys toJson writes. toJson
 * leaves out the sent flag, which only toJsonString adds, so the output of toJsonString carries
 * every field back through fromJson, with map values read back as strings. matchesQuery searches
 * the description and property values without regard to case.
 */
package app.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {

    private String app;             // Идентификатор приложения
    private String clientId;
    private long time;               // Время события
    private String userId;
    private String event;           // Идентификатор события
    private String description;     // Описание события
    /**
     * Only toJsonString writes this flag. fromJson treats a missing key as true, while every
     * constructor starts it at false.
     */
    private boolean sended;
    private HashMap location;         // Местоположение
    private HashMap device;           // Информация об устройстве
    private HashMap properties;       // Дополнительные свойства события

    /**
     * Starts from Event(), so a missing map object leaves the empty map from the constructor
     * chain. The current time set there is replaced by the time key, or by 0 when that key is
     * missing.
     */
    public static Event fromJson(final JSONObject jsonObject) {
        if (jsonObject == null) return null;
        final Event event = new Event();
        event.setEvent(jsonObject.optString("event", ""));
        event.setClientId(jsonObject.optString("client_id", ""));
        event.setUserId(jsonObject.optString("user_id", ""));
        event.setTime(jsonObject.optLong("time", 0));
        event.setApp(jsonObject.optString("app", ""));
        event.setDescription(jsonObject.optString("description", ""));
        event.setSended(jsonObject.optBoolean("sended", true));

        final JSONObject location = jsonObject.optJSONObject("location");
        if (location != null) {
            final HashMap map = new HashMap();
            // names() gives null for an empty object, hence the null check. Each value is stored
            // in its string form, so a nested value such as {"lat":55.7} is read back as "55.7".
            final JSONArray names = location.names();
            if (names != null) {
                for (int i = 0, count = names.length(); i < count; i++) {
                    final String name = names.optString(i, "");
                    // Empty names are skipped, so no map gets an empty key.
                    if (!TextUtils.isEmpty(name)) {
                        map.put(name, location.optString(name, ""));
                    }
                }
            }
            event.setLocation(map);
        }

        final JSONObject device = jsonObject.optJSONObject("device");
        if (device != null) {
            final HashMap map = new HashMap();
            // Device values are copied under the same rules as location.
            final JSONArray names = device.names();
            if (names != null) {
                for (int i = 0, count = names.length(); i < count; i++) {
                    final String name = names.optString(i, "");
                    if (!TextUtils.isEmpty(name)) {
                        map.put(name, device.optString(name, ""));
                    }
                }
            }
            event.setDevice(map);
        }

        final JSONObject properties = jsonObject.optJSONObject("properties");
        if (properties != null) {
            final HashMap map = new HashMap();
            // Properties are copied under the same rules as location.
            final JSONArray names = properties.names();
            if (names != null) {
                for (int i = 0, count = names.length(); i < count; i++) {
                    final String name = names.optString(i, "");
                    if (!TextUtils.isEmpty(name)) {
                        map.put(name, properties.optString(name, ""));
                    }
                }
            }
            event.setProperties(map);
        }

        return event;
    }

    public Event() {
        this("");
    }

    public Event(final String name) {
        this(name, System.currentTimeMillis());
    }

    public Event(final String name, final long time) {
        this(name, "", time);
    }

    public Event(final String name, final String userId, final long time) {
        // A full event starts with empty client id, app and description, sended false and three
        // new empty maps. Note the parameter order of the full constructor: properties, then
        // location, then device.
        this(name, "", userId, time, "", "", false, new HashMap(), new HashMap(), new HashMap());
    }

    /**
     * The maps are stored as given, so later changes to a map passed in show up in the event.
     */
    public Event(final String event, final String clientId, final String userId, final long time, final String app, final String description, final boolean sended, final HashMap properties, final HashMap location, final HashMap device) {
        this.event = event;
        this.clientId = clientId;
        this.userId = userId;
        this.time = time;
        this.app = app;
        this.description = description;
        this.sended = sended;
        this.properties = properties;
        this.location = location;
        this.device = device;
    }

    public long getTime() {
        return time;
    }

    /**
     * Returns null both when no device map is set and when the name is absent.
     */
    public Object getDeviceValue(final String name) {
        return device != null ? device.get(name) : null;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Преобразует событие в JSON
     *
     * @return JSON представление события
     */
    public JSONObject toJson() {
        // Each put has its own try, so one failing value is printed and skipped while the rest are
        // still written.
        final JSONObject object = new JSONObject();
        if (location != null) {
            final JSONObject location = new JSONObject();
            // The local JSONObject shadows the field, so this.location is needed to reach the map.
            // Keys are cast to String, and a non-String key throws ClassCastException, which these
            // catches do not handle.
            final Iterator<Map.Entry> iterator = this.location.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry next = iterator.next();
                try {
                    location.put((String) next.getKey(), next.getValue());
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                object.put("location", location);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        if (device != null) {
            final JSONObject device = new JSONObject();
            final Iterator<Map.Entry> iterator = this.device.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry next = iterator.next();
                try {
                    device.put((String) next.getKey(), next.getValue());
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                object.put("device", device);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        if (properties != null) {
            final JSONObject properties = new JSONObject();
            final Iterator<Map.Entry> iterator = this.properties.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry next = iterator.next();
                try {
                    properties.put((String) next.getKey(), next.getValue());
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                object.put("properties", properties);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            object.put("event", event);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("client_id", clientId);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("user_id", userId);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("time", time);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("app", app);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("description", description);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Adds sended on top of toJson, giving the form that fromJson reads back in full.
     */
    public String toJsonString() {
        final JSONObject object = toJson();
        try {
            object.put("sended", sended);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    public HashMap getProperties() {
        return properties;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * A null or empty query matches every event. Otherwise the lowered query is looked for first
     * in the description and then in each property value, skipping any key that contains _id, so
     * the query "42" against properties {user_id=42} alone does not match. properties must be
     * non-null here, because the loop dereferences it without a check.
     */
    public boolean matchesQuery(final String query) {
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        // Query and text are both lowered with the default locale, so the comparison ignores case
        // under the same rules on both sides.
        final String lowQuery = query.toLowerCase();
        if (description != null && description.toLowerCase().contains(lowQuery)) {
            return true;
        }
        final Iterator<Map.Entry> iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry next = iterator.next();
            final String key = (String) next.getKey();
            final Object value = next.getValue();
            if (value != null && value.toString().toLowerCase().contains(lowQuery) && !key.contains("_id")) {
                return true;
            }
        }
        return false;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDevice(HashMap device) {
        this.device = device;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setLocation(HashMap location) {
        this.location = location;
    }

    public void setProperties(HashMap properties) {
        this.properties = properties;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}

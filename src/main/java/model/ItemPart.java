package model;

import org.json.JSONObject;

/**
 * One part of a register's receipt header or footer (the "header" and "footer" arrays of the
 * register's JSON): {"type": "text", "text"} or {"type": "image", "url"}.
 */
public class ItemPart {
    protected final JSONObject json;

    public ItemPart(JSONObject json) {
        this.json = json;
    }

    public static ItemPart fromJson(JSONObject json) {
        return "image".equals(json.optString("type")) ? new ImagePart(json) : new ItemPart(json);
    }
}

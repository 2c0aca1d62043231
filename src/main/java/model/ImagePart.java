package model;

import org.json.JSONObject;

/** An image printed in a register's receipt header or footer; the sync loads it ahead of printing. */
public class ImagePart extends ItemPart {

    public ImagePart(JSONObject json) {
        super(json);
    }

    public String getUrl() {
        return json.optString("url", "");
    }
}

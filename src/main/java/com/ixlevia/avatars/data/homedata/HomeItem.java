/*
 * Reads one feed entry. The type string must match an enum constant exactly, and the data and
 * preview objects, when present, are parsed into HomeAdData and HomePreview.
 */
package com.ixlevia.avatars.data.homedata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed item: its type, its data (absent for some items) and an optional header.
 */
public class HomeItem {

    public enum Type {
        COMMANDS, TOP_BANNER, THEMES, PREVIEWS, ADS
    }

    private final Type type;
    private final HomeAdData data;
    private final HomePreview preview;

    HomeItem(JSONObject json) throws JSONException {
        // valueOf throws IllegalArgumentException, not JSONException, for an unknown or
        // differently cased type such as "themes".
        type = Type.valueOf(json.getString("type"));
        data = json.has("data") ? new HomeAdData(json.getJSONObject("data")) : null;
        preview = json.has("preview") ? new HomePreview(json.getJSONObject("preview").getString("title")) : null;
    }

    public Type getType() {
        return type;
    }

    public HomeAdData getData() {
        return data;
    }

    public HomePreview getPreview() {
        return preview;
    }

    @Override
    public String toString() {
        // Absent data or preview print as "null".
        return "HomeItem{" + type + ", data=" + data + ", preview=" + preview + "}";
    }
}

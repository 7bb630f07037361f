/*
 * Parses the feed's "items" array into HomeItem objects in order and keeps the source string, so
 * the same feed can be stored and parsed again.
 */
package com.ixlevia.avatars.data.homedata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home feed: its items in order, and the JSON it was read from.
 */
public class HomeData {

    private final String json;
    private final List<HomeItem> items = new ArrayList<>();

    public HomeData(String json) throws JSONException {
        this.json = json;
        // A missing "items" key, or any entry that is not an object or fails to parse, throws
        // JSONException, and no HomeData is made.
        JSONArray list = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            items.add(new HomeItem(list.getJSONObject(i)));
        }
    }

    public List<HomeItem> getItems() {
        return items;
    }

    public String getJson() {
        return json;
    }
}

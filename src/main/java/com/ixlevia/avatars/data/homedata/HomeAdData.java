/*
 * Parses one feed item's data object. banner, themeIds and previews are read once in the
 * constructor; the JSON is kept so category and flags are read from it on each call. Every key is
 * optional: no banner leaves null, no themeIds leaves a null array, and no previews leaves an
 * empty list. A key present in the wrong shape throws JSONException out of the constructor.
 */
package com.ixlevia.avatars.data.homedata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a feed item: a banner, a theme section (theme ids, the most to show, flags) or a
 * row of package previews.
 */
public class HomeAdData {

    private final JSONObject json;
    private HomeBanner banner;
    private int[] themeIds;
    private final List<PackagePreview> previews = new ArrayList<>();

    HomeAdData(JSONObject json) throws JSONException {
        this.json = json;
        if (json.has("banner")) {
            // Once a banner object is present, its title is required.
            banner = new HomeBanner(json.getJSONObject("banner").getString("title"));
        }
        if (json.has("themeIds")) {
            JSONArray ids = json.getJSONArray("themeIds");
            themeIds = new int[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                themeIds[i] = ids.getInt(i);
            }
        }
        JSONArray list = json.optJSONArray("previews");
        // The null check in the loop condition covers a missing "previews" key.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject preview = list.getJSONObject(i);
            previews.add(new PackagePreview(preview.getInt("packId"), preview.getString("title")));
        }
    }

    public HomeBanner getBanner() {
        return banner;
    }

    public int[] getThemeIds() {
        return themeIds;
    }

    /**
     * The most themes the section shows; 0 shows them all.
     */
    public int getCategory() {
        // optInt gives 0 when the key is missing or not a number.
        return json.optInt("category");
    }

    public boolean hasFlag(String flag) {
        JSONArray flags = json.optJSONArray("flags");
        for (int i = 0; flags != null && i < flags.length(); i++) {
            // An exact, case-sensitive match; a non-string entry is turned into a string before
            // the comparison. A null flag argument throws NullPointerException.
            if (flag.equals(flags.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public List<PackagePreview> getPreviews() {
        return previews;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}

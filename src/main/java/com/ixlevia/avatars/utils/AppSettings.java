/*
 * Reads and writes one private preferences file named settings, converting numbers and flags to
 * and from their string form.
 */
package com.ixlevia.avatars.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every value is kept as a string, so one key can be read as text, number or flag. An unset key
 * reads as "" and as 0.
 */
public class AppSettings {

    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        return preferences.getString(key, "");
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background, but a read right afterwards already sees the new
        // value in memory.
        preferences.edit().putString(key, value).apply();
    }

    public void setValue(String key, String value) {
        setString(key, value);
    }

    public int getInt(String key) {
        try {
            // Any text that is not an int, such as "abc" or "1.5", also reads as 0.
            return Integer.parseInt(getValue(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void putInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public boolean getBoolean(String key, String defaultValue) {
        // Only the exact string "1" counts as true, and defaultValue is used only when the key is
        // unset.
        return preferences.getString(key, defaultValue).equals("1");
    }

    public boolean isFlagEnabled(String key) {
        // Example: "2" and "-1" count as enabled, while "true" does not, because it fails to parse
        // and reads as 0.
        return getInt(key) != 0;
    }
}

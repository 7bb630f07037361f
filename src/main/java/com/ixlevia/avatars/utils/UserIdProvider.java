package com.ixlevia.avatars.utils;

import android.content.Context;

public class UserIdProvider {

    /**
     * The first call stores the current time in milliseconds under "UID", and later calls return
     * it. An empty stored value counts as missing.
     */
    public static String getUserId(Context context) {
        AppSettings settings = new AppSettings(context);
        String string = settings.getValue("UID");
        if (string == null || string.equals("")) {
            string = String.valueOf(System.currentTimeMillis());
            settings.setString("UID", string);
        }
        return string;
    }
}

/*
 * Returns the id stored under the "UID" setting. When it is null or empty, a new one is made from
 * the current time in milliseconds and saved.
 */
package com.ixlevia.avatars.utils;

import android.content.Context;

public class UserIdProvider {

    public static String getUserId(Context context) {
        AppSettings settings = new AppSettings(context);
        String userId = settings.getValue("UID");
        if (userId == null || userId.equals("")) {
            userId = String.valueOf(System.currentTimeMillis());
            settings.setString("UID", userId);
        }
        return userId;
    }
}

/*
 * Supplies the ad app id as a fixed string constant.
 */
package com.ixlevia.avatars.utils;

public class AdsUtils {

    /**
     * The ads SDK's sample app id: the app is registered with no ad account here.
     */
    public static String getAdMobAppId() {
        return "ca-app-pub-3940256099942544~3347511713";
    }
}

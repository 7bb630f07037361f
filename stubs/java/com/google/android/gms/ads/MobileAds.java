// Stand-in for the ads SDK: it is started and muted, and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * Does nothing; the real SDK starts up here.
     */
    public static void initialize(Context context, String appId) {
    }

    public static void setAppVolume(float volume) {
    }
}

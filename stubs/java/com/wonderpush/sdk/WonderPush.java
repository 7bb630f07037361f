// Stand-in for the push SDK: starting it sends and receives nothing.
package com.wonderpush.sdk;

import android.content.Context;

public class WonderPush {

    public static void initialize(Context context) {
    }
}

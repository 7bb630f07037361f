// Stand-in for the image loader's entry point (called by its short name): with(Context) and
// clear(target). Loading is done by BitmapFactory, see g/a_2.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

public class g_2 {

    /** A request builder over the context. */
    public static a_2<String, Bitmap> b(Context context) {
        return new a_2<>(context, null);
    }

    /** Drops a target's bitmap. */
    public static void a(com.bumptech.glide.g.a_2<?> target) {
        target.clear();
    }
}

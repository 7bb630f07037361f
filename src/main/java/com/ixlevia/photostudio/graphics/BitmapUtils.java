/*
 * Static helper that makes mutable ARGB_8888 copies; the copy is not registered with
 * BitmapRecycler.
 */
package com.ixlevia.photostudio.graphics;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * A mutable ARGB_8888 copy.
     */
    public static Bitmap copy(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}

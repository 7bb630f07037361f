/*
 * Counts the owners of each bitmap in one static map guarded by the class lock. register adds an
 * owner and release drops one, recycling at zero. recycle forces recycling, and createBitmap
 * allocates a bitmap that already has one owner.
 */
package com.ixlevia.photostudio.graphics;

import android.graphics.Bitmap;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Counts the owners of bitmaps: each register is one owner, and a bitmap is recycled when its last
 * owner releases it. A bitmap nobody registered is recycled on release.
 */
public class BitmapRecycler {

    /**
     * The map keys by identity, so two distinct bitmaps that compare equal keep separate counts.
     */
    private static final Map<Bitmap, Integer> owners = new IdentityHashMap<>();

    public static synchronized void register(Bitmap bitmap) {
        if (bitmap != null) {
            Integer count = owners.get(bitmap);
            owners.put(bitmap, count == null ? 1 : count + 1);
        }
    }

    public static synchronized void release(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // A bitmap registered twice is stored with 1 on its first release, then removed and
        // recycled on its second; a bitmap with no entry is recycled at once.
        Integer count = owners.remove(bitmap);
        if (count != null && count > 1) {
            owners.put(bitmap, count - 1);
        } else {
            bitmap.recycle();
        }
    }

    /**
     * Recycles at once, whoever still owns the bitmap.
     */
    public static synchronized void recycle(Bitmap bitmap) {
        if (bitmap != null) {
            owners.remove(bitmap);
            bitmap.recycle();
        }
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        register(bitmap);
        return bitmap;
    }
}

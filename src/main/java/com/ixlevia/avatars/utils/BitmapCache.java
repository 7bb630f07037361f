/*
 * Keeps bitmaps in static maps that live for the whole process, so repeated requests get back the
 * same instance instead of a new allocation. Resource bitmaps are stored under "b" plus the
 * resource id. The copy made by cloneBitmap has one fixed slot, and the white corner circle has
 * another. Those two are rebuilt when the stored bitmap has been recycled.
 */
package com.ixlevia.avatars.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.ixlevia.avatars.R;
import com.ixlevia.photostudio.graphics.BitmapRecycler;

import java.util.HashMap;

public class BitmapCache {

    private static HashMap<String, Bitmap> bitmaps = new HashMap<>();
    private static HashMap<String, Drawable> drawables = new HashMap<>();

    public static Bitmap loadBitmap(Resources resources, int id) {
        return loadBitmapWithCache(resources, id, false);
    }

    /**
     * A cached decode is stored under a key such as "b42" for id 42, and later cached calls return
     * that same instance, so every caller shares one bitmap.
     */
    public static Bitmap loadBitmapWithCache(Resources resources, int id, boolean useCache) {
        // With useCache the decoded bitmap is cached and shared; without it a new copy is decoded
        // every time.
        if (!useCache) {
            return BitmapFactory.decodeResource(resources, id);
        } else {
            String key = "b" + id;
            Bitmap bitmap;
            if (bitmaps.containsKey(key)) {
                bitmap = bitmaps.get(key);
            } else {
                bitmap = BitmapFactory.decodeResource(resources, id);
                bitmaps.put(key, bitmap);
            }
            return bitmap;
        }
    }

    /**
     * Copies target's pixels into a single reusable slot, so each call overwrites the bitmap
     * handed out by the previous call.
     */
    public static Bitmap cloneBitmap(Bitmap target) {
        Bitmap clone;

        String key = "clone";
        if (bitmaps.containsKey(key)) {
            clone = bitmaps.get(key);
            // The slot is reused only when its size matches target and it has not been recycled;
            // otherwise the old bitmap is recycled and a new ARGB_8888 bitmap of target's size
            // takes its place.
            if (clone.getWidth() == target.getWidth() && clone.getHeight() == target.getHeight() && !clone.isRecycled()) {
            } else {
                BitmapRecycler.recycle(clone);
                clone = BitmapRecycler.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
                bitmaps.put(key, clone);
            }
        } else {
            clone = BitmapRecycler.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
            bitmaps.put(key, clone);
        }

        // The copy passes through an int array of width times height, e.g. 1000 by 1000 pixels
        // needs one million ints, four megabytes, for the length of the call.
        int[] pixels = new int[target.getWidth() * target.getHeight()];
        target.getPixels(pixels, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());
        clone.setPixels(pixels, 0, target.getWidth(), 0, 0, target.getWidth(), target.getHeight());

        return clone;
    }


    public static Bitmap getCornerWhiteBitmap(Resources resources) {
        Bitmap result;

        String key = "corner_white_bitmap";
        if (bitmaps.containsKey(key) && !(result = bitmaps.get(key)).isRecycled()) {
            return result;
        }

        int size = resources.getDimensionPixelSize(R.dimen.rounded_corner_size);
        Bitmap cornerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cornerBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);
        // The circle exactly fills the square: a size of 24 gives radius 12 centred at (12, 12);
        // an odd size such as 25 still gives radius 12.
        float radius = size >> 1;
        canvas.drawCircle(radius, radius, radius, paint);
        bitmaps.put(key, cornerBitmap);

        return cornerBitmap;
    }

}

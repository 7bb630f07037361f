/*
 * A Runnable that colour-shifts every bitmap of a sticker state into new bitmaps and passes the
 * array to an optional callback, on whichever thread runs it. processBitmaps can also be called
 * directly to get the result without a callback.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.ixlevia.avatars.utils.Callback;
import com.larvalabs.svgandroid.StickerState;

/**
 * Builds a sticker's overlays: a copy of each of its bitmaps with the red, green and blue shifted
 * by its top, right and bottom adjustments (-50..50, where 50 adds half of the full channel).
 */
public class BitmapBatchTask implements Runnable {

    private final StickerState sticker;
    private final Callback<Bitmap[]> callback;

    public BitmapBatchTask(StickerState sticker) {
        this(sticker, null);
    }

    public BitmapBatchTask(StickerState sticker, Callback<Bitmap[]> callback) {
        this.sticker = sticker;
        this.callback = callback;
    }

    @Override
    public void run() {
        Bitmap[] overlays = processBitmaps();
        if (callback != null) {
            callback.onResult(overlays);
        }
    }

    public Bitmap[] processBitmaps() {
        Bitmap[] bitmaps = sticker.getBitmaps();
        Bitmap[] overlays = new Bitmap[bitmaps.length];
        // The last column of a ColorMatrix adds to its channel on the 0..255 scale, so an
        // adjustment of 20 adds 51 to red. Alpha passes through unchanged.
        ColorMatrix matrix = new ColorMatrix(new float[] {
                1, 0, 0, 0, sticker.getCropTop() * 2.55f,
                0, 1, 0, 0, sticker.getCropRight() * 2.55f,
                0, 0, 1, 0, sticker.getCropBottom() * 2.55f,
                0, 0, 0, 1, 0});
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                continue;
            }
            // Each overlay is a new ARGB_8888 bitmap the size of its source, and a null source
            // leaves a null entry at that index.
            overlays[i] = Bitmap.createBitmap(bitmaps[i].getWidth(), bitmaps[i].getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(overlays[i]).drawBitmap(bitmaps[i], 0, 0, paint);
        }
        return overlays;
    }
}

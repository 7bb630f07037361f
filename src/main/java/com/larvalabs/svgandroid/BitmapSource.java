package com.larvalabs.svgandroid;

import android.graphics.Bitmap;

/**
 * Gives the bitmap a sticker made from a source (StickerState.fromSource) shows.
 */
public interface BitmapSource {
    Bitmap getBitmap();
}

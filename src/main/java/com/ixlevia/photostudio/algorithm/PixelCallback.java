/*
 * Single callback through which a finished pixel job returns its buffer and size.
 */
package com.ixlevia.photostudio.algorithm;

/**
 * Gets the pixels of a PixelAlgorithm once it has run.
 */
public interface PixelCallback {
    void onComplete(int[] pixels, int width, int height);
}

/*
 * Base of the row-by-row pixel jobs: the constructor stores the buffer, its size and an optional
 * callback in protected fields, which a subclass's run reads and writes.
 */
package com.ixlevia.photostudio.algorithm;

/**
 * A job over a buffer of width x height pixels, row by row. run changes the pixels in place and
 * hands them to the callback, which may be null.
 */
public abstract class PixelAlgorithm implements Runnable {
    protected int[] pixels;
    protected PixelCallback callback;
    protected int width;
    protected int height;

    public PixelAlgorithm(int[] pixels, PixelCallback callback, int width, int height) {
        this.pixels = pixels;
        this.callback = callback;
        this.width = width;
        this.height = height;
    }
}

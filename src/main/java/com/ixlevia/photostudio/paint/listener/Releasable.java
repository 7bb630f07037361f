package com.ixlevia.photostudio.paint.listener;

/**
 * This interface provides a general ability to release objects that is being previously held.
 */
public interface Releasable {
    /**
     * Releases an object.
     */
    void release();
}

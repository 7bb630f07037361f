/*
 * A single-method result interface, used for HistoryManager's item walk and for BitmapBatchTask's
 * overlays.
 */
package com.ixlevia.avatars.utils;

/**
 * Receives the result of a piece of work, often done on another thread.
 */
public interface Callback<T> {
    void onResult(T value);
}

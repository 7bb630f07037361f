/*
 * Receives a task's start, its integer progress updates and a final success flag.
 */
package com.ixlevia.avatars.utils;

public interface ProgressCallback {

    void onStart();

    void onProgress(int progress);

    void onFinish(boolean isSuccess);

}

/*
 * All work runs on one single-thread executor. The open task queued by the constructor therefore
 * finishes before any applyTemplate or finish runs, and each task sees the photo the previous one
 * left. Results are posted to the main looper, so every callback runs on the main thread.
 * onSessionStopped is the failure signal for both opening and saving.
 */
package com.ixlevia.avatars.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixlevia.avatars.data.AvatarPhoto;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.avatars.utils.FileUtils;
import com.ixlevia.photostudio.algorithm.OperationApplier;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One photo being worked on: opened, changed by templates, saved. The steps run in call order on
 * one worker thread, and the callback hears of them on the main thread.
 */
public class MediaSessionManager {
    /**
     * Keys of the photo in the launch extras and the saved state: its file path and, where known,
     * its content Uri.
     */
    public static final String EXTRA_PHOTO_PATH = "photo_path";
    public static final String EXTRA_PHOTO_URI = "photo_uri";

    public interface MediaCallback {
        void onTaskStarted();

        void onTaskFinished();

        /**
         * A task ended after its view went away.
         */
        void onTaskCancelled();

        boolean isViewActive();

        void onSessionStarted();

        /**
         * The photo could not be opened or saved.
         */
        void onSessionStopped();

        void onSessionFinished();

        void onPhotoSaved(PhotoPath path);
    }

    private final Context context;
    private final MediaCallback callback;
    /**
     * A single thread is what keeps the open, apply and save tasks in call order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all applyTemplate tasks, but only ever used on the worker thread.
     */
    private final OperationApplier applier = new OperationApplier();
    /**
     * Written by the open task and read by later tasks on the same thread. If opening failed it
     * stays null, and later tasks throw inside their try blocks.
     */
    private AvatarPhoto photo;

    public MediaSessionManager(final Context context, final MediaCallback callback, Bundle state) {
        this.context = context;
        this.callback = callback;
        // A missing key gives null, which is passed to open unchanged.
        final String path = state.getString(EXTRA_PHOTO_PATH);
        final String uri = state.getString(EXTRA_PHOTO_URI);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    photo = AvatarPhoto.open(path, uri, context.getContentResolver());
                    photo.readOrientation();
                    // The photo is scaled to its own original width and height after its
                    // orientation is read and before that orientation is applied.
                    photo.scaleTo(photo.getOriginalWidth(), photo.getOriginalHeight());
                    photo.applyOrientation();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSessionStarted();
                        }
                    });
                } catch (Exception e) {
                    // Any failure, including from open, reports stopped, and onSessionStarted is
                    // never posted.
                    reportStopped();
                }
            }
        });
    }

    /**
     * Runs the template's operations over the photo's pixels. A failing operation leaves the photo
     * as it was.
     */
    public void applyTemplate(final AvatarTemplate template) {
        // Called on the caller's thread before queueing, so progress can show at once. It is
        // always matched by onTaskFinished or onTaskCancelled, even when the work fails.
        callback.onTaskStarted();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int width = photo.getBitmap().getWidth();
                    int height = photo.getBitmap().getHeight();
                    // Each operation changes this one array in place, in template order, using the
                    // current bitmap's width and height.
                    int[] pixels = photo.getPixels();
                    for (Operation operation : template.getOperations()) {
                        applier.apply(operation, pixels, width, height);
                    }
                    // A stride equal to the width means the rows lie packed one after another.
                    Bitmap result = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
                    photo.setBitmap(result, pixels);
                    // Relies on setBitmap having taken what it needs from result, since result is
                    // recycled right after.
                    result.recycle();
                } catch (Exception e) {
                    // The failure is only logged; the callback still gets the usual finished or
                    // cancelled call below, not onSessionStopped.
                    e.printStackTrace();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread when the result arrives, not when the task
                        // started.
                        if (callback.isViewActive()) {
                            callback.onTaskFinished();
                        } else {
                            callback.onTaskCancelled();
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves the photo as it is after the tasks before.
     */
    public void finish() {
        // No onTaskStarted call here; the callback only learns the outcome.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final PhotoPath saved = FileUtils.saveBitmap(photo.getBitmap(), context);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both run in the same main-thread post, with onPhotoSaved always
                            // first.
                            callback.onPhotoSaved(saved);
                            callback.onSessionFinished();
                        }
                    });
                } catch (Exception e) {
                    reportStopped();
                }
            }
        });
    }

    /**
     * Posting keeps onSessionStopped on the main thread, whichever worker step failed.
     */
    private void reportStopped() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSessionStopped();
            }
        });
    }
}

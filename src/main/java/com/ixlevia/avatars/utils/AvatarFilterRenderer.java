/*
 * Applies a template's pixel operations to one shared source bitmap on a five-thread pool, caches
 * each result by template id, and shows it in an image view. setSourceBitmap must come first,
 * because every render reads the scaled source's pixels. showAvatar then answers from the cache,
 * or shows the plain source and queues a render whose result is posted to the main thread.
 * clearCache recycles and drops all rendered bitmaps, and release also recycles the source, so
 * setSourceBitmap must be called again before more renders.
 */
package com.ixlevia.avatars.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.photostudio.algorithm.OperationApplier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AvatarFilterRenderer {

    private static final AvatarFilterRenderer INSTANCE = new AvatarFilterRenderer();

    private Bitmap sourceBitmap;
    /**
     * Edge length the source is scaled to in setSourceBitmap.
     */
    private int imageSize;

    private Map<Integer, Bitmap> filteredCache;
    private Handler mainHandler;
    private ExecutorService executor;
    /**
     * One instance is called from all pool threads.
     */
    private OperationApplier pixelProcessor;

    private AvatarFilterRenderer() {
        mainHandler = new Handler(Looper.getMainLooper());
        imageSize = AvatarsApplication.getAvatarSize();
        // The pool's threads fill the cache while the main thread reads and clears it.
        filteredCache = new ConcurrentHashMap<Integer, Bitmap>();
        pixelProcessor = new OperationApplier();
        executor = Executors.newFixedThreadPool(5);
    }

    public static AvatarFilterRenderer getInstance() {
        return INSTANCE;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        // Cached results made from an earlier source stay in the cache until clearCache.
        sourceBitmap = AvatarBitmapUtils.scaleBitmap(bitmap, imageSize);
    }

    public void showAvatar(final ImageView imageView, final AvatarTemplate template) {
        int templateId = template.getId();
        // The view is marked with the template it shows now, for the posted result to check.
        imageView.setTag(template);
        // On a miss the unfiltered source is shown at once as a placeholder. A second miss for the
        // same template before its render ends queues another render for the same key.
        if (filteredCache.containsKey(templateId)) {
            imageView.setImageBitmap(filteredCache.get(templateId));
        }
        else {
            imageView.setImageBitmap(sourceBitmap);
            applyFiltersAsync(imageView, template);
        }

    }

    private void applyFiltersAsync(final ImageView imageView, final AvatarTemplate template) {
        Runnable renderTask = new Runnable() {
            @Override
            public void run() {
                try {
                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();
                    // The pixels are copied into an ARGB int array, row after row of width values.
                    // Each operation edits that array in place, in template order.
                    int[] pixels = new int[width * height];
                    sourceBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

                    for (Operation op : template.getOperations()) {
                        pixelProcessor.apply(op, pixels, width, height);
                    }

                    final Bitmap output = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.ARGB_8888);
                    filteredCache.put(template.getId(), output);

                    // The update is posted to the main thread, and the captured view gets the
                    // result only if it still shows this template.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The check is by reference, so it matches only the same
                            // AvatarTemplate object that was passed to showAvatar, not an equal
                            // one.
                            if (imageView.getTag() == template) {
                                imageView.setImageBitmap(output);
                            }
                        }
                    });

                }
                catch (Exception e) {
                    // Any exception in the render leaves nothing cached or posted, so the view
                    // keeps the source image.
                    return;
                }
            }
        };
        executor.execute(renderTask);
    }


    /**
     * Each cached bitmap is recycled before the map is emptied, so the next showAvatar for any
     * template renders again.
     */
    public void clearCache() {
        if (filteredCache == null || filteredCache.isEmpty()) {
            return;
        }
        for (Bitmap bitmap : filteredCache.values()) {
            bitmap.recycle();
        }
        filteredCache.clear();
    }

    public void release() {
        // The source is recycled after the cache, and then nulled.
        clearCache();
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

}

/*
 * Static helpers that decode, subsample, rescale, copy and free Android bitmaps, with no state of
 * their own beyond the application singleton used for resources, assets and system services.
 * Loading runs in two passes: a bounds-only decode fills the options' outWidth and outHeight, a
 * sample size is derived from them, and a second decode reads the pixels at that reduced size.
 * loadScaledBitmapReusing then resizes the result to the request and hands ownership to
 * BitmapRecycler, releasing the intermediate bitmap when it makes a scaled copy. decodeToFit
 * relies on hasEnoughMemory and shrinks the request until the estimate fits.
 */
package com.ixlevia.avatars.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPhoto;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.photostudio.graphics.BitmapRecycler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class AvatarBitmapUtils {

    /**
     * Get optimal option for scale from origin width and height to requested width
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int width) {
        // Only called from createSampleOptions, which ensures width is positive. Both sides are
        // measured against the same width, and the larger rounded ratio wins: for a 1000 wide by
        // 800 high source and width 300, round(2.67)=3 and round(3.33)=3, giving 3.
        final int height = options.outHeight;
        final int originWidth = options.outWidth;
        int sampleSize = 1;

        if (height > width || originWidth > width) {
            sampleSize = Math.max(Math.round((float) height / width), Math.round((float) originWidth / width));
        }

        return sampleSize;
    }

    /**
     * Get optimal option for scale from origin width and height to requested width and height:
     * the largest power of two for which both scaled sides still exceed the requested ones
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        int nextSampleSize = 1;

        // Both sides must still exceed the request for the loop to continue. For a 4000x3000
        // source and a 500x500 request: at sample 2 the size is 2000x1500, at 4 it is 1000x750,
        // and at 8 the height of 375 stops the loop, so 4 is returned. A source no larger than the
        // request, or bounds left at 0, returns 1.
        while (height > reqHeight && width > reqWidth) {
            inSampleSize = nextSampleSize;
            nextSampleSize *= 2;
            height = options.outHeight / nextSampleSize;
            width = options.outWidth / nextSampleSize;
        }
        return inSampleSize;
    }

    /**
     * Scale bitmap proportionally to max side = max parameter
     *
     * @return bitmap
     */
    public static Bitmap scaleBitmap(Bitmap targetBmp, int max) {
        if (targetBmp == null) {
            return null;
        }
        int height = targetBmp.getHeight();
        int width = targetBmp.getWidth();
        // The longer side becomes max, and the image can be enlarged as well as reduced: 800x600
        // with max 400 gives scale 2 and 400x300.
        float scale = (float) Math.max(width, height) / max;
        int scaledWidth = (int) (width / scale);
        int scaledHeight = (int) (height / scale);

        if (targetBmp.getWidth() == scaledWidth && targetBmp.getHeight() == scaledHeight) {
            return targetBmp;
        }

        Bitmap newBmp = null;
        try {
            newBmp = Bitmap.createScaledBitmap(targetBmp, scaledWidth, scaledHeight, true);
        } catch (OutOfMemoryError err) {
            // Callers may receive the same instance they passed in, either here or when the size
            // already matches, so they must not recycle the input unconditionally.
            return targetBmp;
        }
        return newBmp;
    }

    public static Bitmap recycleAndReload(final Bitmap src, final boolean recycle) {
        Bitmap bmp = src;
        try {
            // Pixels go through a memory-mapped temporary file on external storage, so that the
            // source can be recycled before the new bitmap is allocated.
            final File cacheFile = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
            final RandomAccessFile file = new RandomAccessFile(cacheFile, "rw");
            final int w = src.getWidth();
            final int h = src.getHeight();
            final Bitmap.Config config = src.getConfig();
            final FileChannel channel = file.getChannel();
            // The mapping is exactly rowBytes times height, the amount copyPixelsToBuffer writes
            // for this bitmap.
            final MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, src.getRowBytes() * src.getHeight());
            src.copyPixelsToBuffer(map);
            if (recycle) {
                src.recycle();
                System.gc();
            }
            bmp = Bitmap.createBitmap(w, h, config);
            // copyPixelsToBuffer advances the buffer position, so it is rewound here; without this
            // the read back would start at the end of the data.
            map.position(0);
            bmp.copyPixelsFromBuffer(map);
            channel.close();
            file.close();
            //noinspection ResultOfMethodCallIgnored
            cacheFile.delete();
        } catch (Exception e) {
            // Any exception is only printed; the result is the source until createBitmap succeeds,
            // and the new bitmap after that.
            e.printStackTrace();
        }
        return bmp;
    }

    public static Bitmap loadScaledBitmap(final PhotoPath photoPath, int resourceId, int reqWidth, int reqHeight, boolean fillCrop) {
        return loadScaledBitmapReusing(photoPath, resourceId, reqWidth, reqHeight, fillCrop, null);
    }

    public static Bitmap loadScaledBitmapReusing(final PhotoPath photoPath, int resourceId, int reqWidth, int reqHeight, boolean fillCrop, Bitmap reuseBitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills the source bounds, which calculateInSampleSize reads below.
        options.inJustDecodeBounds = true;
        final ContentResolver contentResolver = AvatarsApplication.getInstance().getContentResolver();
        Bitmap bitmap;
        String path = null;
        String hash = null;
        if (photoPath == null || photoPath.isEmpty()) {
            BitmapFactory.decodeResource(AvatarsApplication.getInstance().getResources(), resourceId, options);
        } else {
            path = photoPath.getPath();
            hash = photoPath.getHash();
            AvatarPhoto.decodeBitmap(path, hash, contentResolver, options);
        }
        int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = inSampleSize;
        bitmapOptions.inPreferredConfig= Bitmap.Config.ARGB_8888;
        // inBitmap reuse is only set on Honeycomb and later. An IllegalArgumentException from the
        // decode is treated as the reuse failing, and the decode is retried once without it.
        if (reuseBitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bitmapOptions.inBitmap = reuseBitmap;
        }

        try {
            if (photoPath == null || photoPath.isEmpty()) {
                bitmap = BitmapFactory.decodeResource(AvatarsApplication.getInstance().getResources(), resourceId, bitmapOptions);
            }
            else {
                bitmap = AvatarPhoto.decodeBitmap(path, hash, contentResolver, bitmapOptions);
            }
        } catch (IllegalArgumentException e) {
            bitmapOptions.inBitmap = null;
            if (photoPath == null || photoPath.isEmpty()) {
                bitmap = BitmapFactory.decodeResource(AvatarsApplication.getInstance().getResources(), resourceId, bitmapOptions);
            }
            else {
                bitmap = AvatarPhoto.decodeBitmap(path, hash, contentResolver, bitmapOptions);
            }
        }

        if (bitmap != null) {
            // A reused bitmap is not registered again; only a newly allocated one is handed to
            // BitmapRecycler.
            if (bitmap != reuseBitmap) {
                BitmapRecycler.register(bitmap);
            }

            final int originWidth = bitmap.getWidth();
            final int originHeight = bitmap.getHeight();
            final float xScale = (float) originWidth / reqWidth;
            final float yScale = (float) originHeight / reqHeight;
            float scale;
            int scaledWidth;
            int scaledHeight;
            // fillCrop scales each axis on its own, so the result matches the request exactly and
            // may be stretched. Otherwise the smaller ratio is used, so the aspect ratio is kept
            // and the request is covered: 1000x500 for 200x200 gives ratios 5 and 2.5, hence
            // 400x200.
            if (fillCrop) {
                scaledWidth = (int) (originWidth / xScale);
                scaledHeight = (int) (originHeight / yScale);
            }
            else {
                scale = Math.min(xScale, yScale);
                scaledWidth = (int) (originWidth / scale);
                scaledHeight = (int) (originHeight / scale);
            }
            // Lifts a side that float truncation left one pixel short, such as 199 for a request
            // of 200.
            if (scaledWidth < reqWidth) {
                scaledWidth = reqWidth;
            }
            if (scaledHeight < reqHeight) {
                scaledHeight = reqHeight;
            }

            Bitmap scaledBmp = bitmap;
            try {
                // The unscaled decode is released only once a distinct scaled copy exists. If that
                // copy runs out of memory, the registered unscaled bitmap is returned instead.
                if (bitmap.getWidth() != scaledWidth || bitmap.getHeight() != scaledHeight) {
                    scaledBmp = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                    BitmapRecycler.release(bitmap);
                    BitmapRecycler.register(scaledBmp);
                }
            } catch (OutOfMemoryError err) {
                scaledBmp = bitmap;
            }
            return scaledBmp;
        }
        return null;
    }

    public static Bitmap decodeToFit(AvatarPhoto photo, int requestedWidth, int requestedHeight) {
        Bitmap original = null;
        // Nothing is decoded unless the request is wider than the photo's current bitmap, in which
        // case null is returned.
        while (original == null && requestedWidth > photo.getBitmap().getWidth()) {
            try {
                if (hasEnoughMemory(photo, requestedWidth, requestedHeight)) {
                    original = photo.decodeScaled(requestedWidth, requestedHeight);
                }
                else {
                    // Width drops by 100 pixels and height by the same proportion: 1200x900 gives
                    // scale 0.9167 and 1100x825.
                    float scale = (requestedWidth - 100) / (float) requestedWidth;
                    requestedWidth = (int) (requestedWidth * scale);
                    requestedHeight = (int) (requestedHeight * scale);
                }
            } catch (OutOfMemoryError er) {
                float scale = (requestedWidth - 100) / (float) requestedWidth;
                requestedWidth = (int) (requestedWidth * scale);
                requestedHeight = (int) (requestedHeight * scale);
            } catch (Exception e) {
                // Any failure other than running out of memory ends the attempts and returns null.
                break;
            }
        }
        return original;
    }

    public static BitmapFactory.Options createSampleOptions(final String path, final int width) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        if (width > 0) {
            opts.inJustDecodeBounds = true;
            // Paths inside the asset prefix are opened through the AssetManager using the part
            // after the prefix. If the asset cannot be opened, the error is printed, the bounds
            // stay 0, and the sample size comes out as 1.
            if (path.contains("file:///android_asset/")) {
                final String uri = path.substring(path.indexOf("file:///android_asset/") + "file:///android_asset/".length());
                try (InputStream in = AvatarsApplication.getInstance().getResources().getAssets().open(uri)) {
                    BitmapFactory.decodeStream(in, null, opts);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                BitmapFactory.decodeFile(path, opts);
            }
            opts.inSampleSize = calculateSampleSize(opts, width);
            // Reset so that the same options object can be passed straight to a real decode. When
            // width is not positive, default options are returned.
            opts.inJustDecodeBounds = false;
        }
        return opts;
    }

    public static BitmapFactory.Options createSampleOptionsSized(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // Both dimensions must be nonzero; otherwise default options with no subsampling are
        // returned.
        if (reqWidth != 0 && reqHeight != 0) {
            opts.inJustDecodeBounds = true;

            if (path.contains("file:///android_asset/")) {
                final String uri = path.substring(path.indexOf("file:///android_asset/") + "file:///android_asset/".length());
                try (InputStream in = AvatarsApplication.getInstance().getResources().getAssets().open(uri)) {
                    BitmapFactory.decodeStream(in, null, opts);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                BitmapFactory.decodeFile(path, opts);
            }

            // Power-of-two sampling is used here, unlike the rounded ratio in createSampleOptions.
            opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight);
            opts.inJustDecodeBounds = false;
        }
        return opts;
    }

    public static void recycleAll(final Bitmap[] bitmaps) {
        // A null or empty array, and null entries within it, are skipped.
        if (bitmaps == null || bitmaps.length == 0) {
            return;
        }
        for (final Bitmap bitmap: bitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    public static int[] getPixelArray(Bitmap bitmap) {
        // Pixels are laid out row by row with a stride equal to the width, so the pixel at (x, y)
        // is at index y * width + x.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean hasEnoughMemory(AvatarPhoto photo, int reqWidth, int reqHeight) {
        final int SAFE_SUBSAMPLING = 4;
        final int MEM_HEAP_FRACTION = 2;
        // A request wider than the photo decodes it whole, at factor 1.
        int scale = Math.max(1, photo.getOriginalWidth() / reqWidth);
        // Odd factors above 1 are lowered to the next even number: an original width of 4000 with
        // a request of 800 gives 5, which becomes 4.
        if (scale != 1 && scale % 2 != 0) {
            scale--;
        }
        int w = photo.getOriginalWidth() / scale;
        int h = photo.getOriginalHeight() / scale;
        // The estimate is the sampled pixel count times 4 times 3 bytes: 4000x3000 at factor 4
        // gives 1000x750, and 750000 times 12 is 9,000,000 bytes.
        int estimatedBitmapSize = w * h * SAFE_SUBSAMPLING * 3;
        ActivityManager mgr = (ActivityManager) AvatarsApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // getLargeMemoryClass needs Honeycomb, which is why the method carries @TargetApi.
        int memoryClass = mgr.getLargeMemoryClass();

        // The limit is half of the large memory class, which is given in megabytes: a class of 256
        // allows 134,217,728 bytes, so the 9,000,000-byte example fits.
        return estimatedBitmapSize < ((memoryClass / MEM_HEAP_FRACTION) * 1024 * 1024);
    }
}

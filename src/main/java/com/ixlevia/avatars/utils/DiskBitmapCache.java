package com.ixlevia.avatars.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Disk cache that writes bitmaps directly as files and tracks them in LRU order
 */
public class DiskBitmapCache {
    private static boolean trimStopped = false;
    private final File cacheDir;
    private int entryCount = 0;
    private int totalSize = 0;
    /**
     * This is 10 MiB; the constructor always replaces it.
     */
    private long maxSize = 10485760;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 75;
    /**
     * The map is access-ordered, so iteration starts at the least recently used entry and every
     * get moves the key to the end.
     */
    private final Map<String, String> lruMap = Collections.synchronizedMap(new LinkedHashMap<String, String>(32, 0.75f, true));

    private static final FilenameFilter cacheFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String name) {
            // This prefix matches the names built by buildCacheFilePath.
            return name.startsWith("cache_");
        }
    };

    /**
     * Comparator to sort {@link File}s oldest first by
     * {@link java.io.File#lastModified()}
     */
    private final Comparator<File> fileAgeComparator = new Comparator<File>() {
        public int compareByLastModified(final File d1, final File d2) {
            if (d1.lastModified() < d2.lastModified()) {
                return -1;
            } else if (d1.lastModified() == d2.lastModified()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int compare(File d1, File d2) {
            return compareByLastModified(d1, d2);
        }
    };

    /**
     * @param dir a writable directory
     * @param maxByteSize the maximum bytes the cache should use
     */
    private DiskBitmapCache(final File dir, final long maxByteSize) {
        cacheDir = dir;
        maxSize = maxByteSize;
    }

    /**
     * Creates a cache in the given directory, or returns null if it is not a writable directory
     *
     * @param context application context
     * @param dir a writable directory
     * @param maxByteSize the maximum bytes the cache should use
     */
    public static DiskBitmapCache create(final Context context, final File dir, final long maxByteSize) {
        // The mkdirs result is ignored; the directory and writability check that follows decides
        // the outcome.
        if(!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        if (dir.isDirectory() && dir.canWrite()) {
            return new DiskBitmapCache(dir, maxByteSize);
        }
        return null;
    }

    public static File getCacheFile(final Context context, final String fileName) {
        File cacheDir = null;
        String storagePath = null;
        try {
            storagePath = FileUtils.getStorageRoot(context);
            // An unusable storage root falls back to the external cache when media is mounted, and
            // to the internal cache otherwise.
            if (storagePath == null || !new File(storagePath).exists() || !new File(storagePath).canWrite()) {
                final String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    cacheDir = context.getExternalCacheDir();
                } else {
                    cacheDir = context.getCacheDir();
                }
                storagePath = cacheDir.getPath();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return new File(storagePath + File.separator + fileName);
    }

    /**
     * Removes up to four least recently used entries while the cache holds more
     * than 500 entries or more than {@link #maxSize} bytes.
     */
    private void trimToSize() {
        int retries = 0;
        // The loop runs four passes whether or not anything is evicted, so one call removes at
        // most four entries. The static flag stops trimming for every instance.
        while (!trimStopped) {
            if (retries++ >= 4) {
                return;
            }
            if (entryCount > 500 || totalSize > maxSize) {
                // The first entry is the eldest because of the access order.
                final Map.Entry<String, String> eldestEntry = lruMap.entrySet().iterator().next();
                final File eldestFile = new File(eldestEntry.getValue());
                // The length is read before deleting, since a deleted file reports 0.
                final long eldestFileSize = eldestFile.length();
                lruMap.remove(eldestEntry.getKey());
                //noinspection ResultOfMethodCallIgnored
                eldestFile.delete();
                entryCount = lruMap.size();
                totalSize -= eldestFileSize;
            }
        }
    }

    /**
     * Records this file path as the most recently used entry so that it will be
     * last to be deleted.
     */
    private void recordEntry(final String key, final String filePath) {
        lruMap.put(key, filePath);
        entryCount = lruMap.size();
        // The size is taken from the file on disk after it is written.
        totalSize += new File(filePath).length();
    }

    private boolean writeBitmap(final Bitmap bitmap, final String filePath) throws IOException {
        OutputStream out = null;
        try {
            // The stream is closed in finally even if compress throws.
            out = new BufferedOutputStream(new FileOutputStream(filePath), 1024);
            return bitmap.compress(compressFormat, quality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Builds the path of the cache file for this file name in the cache directory
     */
    public static String buildCacheFilePath(final File cacheDir, final String fileName) {
        try {
            // '*' is stripped and the name is URL-encoded, so separators don't create
            // subdirectories. For example, "a/b*.jpg" becomes "cache_a%2Fb.jpg". Keys that differ
            // only by '*' share one file.
            return cacheDir.getAbsolutePath() + File.separator + "cache_" + URLEncoder.encode(fileName.replace("*", ""), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Get an image from the cache, if it exists
     */
    public Bitmap get(String fileName) {
        synchronized (lruMap) {
            final String file = lruMap.get(fileName);
            // On a map miss the cache falls back to disk, and a file found there is registered as
            // most recent.
            if (file == null) {
                // Not in the LRU map, lets try to get it directly from the
                // local store
                final String existingFile = buildCacheFilePath(cacheDir, fileName);
                if (new File(existingFile).exists()) {
                    recordEntry(fileName, existingFile);
                    return BitmapFactory.decodeFile(existingFile);
                } else {
                    // it isn't here
                    return null;
                }
            } else {
                // The decode returns null if the file has vanished since it was recorded.
                return BitmapFactory.decodeFile(file);
            }
        }
    }

    public void removeFromDirectory(File directory, String fileName) {
        File cacheFile = null;
        try {
            // This uses the same naming as buildCacheFilePath, but in the given directory.
            cacheFile = new File(directory.getPath() + File.separator + "cache_" + URLEncoder.encode(fileName.replace("*", ""), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (cacheFile != null) {
            // The entry goes first, while its file still has the size to take off.
            remove(fileName);
            cacheFile.delete();
        }
    }

    /**
     * Cache a bitmap in the cache
     */
    public void put(String fileName, Bitmap image) {
        synchronized (lruMap) {
            // Only write entries that are not cached yet
            if (null == lruMap.get(fileName)) {
                try {
                    final String filePath = buildCacheFilePath(cacheDir, fileName);
                    // An entry is recorded and trimmed only if compress reports success. IO
                    // failures are silently dropped.
                    if (writeBitmap(image, filePath)) {
                        recordEntry(fileName, filePath);
                        trimToSize();
                    }
                } catch (IOException e) {
                    // failed to store file in the cache
                }
            }
        }
    }

    /**
     * Check quickly to see if this file exists in the cache. It may not be
     * present, so if you plan on using it just try to get() it in the first
     * place
     */
    public boolean contains(String fileName) {
        synchronized (lruMap) {
            if (lruMap.containsKey(fileName)) {
                return true;
            } else {
                final String filePath = buildCacheFilePath(cacheDir, fileName);
                // A disk hit also registers the entry, so contains can change the LRU state.
                if (new File(filePath).exists()) {
                    recordEntry(fileName, filePath);
                    return true;
                }
                return false;
            }
        }
    }

    public void remove(String fileName) {
        synchronized (lruMap) {
            // The file stays on disk, so a later get or contains will find it and register it
            // again; its size is counted again then.
            final String filePath = lruMap.remove(fileName);
            if (filePath != null) {
                entryCount = lruMap.size();
                totalSize -= new File(filePath).length();
            }
        }
    }
}

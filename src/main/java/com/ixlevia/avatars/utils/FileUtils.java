/*
 * Saves edited bitmaps as image files and finds, probes and cleans up the storage locations the
 * app uses. saveBitmap and saveBitmapWithRotation lead to saveBitmapToFile, which gets a file name
 * under the configured save directory from buildOutputFile. It compresses the bitmap in the format
 * and quality held in the settings, stamps EXIF date and orientation, and looks up a content Uri
 * for the file. getSdcardDir prefers a writable secondary-volume directory, confirmed by writing a
 * ".ps" marker file, and getStorageRoot falls back to the app's data directory; the cleanup
 * methods remove ".ps" files again. Content Uris are turned into file paths through the document
 * and media providers.
 */
package com.ixlevia.avatars.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PhotoPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;

public class FileUtils {

    /**
     * Stores the current time as the EXIF DateTime and maps the rotation to an orientation tag. 90
     * gives ROTATE_90, 180 or -180 gives ROTATE_180, -90 or 270 gives ROTATE_270, and any other
     * value, such as 0, leaves the tag as it was. Failures are swallowed, but the timestamp is
     * still returned so the caller can record it.
     */
    private static long writeExifData(String filePath, int rotation) {
        long timestamp = System.currentTimeMillis();
        try {
            ExifInterface exif = new ExifInterface(filePath);
            // The text depends on the locale, using the default date style and the long time
            // style.
            String dateTime = DateFormat.getDateTimeInstance(DateFormat.DEFAULT,
                    DateFormat.LONG).format(new Date(timestamp));
            exif.setAttribute("DateTime", dateTime);
            if (rotation == 90) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            } else if (Math.abs(rotation) == 180) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
            } else if (rotation == -90 || rotation == 270) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
            }
            exif.saveAttributes();
        } catch (Exception e) {
            // ignore
        }

        return timestamp;
    }

    private static PhotoPath saveBitmapToFile(Bitmap bitmap, int rotation, String fileName) {
        try {
            final File file = buildOutputFile(fileName);
            final FileOutputStream fos = new FileOutputStream(file);
            AppSettings settings = AvatarsApplication.getInstance().getSettings();
            // An EDITOR_OUTPUT_FORMAT of 0 selects JPEG and anything else selects PNG, matching
            // the extension buildOutputFile chose. OUTPUT_QUALITY is an index into JPEG_QUALITIES,
            // and Android ignores the quality value for PNG.
            bitmap.compress(settings.getInt("EDITOR_OUTPUT_FORMAT") == 0 ?
                            Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    AvatarConstants.JPEG_QUALITIES[settings.getInt("OUTPUT_QUALITY")], fos);
            fos.flush();
            fos.close();

            // The stream is closed before this step because ExifInterface works on the finished
            // file on disk.
            long timestamp = writeExifData(file.getAbsolutePath(), rotation);
            AvatarsApplication.setFileTimestamp(file.getAbsolutePath(), timestamp);
            Uri contentUri = IntentHelper.getOrInsertImageUri(
                    AvatarsApplication.getInstance(), file.getAbsolutePath(), false);

            // The content Uri may be null, and then the PhotoPath carries only the file path.
            return new PhotoPath(file.getAbsolutePath(), contentUri != null ? contentUri.toString() : null);
        } catch (IOException e) {
            // The IOException reaches callers unchecked, without a throws clause; the throw
            // keyword only satisfies the compiler, because sneakyThrow never returns normally.
            throw FileUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    public static PhotoPath saveBitmap(Bitmap bitmap, Context context) {
        return saveBitmapWithRotation(bitmap, context, 0);
    }

    public static PhotoPath saveBitmapWithRotation(Bitmap bitmap, Context context, int rotation) {
        // The name comes from the current millisecond, e.g. avatars_123 becomes avatars_123.jpg or
        // avatars_123.png in buildOutputFile.
        final String fileName = "avatars_" + System.currentTimeMillis();

        AvatarsApplication.getInstance().getSettings().getValue("SAVE_FILE_SD_CARD_PATH");

        return saveBitmapToFile(bitmap, rotation, fileName);
    }

    public static String getAvatarsDirectory() {
        File dir = Environment.getExternalStoragePublicDirectory("Avatars");
        return dir.getAbsolutePath();
    }

    /**
     * Divides down to KB and then MB with integer division, then groups the digits in threes. For
     * 1,536,000 bytes this gives 1500 KB, which is still at least 1024, so the result is "1MB". A
     * value below 1024 gets no suffix, yet 1023 still gets a comma: "1,023".
     */
    public static String formatFileSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas are inserted from the right every three digits: "1234567" becomes "1234,567" and
        // then "1,234,567".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null)
            resultBuffer.append(suffix);

        return resultBuffer.toString();
    }

    /**
     * Prefers the secondary-volume directory when getSdcardDir returns one; otherwise uses the
     * app's private data directory, the same value getDataDir returns.
     */
    public static String getStorageRoot(Context context) throws PackageManager.NameNotFoundException {
        String dir = getSdcardDir(context);
        if (dir == null) {
            dir = context.getApplicationContext().getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        }
        return dir;
    }

    private static boolean isStoragePath(Context context, String uri) {
        AvatarsApplication.logUnsupported();
        return false;
    }

    /**
     * Builds a readable path for a document Uri, or an empty string when it is not a storage path.
     */
    public static String getLocalPath(Context context, String photoUri) {
        if (!isStoragePath(context, photoUri)) {
            return "";
        }
        Uri uri = Uri.parse(photoUri);
        String path = uri.getPath();
        // A path such as "/document/ABCD:Pictures/x.png" keeps only the part after its last colon,
        // prefixed with the storage_sd_card string and a slash.
        if (path.contains(":")) {
            String[] split = path.split(":");
            path = context.getString(R.string.storage_sd_card) + "/" + split[split.length - 1];
        }
        return path;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Resolves the file system path of a content Uri.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getRealPathFromUri(Uri contentUri) {
        String result = null;
        Cursor cursor = null;

        try {
            String selection = null;
            String[] selectionArgs = null;
            // Media document Uris are resolved through the media store by their id, external storage
            // document Uris by their volume and path.
            if (AvatarsApplication.supportsDocumentProvider() && DocumentsContract.isDocumentUri(AvatarsApplication.getInstance(), contentUri)) {
                String wholeID = DocumentsContract.getDocumentId(contentUri);
                if (isExternalStorageDocument(contentUri) || isMediaDocument(contentUri)) {
                    String[] split = wholeID.split(":");

                    // Media document ids look like "image:42", so the id is "42"; external storage
                    // ones like "primary:DCIM/a.jpg", a volume and a path on it. An id with no colon
                    // throws here, and that exception is caught, giving null.
                    String id = split[1];
                    if (isExternalStorageDocument(contentUri)) {
                        // The primary volume maps to the external storage directory and any other
                        // volume to /storage/<volume>; e.g. "ABCD:Pictures/x.png" gives
                        // "/storage/ABCD/Pictures/x.png".
                        return ("primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath()
                                : "/storage/" + split[0]) + "/" + id;
                    }
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    selection = MediaStore.Images.Media._ID + "=?";
                    selectionArgs = new String[]{id};
                }
            }
            cursor = AvatarsApplication.getInstance().getContentResolver().query(contentUri,
                    null, selection, selectionArgs, null);
            // Only the _data column of the first row is read. No row, a null value or any
            // exception leaves the result null, and the finally block closes the cursor whenever
            // one was opened.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_data");
                if (!cursor.isNull(columnIndex)) {
                    result = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Children are deleted before their directory because File.delete fails on a directory that is
     * not empty. listFiles may return null on an I/O error and delete failures are ignored, so a
     * tree can be left partly removed.
     */
    public static void deleteRecursively(File file) {
        if (file == null)
            return;

        if (file.isDirectory()) {
            File[] content = file.listFiles();
            if (content != null) {
                for (int i = 0; i < content.length; i++)
                    if (content[i] != null)
                        deleteRecursively(content[i]);
            }
        }

        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    public static void closeQuietly(InputStream stream) {
        if (stream == null)
            return;

        try {
            stream.close();
        } catch (IOException e) {
            // Do nothing
        }
    }

    public static void closeQuietly(Reader stream) {
        if (stream == null)
            return;

        try {
            stream.close();
        } catch (IOException e) {
            // Do nothing
        }
    }

    /**
     * A non-empty Uri accepted by isStoragePath is checked through the document provider.
     * Otherwise the plain path is tested, and a null or empty path counts as unavailable.
     */
    public static boolean isPhotoAvailable(PhotoPath photoPath) {
        if (!TextUtils.isEmpty(photoPath.getUri())
                && isStoragePath(AvatarsApplication.getInstance(), photoPath.getUri())) {
            return documentExists(photoPath.getUri());
        } else {
            return isFileAvailable(photoPath.getPath());
        }
    }

    /**
     * Returns true only for a directory that exists or can be created, is readable and writable,
     * and either already holds the marker file test.ps or accepts a one-byte write to a new one.
     * The marker ends in ".ps", so deleteSavedFiles removes it when this directory is the storage
     * root.
     */
    private static boolean canWriteToDirectory(String filePath) {
        if (filePath != null) {
            File dir = new File(filePath);
            // If the directory cannot be created, the exists checks below also fail, and the
            // result is false.
            if (!dir.exists() && !dir.mkdirs()) {
                filePath = null;
            }

            if (dir.exists() && (!dir.canWrite() || !dir.canRead()))
                filePath = null;
            else if (dir.exists()) {
                FileOutputStream fos = null;
                FileChannel fc = null;

                // Probe the directory by writing a marker file
                try {
                    File tmp = new File(dir, "test.ps");
                    // An existing marker is taken as proof of an earlier successful write, so
                    // nothing is written again.
                    if (tmp.exists())
                        return true;
                    tmp.createNewFile();

                    fos = new FileOutputStream(tmp);
                    fc = fos.getChannel();
                    fc.write(ByteBuffer.wrap(new byte[] { (byte)0xFE }, 0, 1));
                    fos.close();
                    fc.close();
                } catch (Exception x) {
                    filePath = null;
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (Exception e) {
                    }
                    try {
                        if (fc != null)
                            fc.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return filePath != null;
    }

    /**
     * The temp file goes into the app's internal files directory with an extension matching the
     * output format; null is returned if it cannot be created.
     */
    public static File createTempImageFile() {
        boolean isPng = AvatarsApplication.getInstance().getSettings().getInt(
                "EDITOR_OUTPUT_FORMAT") != 0;

        try {
            return File.createTempFile("tmp", isPng ? ".png" : ".jpg",
                    AvatarsApplication.getInstance().getFilesDir());
        } catch (IOException e) {
            return null;
        }
    }

    private static File buildOutputFile(String fileName) {
        // Runs first so that a SAVE_FILE_PATH that no longer exists is replaced by the public
        // Avatars directory before the setting is read below.
        ensureSaveDirectory();

        File photoDirectory = new File(AvatarsApplication.getInstance().getSettings().getValue("SAVE_FILE_PATH"));

        photoDirectory.mkdirs();
        final boolean isPng = AvatarsApplication.getInstance().getSettings().getInt(
                "EDITOR_OUTPUT_FORMAT") != 0;
        return new File(photoDirectory, fileName + "." + (isPng ? "png" : "jpg"));
    }

    private static boolean isFileAvailable(String path) {
        return !(path == null || path.isEmpty()) && AvatarsApplication.isPathAccessible(path);
    }

    private static boolean documentExists(String uri) {
        Uri treeUri = Uri.parse(uri);
        DocumentFile documentFile = DocumentFile.fromTreeUri(AvatarsApplication.getInstance(), treeUri);
        return documentFile.exists();
    }

    public static void clearCacheFiles() {
        try {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches names ending in .ps in any letter case; only the top level of the
                    // cache directory is listed, and every error is swallowed.
                    return name.toLowerCase().endsWith(".ps");
                }
            };

            File[] files = AvatarsApplication.getInstance().getCacheDir().listFiles(filter);
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static void deleteSavedFiles() {
        try {
            String storageRoot = getStorageRoot(AvatarsApplication.getInstance());

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".ps");
                }
            };

            File[] files = new File(storageRoot).listFiles(filter);
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
            // When the storage root is the secondary volume, the data directory is swept too; when
            // the two are the same, the second pass is skipped so the directory is not listed
            // twice.
            if (!storageRoot.equals(getDataDir(AvatarsApplication.getInstance()))) {
                String dataDir = getDataDir(AvatarsApplication.getInstance());
                files = new File(dataDir).listFiles(filter);
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Get the data dir in data/data directory.
     */
    public static String getDataDir(Context context) throws PackageManager.NameNotFoundException {
        return context.getApplicationContext().getPackageManager().
                getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
    }

    private static void ensureSaveDirectory() {
        // A configured path that no longer exists is replaced in the settings by the public
        // Avatars directory, which is then created; an existing path is left as it is.
        File dir = new File(AvatarsApplication.getInstance().getSettings().getValue("SAVE_FILE_PATH"));
        if (!dir.exists()) {
            AvatarsApplication.getInstance().getSettings().setString("SAVE_FILE_PATH", getAvatarsDirectory());
            dir = new File(getAvatarsDirectory());
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
    }

    /**
     * Builds diagnostic text one line at a time. Each section has its own try, so a failed
     * storage-root lookup still lets the sdcard lines appear. Free space is shown with
     * formatFileSize, e.g. 5,000,000 bytes appears as "freeSpace: 4MB".
     */
    public static String getStorageInfo() {
        String result = "\n";

        try {
            final String storagePath = FileUtils.getStorageRoot(AvatarsApplication.getInstance());
            if (!TextUtils.isEmpty(storagePath)) {
                result += "\n" + "packsRoot: " + storagePath;
                File storage = new File(storagePath);
                result += "\n" + "freeSpace: " + FileUtils.formatFileSize(storage.getFreeSpace());
            }
        } catch (Exception e) {
            //ignore
        }

        try {
            final String sdcardPath = getSdcardDir(AvatarsApplication.getInstance());
            if (!TextUtils.isEmpty(sdcardPath)) {
                result += "\n" + "sdcard dir: " + sdcardPath;
                File sdcard = new File(sdcardPath);
                result += "\n" + "freeSpace: " + FileUtils.formatFileSize(sdcard.getFreeSpace());
            } else {
                result += "\n" + "no sdcard";
            }
        } catch (Exception e) {
            //ignore
        }

        boolean isSaveOnSdCard = AvatarsApplication.getInstance().getSettings().isFlagEnabled("SAVE_ON_SDCARD");
        result += "\n" + "isSaveOnSdcard " + isSaveOnSdCard;

        return result;
    }

    /**
     * Looks for a directory only when the SAVE_ON_SDCARD setting is non-zero. With the document
     * provider, the second entry of getExternalFilesDirs is used, since the first is the primary
     * volume; otherwise StorageUtils finds the card and Android/data/<package> is appended. The
     * candidate is returned only if canWriteToDirectory accepts it, so a missing or read-only card
     * yields null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getSdcardDir(Context context) {
        boolean isSaveOnSd = AvatarsApplication.getInstance().getSettings().getInt("SAVE_ON_SDCARD")
                != 0;

        if (isSaveOnSd) {
            String path;
            if (AvatarsApplication.supportsDocumentProvider()) {
                path = null;
                File[] fileDirectories = context.getExternalFilesDirs(null);
                if (fileDirectories != null && fileDirectories.length > 1) {
                    if (fileDirectories[1] != null) {
                        path = fileDirectories[1].getAbsolutePath();
                    }
                }
            } else {
                path = StorageUtils.findSdCardPath();
                if (path != null) {
                    path += File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName();
                }
            }

            if (canWriteToDirectory(path)) {
                return path;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Rethrows the given exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged; because T is RuntimeException at the call site, the caller needs no throws
        // clause.
        throw (T) throwable;
    }
}

/*
 * Finds or creates a media store entry for a file on disk, so the file can be reached through a
 * content Uri.
 */
package com.ixlevia.avatars.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class IntentHelper {

    /**
     * The media store Uri of the image file, inserted when the store has none; null when neither
     * works. A video file goes to the video table. From Android 10 on, the media store takes no
     * file path: it keeps a copy of the file under its name.
     */
    public static Uri getOrInsertImageUri(Context context, String absolutePath, boolean isVideo) {
        Uri table = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Looks up the row whose DATA column equals the path. try-with-resources closes the
        // cursor, and a null cursor just falls through to inserting.
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        }
        ContentValues values = new ContentValues();
        // The MIME type depends on the extension alone: a name ending in .png gets image/png, and
        // any other name gets image/jpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, absolutePath.endsWith(".png") ? "image/png" : "image/jpeg");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android 10, the new row points at the existing file, and the result of insert
            // is returned as it is.
            values.put(MediaStore.MediaColumns.DATA, absolutePath);
            return context.getContentResolver().insert(table, values);
        }
        // Example: a path ending in avatar_1.png gives a row named avatar_1.png, and the file's
        // bytes are then copied into the store's own file.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(absolutePath).getName());
        Uri uri = context.getContentResolver().insert(table, values);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            Files.copy(new File(absolutePath).toPath(), out);
        } catch (IOException e) {
            // A failed copy returns null.
            return null;
        }
        return uri;
    }
}

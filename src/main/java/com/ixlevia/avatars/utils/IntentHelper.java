package com.ixlevia.avatars.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class IntentHelper {

    /**
     * The media store Uri of the image file, inserted when the store has none; null when neither
     * works. A video file goes to the video table.
     */
    public static Uri getOrInsertImageUri(Context context, String absolutePath, boolean isVideo) {
        Uri table = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{absolutePath}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, absolutePath);
        values.put(MediaStore.MediaColumns.MIME_TYPE, absolutePath.endsWith(".png") ? "image/png" : "image/jpeg");
        try {
            return context.getContentResolver().insert(table, values);
        } catch (IllegalArgumentException e) {
            // Newer media stores refuse a given file path (DATA).
            return null;
        }
    }
}

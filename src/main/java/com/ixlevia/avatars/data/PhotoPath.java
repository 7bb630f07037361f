/*
 * An immutable pair of strings. The uri doubles as the hash, so photos with the same Uri share a
 * hash, and a photo with no Uri has a null hash.
 */
package com.ixlevia.avatars.data;

import android.text.TextUtils;

/**
 * A photo as a file path and, where known, its content Uri.
 */
public class PhotoPath {

    private String path;
    private String uri;

    public PhotoPath(String path, String uri) {
        this.path = path;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public String getUri() {
        return uri;
    }

    public String getHash() {
        return uri;
    }

    /**
     * Only empty when both are null or empty; either one alone makes the photo non-empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(path) && TextUtils.isEmpty(uri);
    }
}

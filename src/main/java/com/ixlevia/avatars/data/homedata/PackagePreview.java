/*
 * An immutable pair of a pack id and a title, built by HomeAdData for each entry of "previews".
 */
package com.ixlevia.avatars.data.homedata;

/**
 * A pack shown in a previews row; tapping it opens its theme.
 */
public class PackagePreview {

    private final int packId;
    private final String title;

    public PackagePreview(int packId, String title) {
        this.packId = packId;
        this.title = title;
    }

    public int getPackId() {
        return packId;
    }

    public String getTitle() {
        return title;
    }
}

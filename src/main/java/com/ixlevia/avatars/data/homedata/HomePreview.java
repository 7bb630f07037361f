/*
 * An immutable section header holding one title, which toString returns as is.
 */
package com.ixlevia.avatars.data.homedata;

/**
 * The header of a feed section.
 */
public class HomePreview {

    private final String title;

    public HomePreview(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}

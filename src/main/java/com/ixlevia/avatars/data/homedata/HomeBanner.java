/*
 * A value object for a banner title. Equality and hash depend only on the title, so two banners
 * with the same text are equal.
 */
package com.ixlevia.avatars.data.homedata;

public class HomeBanner {

    private final String title;

    public HomeBanner(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HomeBanner && title.equals(((HomeBanner) o).title);
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}

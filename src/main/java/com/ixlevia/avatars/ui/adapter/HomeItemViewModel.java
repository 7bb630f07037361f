/*
 * Immutable holder for one home-feed row: a view type plus at most one payload (a preview, an ad
 * or a theme), chosen by the constructor that built it, with the other two left null. Theme rows
 * can only be built in bulk through fromThemes, because that constructor is private.
 */
package com.ixlevia.avatars.ui.adapter;

import com.ixlevia.avatars.data.homedata.HomeAdData;
import com.ixlevia.avatars.data.homedata.HomePreview;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the home feed. View types: 1 section header, 2 theme, 3 subscription placeholder,
 * 4 ad, 5 row of package previews.
 */
public class HomeItemViewModel {

    private final int viewType;
    private HomePreview preview;
    private HomeAdData data;
    private ThemeWrapper theme;

    public HomeItemViewModel(int viewType) {
        this.viewType = viewType;
    }

    public HomeItemViewModel(int viewType, HomePreview preview) {
        this(viewType);
        this.preview = preview;
    }

    public HomeItemViewModel(int viewType, HomeAdData data) {
        this(viewType);
        this.data = data;
    }

    private HomeItemViewModel(int viewType, ThemeWrapper theme) {
        this(viewType);
        this.theme = theme;
    }

    /**
     * Builds one row per theme, in list order, all with the same viewType; an empty list gives an
     * empty result.
     */
    public static List<HomeItemViewModel> fromThemes(int viewType, List<ThemeWrapper> themes) {
        List<HomeItemViewModel> models = new ArrayList<>();
        for (ThemeWrapper theme : themes) {
            models.add(new HomeItemViewModel(viewType, theme));
        }
        return models;
    }

    public int getViewType() {
        return viewType;
    }

    public HomePreview getPreview() {
        return preview;
    }

    public HomeAdData getData() {
        return data;
    }

    public ThemeWrapper getTheme() {
        return theme;
    }
}

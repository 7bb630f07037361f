/*
 * Callbacks the theme presenter drives on ThemesActivity, which rebinds one row per changed theme
 * and rebuilds the list on showThemes.
 */
package com.ixlevia.avatars.mvp.theme;

import com.ixlevia.avatars.data.wrappers.ThemeWrapper;

import java.util.List;

public interface ThemeView {
    void onThemeChanged(ThemeWrapper theme);

    void showThemes(List<ThemeWrapper> themes);

    void onCarouselStateChanged(boolean canShowCarousel);

    void refreshThemes();
}

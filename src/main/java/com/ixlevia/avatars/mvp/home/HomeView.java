/*
 * What the home presenter drives on HomeActivity: the feed items and banner, progress, a rebind of
 * one theme's row, a theme's details screen, and isViewDetached, true once the screen is finishing
 * or destroyed.
 */
package com.ixlevia.avatars.mvp.home;

import com.ixlevia.avatars.data.homedata.HomeBanner;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.ui.adapter.HomeItemViewModel;

import java.util.List;

public interface HomeView {
    void updateTheme(ThemeWrapper theme);

    void setCarouselState(boolean canShowCarousel);

    void reloadThemes();

    void onAppUpdated();

    void showProgress();

    void hideProgress();

    boolean isViewDetached();

    void showItems(List<HomeItemViewModel> items);

    void setBanner(HomeBanner banner);

    void showThemeDetails(ThemeWrapper theme);
}

/*
 * Home presenter contract: the theme contract plus the calls HomeActivity makes from its theme
 * rows' action buttons and its package preview buttons.
 */
package com.ixlevia.avatars.mvp.home;

import android.app.Activity;

import com.ixlevia.avatars.data.homedata.PackagePreview;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.mvp.theme.ThemeContract;

/**
 * onThemeClicked buys a theme, onThemeDownloadClicked downloads it, onThemeRemoveClicked removes it;
 * onThemeEvent opens the theme of a package preview.
 */
public interface HomeContract extends ThemeContract {
    void onThemeClicked(Activity context, ThemeWrapper theme);

    void onThemeEvent(PackagePreview item);

    void onThemeDownloadClicked(ThemeWrapper theme);

    void onThemeRemoveClicked(ThemeWrapper theme);
}

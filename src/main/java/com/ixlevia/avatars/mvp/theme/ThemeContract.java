package com.ixlevia.avatars.mvp.theme;

import android.app.Activity;

import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.media.SessionCookies;
import com.ixlevia.avatars.mvp.BaseContract;

/**
 * markThemeNew downloads the theme's pack, downloadTheme removes it, openTheme buys it.
 */
public interface ThemeContract extends BaseContract {
    SessionCookies getSessionCookies();

    void setSessionCookies(SessionCookies cookies);

    void onDetach();

    void openTheme(Activity context, ThemeWrapper theme);

    void markThemeNew(ThemeWrapper theme);

    void downloadTheme(ThemeWrapper theme);

    void onThemesLoaded();

    void onSettingChanged(boolean canShowCarousel);
}

/*
 * Theme presenter contract, also extended by the home contract. It holds the session's picked
 * photo: ThemesActivity reads it with getSessionCookies and replaces it with setSessionCookies
 * after a pick.
 */
package com.ixlevia.avatars.mvp.theme;

import android.app.Activity;

import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.media.SessionCookies;
import com.ixlevia.avatars.mvp.BaseContract;

/**
 * startThemeDownload downloads the theme's pack, removeTheme removes it, openTheme buys it.
 */
public interface ThemeContract extends BaseContract {
    /**
     * ThemesActivity treats null as no photo picked.
     */
    SessionCookies getSessionCookies();

    void setSessionCookies(SessionCookies cookies);

    void onDetach();

    void openTheme(Activity context, ThemeWrapper theme);

    void startThemeDownload(ThemeWrapper theme);

    void removeTheme(ThemeWrapper theme);

    void onThemesLoaded();

    void onSettingChanged(boolean canShowCarousel);
}

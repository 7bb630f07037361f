/*
 * Creates each screen's presenter behind its contract interface, giving callers outside the
 * package instances of the package-private presenter classes. The theme screen gets a plain
 * BasePresenter, the home screen gets HomePresenter, which extends it, and the paint screen gets
 * PaintPresenter.
 */
package com.ixlevia.avatars.presenter;

import android.content.Context;

import com.ixlevia.avatars.mvp.home.HomeContract;
import com.ixlevia.avatars.mvp.home.HomeView;
import com.ixlevia.avatars.mvp.paint.PaintContract;
import com.ixlevia.avatars.mvp.paint.PaintView;
import com.ixlevia.avatars.mvp.theme.ThemeContract;
import com.ixlevia.avatars.mvp.theme.ThemeView;

public final class PresenterFactory {
  public static final ThemeContract createThemePresenter(Context context, ThemeView view) {
    return new BasePresenter(context, view);
  }

  public static final HomeContract createHomePresenter(Context context, HomeView view) {
    return new HomePresenter(context, view);
  }

  public static final PaintContract createPaintPresenter(Context context, PaintView view) {
    return new PaintPresenter(context, view);
  }
}

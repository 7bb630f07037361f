/*
 * Builds the home screen from a HomeData response on top of the theme presenter. Base-class theme
 * events reach the HomeView through an adapter ThemeView, and a HomeLifecycle loads home data and
 * ads, then calls back into this presenter. onCreate sets up the lifecycle, the app-version check,
 * push and ads; onStartup requests home data and the ads config. onHomeDataLoaded turns each item
 * into view models and posts them after hiding the loader. Each lifecycle callback is also
 * forwarded to HomeLifecycle next to the base presenter's receiver and billing handling.
 */
package com.ixlevia.avatars.presenter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPack;
import com.ixlevia.avatars.data.ThemesStore;
import com.ixlevia.avatars.data.homedata.HomeAdData;
import com.ixlevia.avatars.data.homedata.HomeBanner;
import com.ixlevia.avatars.data.homedata.HomeData;
import com.ixlevia.avatars.data.homedata.HomeItem;
import com.ixlevia.avatars.data.homedata.HomePreview;
import com.ixlevia.avatars.data.homedata.PackagePreview;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.mvp.home.HomeContract;
import com.ixlevia.avatars.mvp.home.HomeLifecycle;
import com.ixlevia.avatars.mvp.home.HomeView;
import com.ixlevia.avatars.mvp.theme.ThemeView;
import com.ixlevia.avatars.ui.adapter.HomeItemViewModel;
import com.ixlevia.avatars.utils.AdsUtils;
import com.ixlevia.avatars.utils.Analytics;
import com.ixlevia.avatars.utils.AppSettings;
import com.wonderpush.sdk.WonderPush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class HomePresenter extends BasePresenter implements HomeContract, HomeLifecycle.HomeAdsListener {
  private HomeView view;
  private final Context homeContext;
  private ThemesStore themesStore;
  /**
   * Separate from the base handler but bound the same way to the constructing thread's looper;
   * every HomeView call from the loading callbacks is posted through it.
   */
  private Handler mainHandler = new Handler();
  /**
   * The last banner posted to the view; showBanner skips any banner equal to it.
   */
  private HomeBanner currentBanner;
  private final HomeLifecycle lifecycle;

  public HomePresenter(Context context, final HomeView view) {
    // The base class sees only this adapter, which null-checks the home view and maps theme
    // changes, carousel state and refreshes onto it. showThemes does nothing, and this class's
    // onStartup never calls the base loadThemes.
    super(context, new ThemeView() {
      @Override
      public void onThemeChanged(ThemeWrapper theme) {
        if (view != null) {
          view.updateTheme(theme);
        }
      }

      @Override
      public void showThemes(List<ThemeWrapper> themes) {

      }

      @Override
      public void onCarouselStateChanged(boolean canShowCarousel) {
        if (view != null) {
          view.setCarouselState(canShowCarousel);
        }
      }

      @Override
      public void refreshThemes() {
        if (view != null) {
          view.reloadThemes();
        }
      }

    });
    homeContext = context;
    this.view = view;
    themesStore = ThemesStore.getInstance();
    // Passing this as the listener lets HomeLifecycle call back into this presenter with its
    // loading results.
    this.lifecycle = new HomeLifecycle(context, this);
  }


  private void initAds() {
    // Initializes the Mobile Ads SDK with the app id from AdsUtils on the application context, and
    // sets app volume to 0 so ad audio is muted.
    MobileAds.initialize(homeContext.getApplicationContext(), AdsUtils.getAdMobAppId());
    MobileAds.setAppVolume(0f);
  }

  /**
   * On any mismatch between the stored APP_VERSION and the literal, it stores the literal and
   * notifies the view. Later launches with the same literal therefore skip the callback.
   */
  private void checkAppVersion() {
    final AppSettings settings = AvatarsApplication.getInstance().getSettings();
    if (!settings.getValue("APP_VERSION").equals("v.1.33")) {
      settings.setString("APP_VERSION", "v.1.33");
      view.onAppUpdated();
    }
  }

  private void loadAdsConfig() {
    lifecycle.loadAds();
  }

  /**
   * Both loading toggles skip a null view and defer to mainHandler, so the view is touched only on
   * the handler's thread, whatever thread calls them.
   */
  private void hideLoading() {
    if (view != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          view.hideProgress();
        }
      });
    }
  }

  private void showLoading() {
    if (view != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          view.showProgress();
        }
      });
    }
  }


  @Override
  public void onThemeClicked(Activity context, ThemeWrapper theme) {
    openTheme(context, theme);
  }

  @Override
  public void onCreate(Intent intent, Bundle state) {
    super.onCreate(intent, state);
    lifecycle.init();
    checkAppVersion();
    initPush();
    initAds();
  }

  @Override
  public void saveState(Bundle state) {
    super.saveState(state);
  }

  /**
   * A detached view skips everything, including hideLoading. An empty list goes to onEmptyResult,
   * which only hides the loader. Items are converted in order: COMMANDS are logged and dropped;
   * TOP_BANNER is shown directly, not listed; THEMES add an optional preview header and then
   * type-2 rows; PREVIEWS add a header and a type-5 row; ADS with data add a type-4 row; unknown
   * types are logged.
   */
  @Override
  public void onHomeDataLoaded(HomeData home) {
    if (view.isViewDetached()) {
      return;
    }
    List<HomeItem> homeItems = home.getItems();
    if (homeItems.isEmpty()) {
      onEmptyResult();
      return;
    }

    Iterator<HomeItem> iterator = homeItems.iterator();
    final List<HomeItemViewModel> items = new ArrayList<>();
    while (iterator.hasNext()) {
      HomeItem item = iterator.next();
      // A try per item, so one malformed item is logged with the full JSON and skipped while the
      // rest still render.
      try {
        switch (item.getType()) {
          case COMMANDS: {
            Analytics.logEvent(getClass().getSimpleName(), "IGNORE ACTIONS");
            break;
          }

          case TOP_BANNER: {
            HomeBanner banner = item.getData().getBanner();
            try {
              // Banner failures have their own catch, so they are logged under GLIDE instead of
              // falling into the generic item handler.
              showBanner(banner);
            } catch (final Exception e) {
              Analytics.logEventWithParams("GLIDE", Collections.singletonMap("Exception on set banner", e.toString()));
            }
            break;
          }

          case THEMES: {
            HomeAdData homeThemes = item.getData();
            int[] ids = homeThemes.getThemeIds();
            int category = homeThemes.getCategory();
            // The theme.new flag picks the NEW selection over REMOTE; both are filtered by the
            // same category and ids.
            boolean newThemes = homeThemes.hasFlag("theme.new");
            List<ThemeWrapper> themes = themesStore.filterThemes(
                newThemes ? ThemesStore.Selection.NEW : ThemesStore.Selection.REMOTE, category, ids);
            // The preview header is added only when both the filtered themes and their view models
            // are non-empty, so a header never appears without rows. An empty filter result is
            // logged with the full JSON instead.
            if (!themes.isEmpty()) {
              List<HomeItemViewModel> models = HomeItemViewModel.fromThemes(2, themes);
              if (!models.isEmpty()) {
                HomePreview preview = item.getPreview();
                if (preview != null) {
                  items.add(new HomeItemViewModel(1, preview));
                }
                items.addAll(models);
              }

            } else {
              Analytics.logEvent("HOME_ITEM:DECLINE", "HOME_JSON: " + home.getJson(), item.getType().name(), "" + item.getPreview());
            }
            break;
          }

          // Unlike THEMES, the type-5 row is added even when there is no preview.
          case PREVIEWS: {
            HomePreview preview = item.getPreview();
            if (preview != null) {
              items.add(new HomeItemViewModel(1, preview));
            }
            items.add(new HomeItemViewModel(5, item.getData()));
            break;
          }

          case ADS: {
            HomeAdData adData = item.getData();
            if (adData != null) {
              items.add(new HomeItemViewModel(4, adData));
            } else {
              boolean subscribed = billingClient.isSubscribed();
              if (subscribed != subscribed) {
                items.add(new HomeItemViewModel(3));
              }
            }

            break;
          }

          default: {
            Analytics.logEvent("HOME_ITEM:UNKNOWN", new String[]{"HOME_JSON: " + home.getJson(), item.toString()});
            break;
          }
        }
      } catch (Exception ex) {
        Analytics.logEvent("HOME_ITEM:UNKNOWN", new String[]{"HOME_JSON: " + home.getJson(), item.toString()});
      }
    }

    // Both Runnables go to the same handler, which runs them in posting order, so the loader is
    // hidden before the list is set.
    hideLoading();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        view.showItems(items);
      }
    });
  }



  /**
   * Null banners and banners equal to the last one posted are ignored, avoiding repeat setBanner
   * calls when data reloads. currentBanner is updated before the post, so a banner whose setBanner
   * throws still counts as shown and is not retried.
   */
  public void showBanner(final HomeBanner banner) {
    if (banner == null) {
      return;
    }

    if (currentBanner != null && currentBanner.equals(banner)) {
      return;
    }

    currentBanner = banner;
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          view.setBanner(banner);
        } catch (Exception e) {
          Analytics.logException("HOME:BANNER", e);
          Analytics.logEventWithParams("HOME:BANNER", Collections.singletonMap("Ex", e.toString()));
        }
      }
    });
  }

  @Override
  public void onThemeEvent(PackagePreview item) {
    // The preview's pack id is used as the category key; an unknown category shows nothing.
    int category = item.getPackId();
    AvatarPack pack = ThemesStore.getInstance().findThemeByCategory(category);
    if (pack != null) {
      ThemeWrapper theme = new ThemeWrapper(pack);
      view.showThemeDetails(theme);
    }
  }

  @Override
  public void onThemeDownloadClicked(ThemeWrapper theme) {
    startThemeDownload(theme);
  }

  @Override
  public void onLoadingStart() {
    showLoading();
  }

  @Override
  public void onThemeRemoveClicked(ThemeWrapper theme) {
    removeTheme(theme);
  }

  @Override
  public void onEmptyResult() {
    hideLoading();
  }

  public void initPush() {
    // Clears this app's posted notifications first. Failures here and in push initialization are
    // swallowed so onCreate continues; WonderPush is initialized only when IS_PUSH_ENABLED is set.
    try {
      ((NotificationManager) homeContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    } catch (Exception ignored) {}
    AppSettings settings = AvatarsApplication.getInstance().getSettings();
    if (settings.isFlagEnabled("IS_PUSH_ENABLED")) {
      try {
        WonderPush.initialize(homeContext);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Replaces the base onStartup without calling it, so home data and the ads config come from the
   * lifecycle instead of loadThemes.
   */
  @Override
  public void onStartup() {
    lifecycle.loadHomeData();
    loadAdsConfig();
  }

  @Override
  public void onResume() {
    super.onResume();
    lifecycle.resume();
  }

  @Override
  public void onPause() {
    // The lifecycle pauses before the base unregisters its receiver, the reverse of onResume,
    // where the base runs first.
    lifecycle.pause();
    super.onPause();
  }

  @Override
  public void onRelease() {
    lifecycle.release();
    super.onRelease();
  }

  @Override
  public void onDestroy() {
    // The lifecycle is torn down before the base disconnects billing.
    lifecycle.destroy();
    super.onDestroy();
  }

}

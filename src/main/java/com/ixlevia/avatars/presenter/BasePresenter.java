/*
 * Presents theme packs to a ThemeView and drives their purchase, download and removal. Download
 * progress arrives as broadcasts, and the receiver turns each one into a fresh ThemeWrapper.
 * Removal progress comes from a TemplateDeleter callback. Both paths post the updated wrapper to
 * the view through the main-thread handler. The receiver is registered in onResume and
 * unregistered in onPause, so those calls must pair up; billing connects on every resume but
 * disconnects only in onDestroy.
 */
package com.ixlevia.avatars.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.android.billingclient.api.j;
import com.ixlevia.avatars.billing.BillingClientFactory;
import com.ixlevia.avatars.billing.BillingManager;
import com.ixlevia.avatars.data.AvatarPack;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.ThemesStore;
import com.ixlevia.avatars.data.wrappers.ThemeWrapper;
import com.ixlevia.avatars.download.DownloadManager;
import com.ixlevia.avatars.media.SessionCookies;
import com.ixlevia.avatars.mvp.theme.ThemeContract;
import com.ixlevia.avatars.mvp.theme.ThemeView;
import com.ixlevia.avatars.utils.ProgressCallback;
import com.ixlevia.avatars.utils.TemplateDeleter;

import java.util.List;

class BasePresenter implements BillingManager.BillingListener, ThemeContract {
  /**
   * Protected so subclasses can query billing state, as HomePresenter does with isSubscribed;
   * created in the constructor with this presenter as its listener.
   */
  protected BillingManager billingClient;
  /**
   * A Handler built with no Looper argument binds to the constructing thread's looper, so the
   * presenter must be created on a looper thread, and every view update posted here runs on that
   * thread.
   */
  private final Handler handler = new Handler();
  private final Context context;
  private final ThemeView themeView;
  /**
   * The extras carry an event code, the pack category and a percentage, read with getInt, so a
   * missing key yields 0.
   */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase("com.ixlevia.avatars.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE")) {
        int code = intent.getExtras().getInt("INTERNAL_CODE_KEY");
        int category = intent.getExtras().getInt("INTERNAL_CODE_PACK_ID");
        int percentage = intent.getExtras().getInt("INTERNAL_CODE_DATA");
        onDownloadEvent(code, category, percentage);
      }
    }
  };

  /**
   * Events for unknown categories are dropped silently. Every event starts from state 1 with the
   * reported percentage; codes 3 and 4 both reset to state 0 and progress 0, and any other code
   * keeps the in-progress values. Example: code 2 with 40 gives state 1, progress 40; code 4 with
   * 100 gives state 0, progress 0.
   */
  private void onDownloadEvent(int code, int category, int percentage) {
    AvatarPack pack = ThemesStore.getInstance().findThemeByCategory(category);
    if (pack == null) {
      return;
    }

    // A new wrapper is built for each event, so the view receives a new object rather than an
    // instance it already holds.
    ThemeWrapper theme = new ThemeWrapper(pack);
    theme.setState(1);
    theme.setProgress(percentage);
    //noinspection ResourceType
    switch (code) {
    case 3:
      theme.setState(0);
      theme.setProgress(0);
      break;

    case 4:
      theme.setState(0);
      theme.setProgress(0);
      break;
    }
    postThemeChanged(theme);
  }

  /**
   * Does nothing without a view; otherwise it defers the callback to the handler's thread, so
   * callers on broadcast or deleter threads never touch the view directly. The wrapper is captured
   * by reference, so any mutation made before the Runnable runs is what the view sees.
   */
  private void postThemeChanged(final ThemeWrapper theme) {
    if (themeView == null) {
      return;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        themeView.onThemeChanged(theme);
      }
    });
  }

  /**
   * Null until onCreate restores it from the Bundle or setSessionCookies assigns it.
   */
  private SessionCookies sessionCookies;

  @Override
  public SessionCookies getSessionCookies() {
    return sessionCookies;
  }

  public BasePresenter(Context context, ThemeView themeView) {
    this.context = context;
    this.themeView = themeView;
    // Passing this as the listener routes billing callbacks to this object's listener methods.
    this.billingClient = BillingClientFactory.create(context, this);
  }


  @Override
  public void onCreate(Intent intent, Bundle state) {
    sessionCookies = SessionCookies.restore(state);
  }

  @Override
  public void saveState(Bundle state) {
    SessionCookies.save(state, sessionCookies);
  }

  @Override
  public void setSessionCookies(SessionCookies cookies) {
    sessionCookies = cookies;
  }

  @Override
  public void onPurchasesUpdated(List<j> purchases) {
    // ignore
  }

  @Override
  public void onFlagChanged(boolean enabled) {

  }

  /**
   * The pack's sort order is the repository key used to find the SKU; the activity is passed
   * straight through to purchase.
   */
  @Override
  public void openTheme(Activity context, ThemeWrapper theme) {
    PackageRepository repository = PackageRepository.getInstance();
    String sku = repository.getPackage(theme.getPack().getSortOrder()).getSku();
    billingClient.purchase(context, sku);
  }

  @Override
  public void onSettingChanged(boolean canShowCarousel) {
    themeView.onCarouselStateChanged(canShowCarousel);
  }

  @Override
  public void onDetach() {
  }

  /**
   * Marks the wrapper as state 1 at 0 percent and shows it before queuing the download, so the
   * view reflects the request at once; later progress comes back through the receiver. Sort order
   * 101 also queues packs 102 and 103.
   */
  @Override
  public void startThemeDownload(ThemeWrapper theme) {
    theme.setState(1);
    theme.setProgress(0);
    postThemeChanged(theme);
    DownloadManager.getInstance().startDownload(theme.getPack().getSortOrder());
    // Theme 2400 shows the photos of packs 102 and 103 too.
    if (theme.getPack().getSortOrder() == 101) {
      DownloadManager.getInstance().startDownload(102);
      DownloadManager.getInstance().startDownload(103);
    }
  }

  /**
   * Returns early when the package is unknown or not installed. Otherwise start and progress are
   * reported as state 2 and finish as state 0, each posted to the view; onFinish does not inspect
   * its success flag, and progress keeps its last value.
   */
  @Override
  public void removeTheme(final ThemeWrapper theme) {
    PackageRepository repository = PackageRepository.getInstance();
    PackageInfo pack = repository.getPackage(theme.getPack().getSortOrder());
    if (pack == null || !pack.isInstalled()) {
      return;
    }

    TemplateDeleter deleter = new TemplateDeleter(context, pack, new ProgressCallback() {
      @Override
      public void onStart() {
        theme.setState(2);
        theme.setProgress(0);
        postThemeChanged(theme);
      }

      @Override
      public void onProgress(int percent) {
        theme.setState(2);
        theme.setProgress(percent);
        postThemeChanged(theme);
      }

      @Override
      public void onFinish(boolean success) {
        theme.setState(0);
        postThemeChanged(theme);
      }
    });
    pack.setSelected(true);
    deleter.start();
  }

  @Override
  public void onSubscribed() {
  }

  /**
   * Shows whatever remote packs the store holds at call time, in one call; onThemesLoaded only
   * asks the view to refresh, it does not rebuild this list.
   */
  public void loadThemes() {
    List<AvatarPack> themes = ThemesStore.getInstance().getRemoteThemes();
    themeView.showThemes(ThemeWrapper.fromPacks(themes));
  }

  @Override
  public void onThemesLoaded() {
    themeView.refreshThemes();
  }

  @Override
  public void onStartup() {
    loadThemes();
  }

  /**
   * Both steps run on every resume and are undone in onPause and onDestroy; an onPause without a
   * preceding onResume makes unregisterReceiver throw IllegalArgumentException.
   */
  @Override
  public void onResume() {
    billingClient.connect();
    IntentFilter filter = new IntentFilter(("com.ixlevia.avatars.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE"));
    context.registerReceiver(receiver, filter);
  }

  @Override
  public void onPause() {
    context.unregisterReceiver(receiver);
  }

  @Override
  public void onRelease() {
  }

  /**
   * The only disconnect for the connect done in each onResume; pausing leaves billing connected.
   */
  @Override
  public void onDestroy() {
    billingClient.disconnect();
  }
}

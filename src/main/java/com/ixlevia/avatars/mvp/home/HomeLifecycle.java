/*
 * Reads the bundled home feed and reports it through HomeAdsListener: onLoadingStart first, then
 * either onHomeDataLoaded with the parsed HomeData or onEmptyResult. The other calls do nothing,
 * so their order does not matter.
 */
package com.ixlevia.avatars.mvp.home;

import android.content.Context;

import com.ixlevia.avatars.data.homedata.HomeData;
import com.ixlevia.avatars.utils.Analytics;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Loads the home feed (assets/home.json) for the home screen. The ad calls have nothing to do:
 * the ads SDK stand-in serves no ads.
 */
public class HomeLifecycle {

    public interface HomeAdsListener {
        void onHomeDataLoaded(HomeData home);

        void onLoadingStart();

        void onEmptyResult();
    }

    private final Context context;
    private final HomeAdsListener listener;

    public HomeLifecycle(Context context, HomeAdsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void init() {
    }

    /**
     * A feed that cannot be read counts as an empty result.
     */
    public void loadHomeData() {
        listener.onLoadingStart();
        try (InputStream in = context.getAssets().open("home.json")) {
            // The \A delimiter makes next() return the whole stream as a single token, which
            // HomeData parses; try-with-resources closes the stream on both paths.
            listener.onHomeDataLoaded(new HomeData(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (IOException | JSONException e) {
            Analytics.logException(getClass().getSimpleName(), e);
            listener.onEmptyResult();
        }
    }

    public void loadAds() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void release() {
    }

    public void destroy() {
    }
}

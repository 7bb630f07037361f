package com.ixlevia.avatars.mvp.paint;

import android.content.Intent;
import android.os.Bundle;

import com.ixlevia.photostudio.paint.data.PaintCookies;

/**
 * The paint screen's presenter: the screen's lifecycle, and the strokes the user applies.
 */
public interface PaintContract {
    void onCreate(Intent intent, Bundle state);

    void saveState(Bundle outState);

    void onStartup();

    void onResume();

    void onPause();

    void onRelease();

    void onDestroy();

    void onPaintApplied(PaintCookies cookies);
}

/*
 * Lifecycle calls a screen forwards to its presenter, from creation with the launch intent and
 * saved state through release and destroy.
 */
package com.ixlevia.avatars.mvp;

import android.content.Intent;
import android.os.Bundle;

/**
 * The screen lifecycle every presenter follows.
 */
public interface BaseContract {
    void onCreate(Intent intent, Bundle state);

    void saveState(Bundle state);

    void onStartup();

    void onResume();

    void onPause();

    void onRelease();

    void onDestroy();
}

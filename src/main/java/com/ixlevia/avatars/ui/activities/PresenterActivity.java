/*
 * Forwards resume, pause, state saving and destroy to the presenter a subclass assigns in its
 * onCreate; start-up is left to each subclass.
 */
package com.ixlevia.avatars.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.ixlevia.avatars.mvp.BaseContract;

/**
 * A screen that hands its lifecycle on to the presenter it gets from PresenterFactory.
 */
abstract class PresenterActivity<P extends BaseContract> extends Activity {

    /**
     * Must be set in the subclass's onCreate, as onResume and the later calls use it without a
     * null check.
     */
    protected P presenter;

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onPause() {
        // The presenter pauses before the platform's own onPause.
        presenter.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        // Release comes before destroy, and both before the activity's own onDestroy.
        presenter.onRelease();
        presenter.onDestroy();
        super.onDestroy();
    }
}

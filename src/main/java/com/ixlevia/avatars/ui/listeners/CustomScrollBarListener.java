/*
 * A single-method callback that receives the scroll bar itself, so one listener can serve several
 * bars.
 */
package com.ixlevia.avatars.ui.listeners;

import com.ixlevia.avatars.ui.components.CustomScrollBar;

/**
 * Hears when the user lets go of a scroll bar that was dragged.
 */
public interface CustomScrollBarListener {
    void onScrollBarChanged(CustomScrollBar scrollBar);
}

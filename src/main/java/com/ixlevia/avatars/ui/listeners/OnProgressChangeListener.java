/*
 * A single-method callback that receives the scroll bar whose progress changed, ready to be read.
 */
package com.ixlevia.avatars.ui.listeners;

import com.ixlevia.avatars.ui.components.CustomScrollBar;

/**
 * Hears when a redraw finds a scroll bar's progress changed.
 */
public interface OnProgressChangeListener {
    void onProgressChanged(CustomScrollBar scrollBar);
}

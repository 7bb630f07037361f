/*
 * A single-method callback that receives the scroll bar itself, so its new value can be read from
 * it.
 */
package com.ixlevia.avatars.ui.listeners;

import com.ixlevia.avatars.ui.components.CustomScrollBar;

/**
 * Hears when a scroll bar's value is set and its thumb moved to it.
 */
public interface CustomScrollBarValueListener {
    void onValueChanged(CustomScrollBar scrollBar);
}

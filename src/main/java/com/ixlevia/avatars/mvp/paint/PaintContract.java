/*
 * PaintActivity calls onPaintApplied from its Apply button with the DrawView's current cookies.
 */
package com.ixlevia.avatars.mvp.paint;

import com.ixlevia.avatars.mvp.BaseContract;
import com.ixlevia.photostudio.paint.data.PaintCookies;

/**
 * The paint screen's presenter: the screen's lifecycle, and the strokes the user applies.
 */
public interface PaintContract extends BaseContract {
    void onPaintApplied(PaintCookies cookies);
}

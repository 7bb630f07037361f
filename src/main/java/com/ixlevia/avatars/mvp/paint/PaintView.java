/*
 * PaintActivity implements it; isPaintActive is false once the screen is finishing or destroyed,
 * and onPaintFinished clears the drawn strokes.
 */
package com.ixlevia.avatars.mvp.paint;

import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.photostudio.paint.Brush;

import java.util.Vector;

/**
 * The paint screen as its presenter drives it.
 */
public interface PaintView {
    void setBrushes(Vector<Brush> brushes);

    void showPaintProgress();

    void hidePaintProgress();

    boolean isPaintActive();

    void onPaintFinished();

    void showPhoto(PhotoPath path);
}

/*
 * Defines a stroke-drawing brush: a stroke begins with startStroke, grows through addSegment
 * calls, is drawn with draw and ended with finish, while setters hold color, alpha, width and
 * blur.
 */
package com.ixlevia.photostudio.paint.brush;

import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;

public interface Brush {
    void addSegment(float toX, float toY, float fromX, float fromY, int scale);

    void draw(Canvas canvas);

    void finish(Canvas canvas);

    int getAlpha();

    int getColor();

    int getMode();

    Paint getPaint();

    float getWidth();

    boolean isBlurEnabled();

    void reset();

    void setAlpha(int alpha);

    void setBlurEnabled(boolean blurEnabled);

    void setColor(int strokeColor);

    void setMaskFilter(MaskFilter maskFilter);

    void setStrokeWidth(float strokeWidth);

    void startStroke(float x, float y);
}

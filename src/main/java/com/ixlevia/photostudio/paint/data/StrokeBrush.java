/*
 * Draws freehand strokes as one smoothed Path on a single Paint with round joins and caps.
 * startStroke marks the start, each addSegment offsets the touch point diagonally and curves
 * toward the midpoint of the last two points, and finish ends, draws and clears the path for the
 * next stroke.
 */
package com.ixlevia.photostudio.paint.data;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixlevia.photostudio.paint.brush.Brush;

public class StrokeBrush implements Brush {
    /**
     * False until the first addSegment of a stroke; finish sets it false again so the next segment
     * starts a new path.
     */
    private boolean drawing;
    private float prevX;
    private float prevY;
    private float nextX;
    private float nextY;
    private float strokeWidth;
    private Path path;
    private Paint paint;
    private MaskFilter maskFilter;
    private boolean blurEnabled;
    private int color;
    private int alpha;

    public StrokeBrush(float width) {
        strokeWidth = width;
        alpha = 0xFE;
        init();
        // Needs the Paint built by init; setColor reapplies alpha because Paint.setColor replaces
        // the alpha as well.
        setColor(Color.GREEN);
    }

    public StrokeBrush(float width, int color, int strokeAlpha, boolean blurEnabled) {
        strokeWidth = width;
        alpha = strokeAlpha;
        init();
        setColor(color);
        setBlurEnabled(blurEnabled);
    }

    public void init() {
        drawing = false;
        path = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getWidth());
        // Blur starts off; the four-argument constructor turns it on afterwards with this radius-8
        // normal blur.
        blurEnabled = false;
        maskFilter = new BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL);
    }

    @Override
    public void setStrokeWidth(float width) {
        strokeWidth = width;
        // Works on a copy of the current paint, keeping color and alpha, and setPaint reattaches
        // or clears the mask filter to match blurEnabled.
        setPaint(new Paint(paint));
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStrokeWidth(width);
    }

    @Override
    public void startStroke(float x, float y) {
        path.moveTo(x, y);
        prevX = x;
        prevY = y;
        // A quad to one pixel below the start lets a single tap show a dot; the first addSegment
        // resets the path and drops it.
        path.quadTo(prevX, prevY, x, y + 1);
    }

    @Override
    public void addSegment(float toX, float toY, float fromX, float fromY, int scale) {
        // Example: scale 2 and width 10 give an offset of 14. The four checks are not exclusive,
        // so on an axis several match and the last one wins; with no movement the point moves by
        // (-14, -14).
        float offset = (float) (scale * strokeWidth * 0.7);
        // Shift the point diagonally depending on the direction of movement
        if (toX - fromX >= 0 & toY - fromY >= 0) {
            nextX = toX + offset;
            nextY = toY - offset;
        }
        if (toX - fromX <= 0 & toY - fromY >= 0) {
            nextX = toX + offset;
            nextY = toY + offset;
        }
        if (toX - fromX <= 0 & toY - fromY <= 0) {
            nextX = toX - offset;
            nextY = toY + offset;
        }
        if (toX - fromX >= 0 & toY - fromY <= 0) {
            nextX = toX - offset;
            nextY = toY - offset;
        }
        if (drawing) {
            // Example: prev (0,0) and next (10,20) end the curve at (5,10), with prev as the
            // control point.
            path.quadTo(prevX, prevY, (nextX + prevX) / 2, (nextY + prevY) / 2);
        }
        if (!drawing) {
            path.reset();
            path.moveTo(nextX, nextY);
            drawing = true;
        }
        prevX = nextX;
        prevY = nextY;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    @Override
    public void finish(Canvas canvas) {
        // When the last end point equals the last control point, a one-pixel quad is added first
        // so the end still renders.
        if ((Float.compare(nextX, prevX) == 0) && (Float.compare(nextY, prevY) == 0)) {
            path.quadTo(prevX, prevY, nextX, nextY + 1);
            path.lineTo(prevX, prevY);
        } else {
            path.lineTo(prevX, prevY);
        }
        draw(canvas);
        reset();
        drawing = false;
    }

    @Override
    public void setMaskFilter(MaskFilter mask) {
        // Only stored; it reaches the paint on the next setBlurEnabled(true) or setPaint.
        this.maskFilter = mask;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
        setBlurEnabled(blurEnabled);
    }

    @Override
    public void setBlurEnabled(boolean enabled) {
        if (enabled) {
            this.paint.setMaskFilter(maskFilter);
            blurEnabled = true;
        }
        if (!enabled) {
            this.paint.setMaskFilter(null);
            blurEnabled = false;
        }
    }

    @Override
    public Paint getPaint() {
        return paint;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void reset() {
        path.reset();
    }

    @Override
    public boolean isBlurEnabled() {
        return blurEnabled;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getWidth() {
        return strokeWidth;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getMode() {
        return 0;
    }

}

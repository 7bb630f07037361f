/*
 * Turns touch gestures into PaintPaths. Each ACTION_DOWN starts a path that holds the current
 * brush settings as fractions of the view width, and every event adds a point scaled by width and
 * height. onDraw replays all paths in order with brushes from createBrush, and getPaintCookies
 * passes the list on for rendering at picture size.
 */
package com.ixlevia.photostudio.paint.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.photostudio.paint.brush.Brush;
import com.ixlevia.photostudio.paint.data.PaintCookies;
import com.ixlevia.photostudio.paint.data.PaintPath;
import com.ixlevia.photostudio.paint.data.StrokeBrush;

import java.util.ArrayList;

/**
 * Records the user's strokes as PaintPaths and shows them over what lies beneath. Points, stroke
 * width and blur radius (the path's spacing) are fractions of the view, so PathRenderer can replay
 * them on a picture of any size.
 */
public class DrawView extends View {
    /**
     * Blur radius in pixels of a blurred brush, as in the brush previews.
     */
    private static final float BLUR_RADIUS = 8f;

    private final ArrayList<PaintPath> paths = new ArrayList<>();
    private PaintPath currentPath;
    private float brushSize;
    private int brushColor;
    private boolean brushBlurred;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The brush that draws a path on a picture width pixels wide.
     */
    public static Brush createBrush(PaintPath path, int width) {
        // The stored width is a fraction of the view, so a path width of 0.01 becomes 10.8 px on a
        // picture 1080 wide.
        return new StrokeBrush(path.getWidth() * width, path.getColor(), path.getAlpha(), path.isBlurred());
    }

    /**
     * A highlighted path is drawn by its main brush, at index 0, and two more like it that
     * addSegment shifts by one and two steps. true adds the two, false takes them away again.
     */
    public static void configureBrushes(ArrayList<Brush> brushes, boolean add, float width) {
        // An empty list throws here; calling with true twice leaves five brushes, while false
        // always leaves only the main one.
        Brush main = brushes.get(0);
        if (add) {
            for (int i = 0; i < 2; i++) {
                brushes.add(new StrokeBrush(width, main.getColor(), main.getAlpha(), main.isBlurEnabled()));
            }
        } else {
            brushes.clear();
            brushes.add(main);
        }
    }

    /**
     * The next strokes take the brush's size, colour and blur.
     */
    public void setBrush(com.ixlevia.photostudio.paint.Brush brush) {
        // These values are copied into each PaintPath on ACTION_DOWN, so a stroke already drawn
        // keeps its old brush.
        brushSize = brush.getSize();
        brushColor = brush.getColor();
        brushBlurred = brush.isBlurred();
    }

    public void setBrushSize(float size) {
        brushSize = size;
    }

    public PaintCookies getPaintCookies() {
        return new PaintCookies(paths, 0);
    }

    public void clear() {
        paths.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A brush size of 20 on a view 400 px wide stores 0.05, and the blur radius becomes 8
            // / 400 = 0.02; the alpha comes from the colour's own alpha byte.
            currentPath = new PaintPath(brushSize / getWidth(), brushColor, Color.alpha(brushColor), brushBlurred,
                    BLUR_RADIUS / getWidth());
            paths.add(currentPath);
        }
        // Down, move and up events all add a point, so a path gets its first point in the same
        // event that creates it.
        currentPath.addPoint(event.getX() / getWidth(), event.getY() / getHeight());
        invalidate();
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        for (PaintPath path : paths) {
            Brush brush = createBrush(path, w);
            brush.startStroke(path.getXs().get(0) * w, path.getYs().get(0) * h);
            for (int i = 1; i < path.getXs().size(); i++) {
                brush.addSegment(path.getXs().get(i) * w, path.getYs().get(i) * h,
                        path.getXs().get(i - 1) * w, path.getYs().get(i - 1) * h, 0);
            }
            brush.finish(canvas);
        }
    }
}

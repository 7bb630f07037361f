/*
 * Paints the stickers of a list onto a canvas in list order, so later stickers lie on top, and
 * adds a selection frame to enabled ones. Frame and handle sizes come from the display density at
 * construction, and setLocked turns the handles off. Each sticker's bounds come from
 * StickerGeometry within a square the size of the view's smaller side. The sticker's resources
 * then give each bitmap its rect within those bounds.
 */
package com.ixlevia.avatars.ui.components.editing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.ixlevia.avatars.data.Resource;
import com.ixlevia.avatars.data.StickerLayerData;
import com.ixlevia.avatars.ui.components.EditPhotoView;
import com.ixlevia.avatars.utils.AvatarRenderer;
import com.larvalabs.svgandroid.StickerState;
import com.larvalabs.svgandroid.ViewCookies;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Draws the stickers over the photo: each bitmap of a sticker at its part's place, turned with
 * the sticker, with the sticker's opacity and the bitmap's blend mode. The selected sticker gets
 * a frame with its handles: close (red, top-left), flip (blue, top-right), rotate (orange,
 * bottom-right), scale (green, bottom-left) and the four edge handles (grey); while locked only
 * the frame.
 */
public class StickerRenderer {

    private final int edgeSize;
    private final int iconSize;
    private final int touchPadding;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This paint keeps the default fill style, and its colour is set again before each handle.
     */
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean locked;

    public StickerRenderer(Context context) {
        // Sizes are given in dp and converted to pixels, truncated to int; at density 2, edges are
        // 12, icons 48 and touch padding 16 pixels.
        float density = context.getResources().getDisplayMetrics().density;
        edgeSize = (int) (6 * density);
        iconSize = (int) (24 * density);
        touchPadding = (int) (8 * density);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
    }

    public int getEdgeSize() {
        return edgeSize;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getTouchPadding() {
        return touchPadding;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Sticker coordinates are in a square of the smaller side of viewSize, placed at the offsets.
     */
    public void draw(Canvas canvas, EditPhotoView view, Vector<StickerState> stickers, List<StickerLayerData> layers,
                     Point viewSize, float offsetX, float offsetY) {
        if (stickers.isEmpty()) {
            return;
        }
        // Both dimensions of the layout box use the smaller side, so a 1080x1920 view lays
        // stickers out in a 1080x1080 square.
        int maxSide = Math.min(viewSize.x, viewSize.y);
        // The loop runs over a copy, so it keeps working if the vector changes during drawing.
        for (StickerState sticker : new ArrayList<>(stickers)) {
            // Overlays, when present, are drawn instead of the plain bitmaps, and a sticker with
            // neither is skipped.
            Bitmap[] bitmaps = sticker.getOverlays() != null ? sticker.getOverlays() : sticker.getBitmaps();
            if (bitmaps == null) {
                continue;
            }
            ViewCookies cookies = sticker.getCookies();
            RectF bounds = StickerGeometry.computeBounds(cookies, maxSide, maxSide, sticker.getRelWidth(), sticker.getRelHeight());
            List<Resource> resources = sticker.getResources();
            // Resource i describes bitmap i, so resources must have an entry at index 0 and one
            // for every non-null bitmap.
            RectF first = AvatarRenderer.parseRect(resources.get(0).getRect());
            PorterDuffXfermode[] modes = cookies.getXfermodes();

            canvas.save();
            // The translation comes before the rotation, so the pivot (the bounds centre) is
            // measured in the offset square's coordinates.
            canvas.translate(offsetX, offsetY);
            canvas.rotate(cookies.getRotation(), bounds.centerX(), bounds.centerY());
            for (int i = 0; i < bitmaps.length; i++) {
                if (bitmaps[i] == null) {
                    continue;
                }
                // The sticker's getCropLeft value becomes the alpha. Alpha and xfermode are set
                // for every bitmap because the paint is shared, so a bitmap past the end of modes
                // draws with no xfermode instead of the previous bitmap's.
                bitmapPaint.setAlpha(sticker.getCropLeft());
                bitmapPaint.setXfermode(modes != null && i < modes.length ? modes[i] : null);
                canvas.drawBitmap(bitmaps[i], null, place(bounds, first, AvatarRenderer.parseRect(resources.get(i).getRect())), bitmapPaint);
            }
            // The frame is drawn inside the rotated canvas, so it turns together with the sticker.
            if (sticker.isEnabled()) {
                drawFrame(canvas, bounds);
            }
            canvas.restore();
        }
    }

    /**
     * The sticker's bounds stand for its first part's rect; another part keeps its place relative
     * to the first. A part without a rect fills the bounds.
     */
    private static RectF place(RectF bounds, RectF first, RectF part) {
        // An empty rect would give a zero width or height to divide by, so the whole bounds are
        // used instead.
        if (first.isEmpty() || part.isEmpty()) {
            return bounds;
        }
        // Example: bounds (100,100,300,300) with a first rect of (0,0,50,50) give a scale of 4, so
        // a part at (10,20,30,40) lands at (140,180,220,260).
        float sx = bounds.width() / first.width();
        float sy = bounds.height() / first.height();
        return new RectF(bounds.left + (part.left - first.left) * sx, bounds.top + (part.top - first.top) * sy,
                bounds.left + (part.right - first.left) * sx, bounds.top + (part.bottom - first.top) * sy);
    }

    private void drawFrame(Canvas canvas, RectF bounds) {
        canvas.drawRect(bounds, framePaint);
        if (locked) {
            return;
        }
        // Handles are circles with a diameter of iconSize, centred on the corners, so half of each
        // lies outside the frame.
        float radius = iconSize / 2f;
        drawHandle(canvas, Color.RED, bounds.left, bounds.top, radius);
        drawHandle(canvas, Color.BLUE, bounds.right, bounds.top, radius);
        drawHandle(canvas, 0xFFFF9800, bounds.right, bounds.bottom, radius);
        drawHandle(canvas, Color.GREEN, bounds.left, bounds.bottom, radius);
        handlePaint.setColor(Color.GRAY);
        // Edge handles are squares 2*edgeSize wide, centred on the midpoints of the four sides.
        canvas.drawRect(bounds.left - edgeSize, bounds.centerY() - edgeSize, bounds.left + edgeSize, bounds.centerY() + edgeSize, handlePaint);
        canvas.drawRect(bounds.right - edgeSize, bounds.centerY() - edgeSize, bounds.right + edgeSize, bounds.centerY() + edgeSize, handlePaint);
        canvas.drawRect(bounds.centerX() - edgeSize, bounds.top - edgeSize, bounds.centerX() + edgeSize, bounds.top + edgeSize, handlePaint);
        canvas.drawRect(bounds.centerX() - edgeSize, bounds.bottom - edgeSize, bounds.centerX() + edgeSize, bounds.bottom + edgeSize, handlePaint);
    }

    private void drawHandle(Canvas canvas, int color, float x, float y, float radius) {
        handlePaint.setColor(color);
        canvas.drawCircle(x, y, radius, handlePaint);
    }
}

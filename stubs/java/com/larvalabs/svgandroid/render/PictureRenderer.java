// Stand-in for the picture renderer that com.larvalabs.svgandroid.SvgPicture calls: it
// records a Picture of the set size; with a stroke width the picture holds the outline in the
// stroke colour at the given opacity.
package com.larvalabs.svgandroid.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;

public class PictureRenderer {

    private int width;
    private int height;
    private boolean transparent;

    /** Size and flags of the next pictures. */
    public void setup(int width, int height, boolean transparent, boolean onAllLayers) {
        this.width = width;
        this.height = height;
        this.transparent = transparent;
    }

    // Pivot, mask and filter: the stand-in draws no masks or filters, so these change nothing.
    public void setPivotX(int pivotX) {
    }

    public void setPivotY(int pivotY) {
    }

    public void setMaskIndex(int maskIndex) {
    }

    public void setMaskAlpha(float maskAlpha) {
    }

    public void setFilterId(int filterId) {
    }

    /** A picture with the outline drawn with the opacity, stroke width and stroke colour. */
    public Picture render(int opacity, int strokeWidth, int strokeColor) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(width, height);
        if (!transparent) {
            canvas.drawColor(Color.WHITE);
        }
        if (strokeWidth > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            paint.setAlpha(opacity);
            canvas.drawRect(0, 0, width, height, paint);
        }
        picture.endRecording();
        return picture;
    }

    /** A picture of the set size. */
    public Picture render() {
        return render(255, 0, 0);
    }
}

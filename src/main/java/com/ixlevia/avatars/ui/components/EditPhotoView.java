/*
 * An image view that forwards measuring, drawing and touch to its StickerController, each after
 * the ImageView work. This order paints the stickers on top of the fitted photo and gives them
 * first claim on touches. Setting a bitmap also passes the photo's pixel size to the controller.
 * getDisplayRect and getFaces expose the photo's on-screen place and a shared face map.
 */
package com.ixlevia.avatars.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.google.android.gms.vision.face.Face;
import com.ixlevia.avatars.ui.components.editing.StickerController;

/**
 * Shows the photo fitted and centred, with the stickers of its StickerController over it. The
 * controller gets the view's measure, draw and touch.
 */
public class EditPhotoView extends ImageView {

    private final SparseArray<Face> faces = new SparseArray<>();
    private final StickerController controller;

    public EditPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FIT_CENTER scales the photo to fit and centres it, and getDisplayRect reads the image
        // matrix this produces.
        setScaleType(ScaleType.FIT_CENTER);
        controller = new StickerController(this);
    }

    public StickerController getStickerController() {
        return controller;
    }

    /**
     * The photo's pixel size is the image size the stickers are laid out for.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        controller.setImageBounds(0, 0, bm.getWidth(), bm.getHeight());
    }

    /**
     * Where the photo is shown, in view pixels; empty without a photo.
     */
    public RectF getDisplayRect() {
        RectF rect = new RectF();
        if (getDrawable() != null) {
            rect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            // Mapping the intrinsic size through the image matrix gives the fitted rect, and the
            // offset is added because the matrix works inside the padding. Example: a 1000x500
            // photo in a 500x500 view without padding is scaled by 0.5 to (0,125,500,375).
            getImageMatrix().mapRect(rect);
            rect.offset(getPaddingLeft(), getPaddingTop());
        }
        return rect;
    }

    /**
     * The faces found on the photo, by id; stickers are placed on them.
     */
    public SparseArray<Face> getFaces() {
        // The same map is returned every time, so callers fill and read it in place.
        return faces;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        controller.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        controller.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The controller sees each event first, and ImageView handles it only when the controller
        // does not consume it.
        return controller.onTouchEvent(event) || super.onTouchEvent(event);
    }
}

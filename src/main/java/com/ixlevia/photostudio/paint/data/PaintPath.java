/*
 * Records one painted stroke as parallel lists of x and y coordinates, plus its width, color,
 * alpha, spacing and blur, highlight and erase flags, and moves it through a Parcel. addPoint and
 * insertPoint change xs and ys together, so index i in one pairs with index i in the other as long
 * as callers change the lists only through these methods. The bitmap is held only in memory:
 * writeToParcel skips it, so a restored path has a null bitmap.
 */
package com.ixlevia.photostudio.paint.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PaintPath implements Parcelable {
    public static Parcelable.Creator<PaintPath> CREATOR = new Parcelable.Creator<PaintPath>() {
        @Override
        public PaintPath createFromParcel(Parcel source) {
            return new PaintPath(source);
        }

        @Override
        public PaintPath[] newArray(int size) {
            return new PaintPath[size];
        }
    };
    private Bitmap bitmap;
    private float width;
    private int color;
    private int alpha;
    private float spacing;
    private boolean blurred;
    private boolean highlighted;
    private boolean erased;
    private final ArrayList<Float> xs;
    private final ArrayList<Float> ys;

    /**
     * A new path starts with no points and is neither highlighted nor erased.
     */
    public PaintPath(float width, int color, int alpha, boolean blur, float spacing) {
        this.width = width;
        this.color = color;
        this.alpha = alpha;
        this.blurred = blur;
        this.spacing = spacing;
        xs = new ArrayList<>();
        ys = new ArrayList<>();
        highlighted = false;
        erased = false;
    }

    /**
     * Reads width, color, alpha, the three flags as bytes, spacing, then xs and ys; this must
     * match the order in writeToParcel, not the field declaration order.
     */
    protected PaintPath(Parcel in) {
        width = in.readFloat();
        color = in.readInt();
        alpha = in.readInt();
        blurred = in.readByte() != 0;
        highlighted = in.readByte() != 0;
        erased = in.readByte() != 0;
        spacing = in.readFloat();
        xs = new ArrayList<>();
        in.readList(xs, Float.class.getClassLoader());
        ys = new ArrayList<>();
        in.readList(ys, Float.class.getClassLoader());
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void addPoint(float x, float y) {
        xs.add(x);
        ys.add(y);
    }

    /**
     * Shifts later points right in both lists; an index outside 0..size makes the first add throw
     * before ys is touched, so the lists keep the same length.
     */
    public void insertPoint(int index, float x, float y) {
        xs.add(index, x);
        ys.add(index, y);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getColor() {
        return color;
    }

    public void setErased(boolean erased) {
        this.erased = erased;
    }

    public int getAlpha() {
        return alpha;
    }

    public boolean isBlurred() {
        return blurred;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list; edits made through it bypass the pairing with ys.
     */
    public ArrayList<Float> getXs() {
        return xs;
    }

    public ArrayList<Float> getYs() {
        return ys;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isErased() {
        return erased;
    }

    public float getSpacing() {
        return spacing;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(width);
        dest.writeInt(color);
        dest.writeInt(alpha);
        dest.writeByte(blurred ? (byte) 1 : 0);
        dest.writeByte(highlighted ? (byte) 1 : 0);
        dest.writeByte(erased ? (byte) 1 : 0);
        dest.writeFloat(spacing);
        dest.writeList(xs);
        dest.writeList(ys);
    }
}

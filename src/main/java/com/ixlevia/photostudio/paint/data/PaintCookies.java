/*
 * Bundles a list of paint paths with an int mode and moves them through a Parcel, writing the
 * paths before the mode and reading them back in that same order.
 */
package com.ixlevia.photostudio.paint.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PaintCookies implements Parcelable {
    public static final Parcelable.Creator<PaintCookies> CREATOR = new Parcelable.Creator<PaintCookies>() {
        @Override
        public PaintCookies createFromParcel(Parcel source) {
            return new PaintCookies(source);
        }

        @Override
        public PaintCookies[] newArray(int size) {
            return new PaintCookies[size];
        }
    };
    private final ArrayList<PaintPath> paths;
    private final int mode;

    public PaintCookies(int mode) {
        this(new ArrayList<PaintPath>(), mode);
    }

    protected PaintCookies(Parcel in) {
        paths = in.createTypedArrayList(PaintPath.CREATOR);
        mode = in.readInt();
    }

    public PaintCookies(PaintCookies copy) {
        this(copy.getPaths(), copy.getMode());
    }

    /**
     * Copies the given list into a new ArrayList, so later adds or removes on the caller's list do
     * not reach this one; the PaintPath objects themselves are shared.
     */
    public PaintCookies(ArrayList<PaintPath> paths, int mode) {
        this.paths = new ArrayList<>();
        this.paths.addAll(paths);
        this.mode = mode;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public ArrayList<PaintPath> getPaths() {
        return paths;
    }

    public int getMode() {
        return mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(paths);
        dest.writeInt(mode);
    }
}

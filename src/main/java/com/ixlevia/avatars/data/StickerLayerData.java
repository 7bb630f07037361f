/*
 * An immutable colour and blend-mode pair that travels in a Parcel or Bundle as a Parcelable.
 * Equality and hashing use both strings, and copy makes a new instance holding the same two
 * strings.
 */
package com.ixlevia.avatars.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A colour layer of a sticker pack: the colour (e.g. "#5e78c2") and the blend mode it is laid on
 * with (e.g. "multiply").
 */
public class StickerLayerData implements Parcelable {

    private final String color;
    private final String mode;

    public StickerLayerData(String color, String mode) {
        this.color = color;
        this.mode = mode;
    }

    /**
     * Reads in the order writeToParcel writes, colour then mode. Changing one order without the
     * other swaps the two fields.
     */
    protected StickerLayerData(Parcel in) {
        color = in.readString();
        mode = in.readString();
    }

    public StickerLayerData copy() {
        return new StickerLayerData(color, mode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StickerLayerData that = (StickerLayerData) o;
        // An exact string comparison, so "#5E78C2" and "#5e78c2" are different layers.
        return color.equals(that.color) && mode.equals(that.mode);
    }

    @Override
    public int hashCode() {
        // Built from both fields, so equal layers give equal hashes as equals requires.
        return 31 * color.hashCode() + mode.hashCode();
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(color);
        dest.writeString(mode);
    }

    /**
     * Android rebuilds instances from a Parcel through this field, so its name and static modifier
     * are required.
     */
    public static final Parcelable.Creator<StickerLayerData> CREATOR = new Parcelable.Creator<StickerLayerData>() {
        @Override
        public StickerLayerData createFromParcel(Parcel source) {
            return new StickerLayerData(source);
        }

        @Override
        public StickerLayerData[] newArray(int size) {
            return new StickerLayerData[size];
        }
    };
}

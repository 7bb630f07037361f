/*
 * Holds the full editable state of one layer view, including transform, pivot, style indices,
 * text, mask, filter, resources, sticker data and sticker geometry, and moves it through a Parcel,
 * a copy constructor and a state comparison. Identity is the pair id and idWeight: equals and
 * hashCode use only these, while isSameState first requires that identity and then compares most
 * other fields. writeToParcel and the Parcel constructor must list the fields in exactly the same
 * order and types; alpha and xfermodes are not part of that sequence. copy() duplicates the
 * resources list and xfermodes array, rebuilds the URI and sends sticker data through its own
 * copy().
 */
package com.larvalabs.svgandroid;

import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.Resource;
import com.ixlevia.avatars.data.StickerLayerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewCookies implements Parcelable {
    public static final Parcelable.Creator<ViewCookies> CREATOR = new Parcelable.Creator<ViewCookies>() {
        @Override
        public ViewCookies createFromParcel(Parcel source) {
            return new ViewCookies(source);
        }

        @Override
        public ViewCookies[] newArray(int size) {
            return new ViewCookies[size];
        }
    };

    private float scaleX;
    private float scaleY;
    private float rotation;
    private float translateX;
    private float translateY;
    private int pivotX;
    private int pivotY;
    /**
     * Starts at -1 and has no setter here, so it changes only through the Parcel constructor or a
     * copy; it is still parceled and compared.
     */
    private int layerId = -1;
    /**
     * Integer opacity, starting at 255; it is kept apart from the float alpha below and, unlike
     * alpha, is parceled and compared.
     */
    private int opacity = 255;
    private int blendMode;
    private int shadowIndex;
    private int colorIndex;
    private int id;
    private int idWeight;

    /**
     * The four public flags can be written directly; each is parceled as one byte, 1 for true.
     */
    public boolean flipped = false;
    public boolean locked = false;
    private int strokeColor;
    private int strokeWidth;
    public boolean visible;
    public boolean enabled;

    // Text properties
    private String text;
    private int fontId;

    private float shadowDx;
    private float shadowDy;

    /**
     * Set once in the id constructor and never changed here; it is parceled and is part of
     * isSameState.
     */
    private long timestamp;

    private List<Resource> resources;

    /**
     * Float alpha, starting at 1.0; it is carried by the copy constructor but not written to the
     * Parcel, so a restored instance has 1.0 again. isSameState does not compare it.
     */
    private float alpha = 1.0f;
    /**
     * maskIndex and maskAlpha both start at -1; they are parceled and compared, but there are no
     * setters here.
     */
    private int maskIndex = -1;
    private float maskAlpha = -1.0f;

    private Uri imageUri;

    private int filterId;
    private boolean mirrored;

    /**
     * Held by reference as set through setXfermodes, not parceled, and compared in isSameState
     * only by length.
     */
    private PorterDuffXfermode[] xfermodes;

    private StickerLayerData stickerData;

    // Sticker members: its pack path, mode, and place and size as fractions of the sticker area
    private String path;
    private int mode;
    private float relX;
    private float relY;
    private float relWidth;
    private float relHeight;
    /**
     * Starts at 1 so a fresh sticker is unzoomed; a Parcel restore overwrites it with the written
     * value.
     */
    private float zoom = 1f;
    private float depth;
    /**
     * The sticker's adjustments: left is its opacity (255 opaque), top, right and bottom shift its
     * red, green and blue.
     */
    private int cropLeft = 255;
    private int cropTop;
    private int cropRight;
    private int cropBottom;
    /**
     * Write-only here through setFromSource; parceled and compared.
     */
    private boolean fromSource;
    /**
     * The box is turned a quarter about its centre; the second flag also mirrors it vertically in
     * the image.
     */
    public boolean quarterTurn;
    public boolean quarterTurnMirrored;

    /**
     * Starts with an identity transform (scale 1, no rotation or translation, pivot at 0,0),
     * hidden and disabled; the other fields keep their declared defaults, such as layerId -1,
     * opacity 255, zoom 1 and cropLeft 255.
     */
    public ViewCookies(int id, int idWeight, long timestamp) {
        this.timestamp = timestamp;
        rotation = 0;
        scaleX = scaleY = 1f;
        translateX = translateY = 0;
        pivotX = pivotY = 0;

        visible = false;
        enabled = false;

        this.id = id;
        this.idWeight = idWeight;
    }

    /**
     * Reads in the exact order writeToParcel writes; adding, removing or moving one field in only
     * one of the two makes every later value come from the wrong position. Booleans come back true
     * only for byte 1. Parcelable and list members load through the application's class loader, so
     * AvatarsApplication.getInstance() must already return an instance. alpha and xfermodes are
     * not read, so they keep 1.0 and null.
     */
    public ViewCookies(Parcel in) {
        translateX = in.readFloat();
        translateY = in.readFloat();
        scaleX = in.readFloat();
        scaleY = in.readFloat();
        rotation = in.readFloat();
        pivotX = in.readInt();
        pivotY = in.readInt();
        layerId = in.readInt();
        opacity = in.readInt();
        colorIndex = in.readInt();
        blendMode = in.readInt();
        shadowIndex = in.readInt();
        flipped = in.readByte() == 1;
        locked = in.readByte() == 1;
        visible = in.readByte() == 1;
        enabled = in.readByte() == 1;
        strokeColor = in.readInt();
        strokeWidth = in.readInt();
        text = in.readString();
        fontId = in.readInt();
        id = in.readInt();
        idWeight = in.readInt();
        timestamp = in.readLong();
        shadowDx = in.readFloat();
        shadowDy = in.readFloat();
        maskIndex = in.readInt();
        maskAlpha = in.readFloat();
        imageUri = in.readParcelable(AvatarsApplication.getInstance().getClassLoader());
        filterId = in.readInt();
        mirrored = in.readByte() == 1;
        // After this constructor, resources is always a non-null list, possibly empty.
        resources = new ArrayList<>();
        in.readList(resources, AvatarsApplication.getInstance().getClassLoader());
        stickerData = in.readParcelable(AvatarsApplication.getInstance().getClassLoader());
        path = in.readString();
        mode = in.readInt();
        relX = in.readFloat();
        relY = in.readFloat();
        relWidth = in.readFloat();
        relHeight = in.readFloat();
        zoom = in.readFloat();
        depth = in.readFloat();
        cropLeft = in.readInt();
        cropTop = in.readInt();
        cropRight = in.readInt();
        cropBottom = in.readInt();
        fromSource = in.readByte() == 1;
        quarterTurn = in.readByte() == 1;
        quarterTurnMirrored = in.readByte() == 1;
    }

    /**
     * Field-by-field copy that gives the new instance its own list, array and URI where the source
     * has them, so edits to those containers in one instance do not reach the other.
     */
    public ViewCookies(ViewCookies copy) {
        timestamp = copy.timestamp;
        translateX = copy.translateX;
        translateY = copy.translateY;
        scaleX = copy.scaleX;
        scaleY = copy.scaleY;
        rotation = copy.rotation;
        pivotX = copy.pivotX;
        pivotY = copy.pivotY;
        layerId = copy.layerId;
        opacity = copy.opacity;
        colorIndex = copy.colorIndex;
        blendMode = copy.blendMode;
        shadowIndex = copy.shadowIndex;
        flipped = copy.flipped;
        locked = copy.locked;

        visible = copy.visible;
        enabled = copy.enabled;

        strokeColor = copy.strokeColor;
        strokeWidth = copy.strokeWidth;

        text = copy.text;
        // A null or empty source list leaves resources null in the copy; a non-empty list goes
        // into a new list whose Resource elements are shared.
        if (copy.resources != null && !copy.resources.isEmpty()) {
            resources = new ArrayList<>(copy.resources);
        }
        // buildUpon().build() gives a new Uri with the same content, or null when the source has
        // none.
        imageUri = copy.imageUri != null ? copy.imageUri.buildUpon().build() : null;
        fontId = copy.fontId;
        id = copy.id;
        idWeight = copy.idWeight;
        shadowDx = copy.shadowDx;
        shadowDy = copy.shadowDy;
        alpha = copy.alpha;
        maskIndex = copy.maskIndex;
        maskAlpha = copy.maskAlpha;

        filterId = copy.filterId;
        mirrored = copy.mirrored;

        // The array is copied, but the Xfermode objects in it are shared.
        xfermodes = copy.xfermodes != null ? Arrays.copyOf(copy.xfermodes, copy.xfermodes.length) : null;

        stickerData = copy.stickerData != null ? copy.getStickerData().copy() : null;

        path = copy.path;
        mode = copy.mode;
        relX = copy.relX;
        relY = copy.relY;
        relWidth = copy.relWidth;
        relHeight = copy.relHeight;
        zoom = copy.zoom;
        depth = copy.depth;
        cropLeft = copy.cropLeft;
        cropTop = copy.cropTop;
        cropRight = copy.cropRight;
        cropBottom = copy.cropBottom;
        fromSource = copy.fromSource;
        quarterTurn = copy.quarterTurn;
        quarterTurnMirrored = copy.quarterTurnMirrored;
    }

    public int getFilterId() {
        return filterId;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public int getIdWeight() {
        return idWeight;
    }

    public StickerLayerData getStickerData() {
        return stickerData;
    }

    public ViewCookies copy() {
        return new ViewCookies(this);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTranslateX(float value) {
        translateX = value;
    }

    public void setFontId(int value) {
        fontId = value;
    }

    public void setStickerData(StickerLayerData value) {
        stickerData = value;
    }

    public void setText(String value) {
        text = value;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show here.
     */
    public void setResources(List<Resource> value) {
        resources = value;
    }

    public void setMirrored(boolean value) {
        mirrored = value;
    }

    /**
     * Keeps the varargs array itself; a call with no arguments stores an empty array, not null.
     */
    public void setXfermodes(PorterDuffXfermode... values) {
        xfermodes = values;
    }

    /**
     * Requires equal identity and then compares state. Text, font, shadow offsets, alpha,
     * resources, path and image URI are not compared.
     */
    public boolean isSameState(Object o) {
        // Identity comes first through equals, so cookies with different id or idWeight are never
        // the same state even when every other field matches. Xfermodes are checked only by length
        // and only when both arrays are non-null, so a null array passes against any array.
        // Sticker data goes through its own equals, and two nulls count as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewCookies that = (ViewCookies) o;
        if (!equals(that)) return false;

        if (Float.compare(that.translateX, translateX) != 0) return false;
        if (Float.compare(that.translateY, translateY) != 0) return false;
        if (Float.compare(that.scaleX, scaleX) != 0) return false;
        if (Float.compare(that.scaleY, scaleY) != 0) return false;
        if (Float.compare(that.rotation, rotation) != 0) return false;
        if (pivotX != that.pivotX) return false;
        if (pivotY != that.pivotY) return false;
        if (layerId != that.layerId) return false;
        if (opacity != that.opacity) return false;
        if (colorIndex != that.colorIndex) return false;
        if (blendMode != that.blendMode) return false;
        if (shadowIndex != that.shadowIndex) return false;
        if (flipped != that.flipped) return false;
        if (locked != that.locked) return false;
        if (visible != that.visible) return false;
        if (enabled != that.enabled) return false;
        if (strokeColor != that.strokeColor) return false;
        if (strokeWidth != that.strokeWidth) return false;
        if (maskIndex != that.maskIndex) return false;
        if (Float.compare(that.maskAlpha, maskAlpha) != 0) return false;
        if (filterId != that.filterId) return false;
        if (mirrored != that.mirrored) return false;
        if (timestamp != that.timestamp) return false;
        if (mode != that.mode) return false;
        if (Float.compare(that.relX, relX) != 0) return false;
        if (Float.compare(that.relY, relY) != 0) return false;
        if (Float.compare(that.relWidth, relWidth) != 0) return false;
        if (Float.compare(that.relHeight, relHeight) != 0) return false;
        if (Float.compare(that.zoom, zoom) != 0) return false;
        if (Float.compare(that.depth, depth) != 0) return false;
        if (cropLeft != that.cropLeft || cropTop != that.cropTop) return false;
        if (cropRight != that.cropRight || cropBottom != that.cropBottom) return false;
        if (fromSource != that.fromSource) return false;
        if (quarterTurn != that.quarterTurn || quarterTurnMirrored != that.quarterTurnMirrored) return false;
        if (xfermodes != null && that.xfermodes != null) {
            if (xfermodes.length != that.xfermodes.length) {
                return false;
            }
        }
        return stickerData != null ? stickerData.equals(that.stickerData) : that.stickerData == null;
    }

    public void setTranslateY(float value) {
        translateY = value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PorterDuffXfermode[] getXfermodes() {
        return xfermodes;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    public void setColorIndex(int value) {
        colorIndex = value;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getTranslateX() {
        return translateX;
    }

    /**
     * Adds to the current angle instead of replacing it, e.g. 30 then 15 from 0 leaves 45;
     * setRotation replaces it.
     */
    public void addRotation(float value) {
        rotation += value;
    }

    public void setBlendMode(int value) {
        blendMode = value;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when id and idWeight both match; transform and all other state are ignored, so
        // hash-based collections treat an edited copy as the same layer.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewCookies cookies = (ViewCookies) o;

        if (cookies == null) {
            return false;
        }

        return id == cookies.id && idWeight == cookies.idWeight;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals uses, e.g. id 2 and idWeight 5 give 67.
        // Different pairs can collide: id 1 with idWeight 5 and id 0 with idWeight 36 both give
        // 36.
        return 31 * id + idWeight;
    }

    public float getTranslateY() {
        return translateY;
    }

    public void setRotation(float value) {
        rotation = value;
    }

    public void setShadowIndex(int value) {
        shadowIndex = value;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setShadowDx(float value) {
        shadowDx = value;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setShadowDy(float value) {
        shadowDy = value;
    }

    public float getRotation() {
        return rotation;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public int getPivotX() {
        return pivotX;
    }

    public int getPivotY() {
        return pivotY;
    }

    public String getText() {
        return text;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public int getFontId() {
        return fontId;
    }

    public int getId() {
        return id;
    }

    public int getOpacity() {
        return opacity;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public int getShadowIndex() {
        return shadowIndex;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public float getShadowDx() {
        return shadowDx;
    }

    public float getShadowDy() {
        return shadowDy;
    }

    @Override
    public String toString() {
        // The number after the @ is hashCode, derived from id and idWeight, so two equal cookies
        // print the same prefix.
        return "ViewCookies@" + hashCode() + "{" +
                "id=" + id +
                ", idWeight=" + idWeight +
                ", timestamp=" + timestamp +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor, so a new field goes at the same
        // position in both. imageUri passes on the caller's flags, while stickerData always passes
        // 0.
        dest.writeFloat(translateX);
        dest.writeFloat(translateY);
        dest.writeFloat(scaleX);
        dest.writeFloat(scaleY);
        dest.writeFloat(rotation);
        dest.writeInt(pivotX);
        dest.writeInt(pivotY);
        dest.writeInt(layerId);
        dest.writeInt(opacity);
        dest.writeInt(colorIndex);
        dest.writeInt(blendMode);
        dest.writeInt(shadowIndex);
        dest.writeByte((byte) (flipped ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(strokeColor);
        dest.writeInt(strokeWidth);
        dest.writeString(text);
        dest.writeInt(fontId);
        dest.writeInt(id);
        dest.writeInt(idWeight);
        dest.writeLong(timestamp);
        dest.writeFloat(shadowDx);
        dest.writeFloat(shadowDy);
        dest.writeInt(maskIndex);
        dest.writeFloat(maskAlpha);
        dest.writeParcelable(imageUri, flags);
        dest.writeInt(filterId);
        dest.writeByte((byte) (mirrored ? 1 : 0));
        dest.writeList(resources);
        dest.writeParcelable(stickerData, 0);
        dest.writeString(path);
        dest.writeInt(mode);
        dest.writeFloat(relX);
        dest.writeFloat(relY);
        dest.writeFloat(relWidth);
        dest.writeFloat(relHeight);
        dest.writeFloat(zoom);
        dest.writeFloat(depth);
        dest.writeInt(cropLeft);
        dest.writeInt(cropTop);
        dest.writeInt(cropRight);
        dest.writeInt(cropBottom);
        dest.writeByte((byte) (fromSource ? 1 : 0));
        dest.writeByte((byte) (quarterTurn ? 1 : 0));
        dest.writeByte((byte) (quarterTurnMirrored ? 1 : 0));
    }

    public float getAlpha() {
        return alpha;
    }

    public int getMaskIndex() {
        return maskIndex;
    }

    public float getMaskAlpha() {
        return maskAlpha;
    }

    /**
     * Pivot is stored as whole numbers, unlike the float translation and scale.
     */
    public void setPivot(int x, int y) {
        pivotX = x;
        pivotY = y;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        path = value;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    public float getRelX() {
        return relX;
    }

    public void setRelX(float value) {
        relX = value;
    }

    public float getRelY() {
        return relY;
    }

    public void setRelY(float value) {
        relY = value;
    }

    public float getRelWidth() {
        return relWidth;
    }

    public void setRelWidth(float value) {
        relWidth = value;
    }

    public float getRelHeight() {
        return relHeight;
    }

    public void setRelHeight(float value) {
        relHeight = value;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float value) {
        zoom = value;
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(float value) {
        depth = value;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public void setCropLeft(int value) {
        cropLeft = value;
    }

    public int getCropTop() {
        return cropTop;
    }

    public void setCropTop(int value) {
        cropTop = value;
    }

    public int getCropRight() {
        return cropRight;
    }

    public void setCropRight(int value) {
        cropRight = value;
    }

    public int getCropBottom() {
        return cropBottom;
    }

    public void setCropBottom(int value) {
        cropBottom = value;
    }

    public void setFromSource(boolean value) {
        fromSource = value;
    }
}

/*
 * Holds the placement, crop and bitmap state of one sticker layer and keeps it in step with a
 * ViewCookies record. Instances come only from the three static factories. fromFaces sizes and
 * lays out the sticker from face-detection landmarks and builds fresh cookies, while fromCookies
 * and fromSource restore from existing cookies through initCookies. Size and position are relative
 * values. The crop lives in local fields read from the cookies on creation and swap, and is
 * written back only by pushCropToCookies, while pushToCookies writes the other layer properties. A
 * second previewCookies object mirrors only the relative position.
 */
package com.larvalabs.svgandroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.ixlevia.avatars.data.Resource;
import com.ixlevia.avatars.data.StickerLayerData;
import com.ixlevia.avatars.ui.components.editing.StickerUtils;
import com.ixlevia.avatars.utils.AvatarBitmapUtils;
import com.ixlevia.avatars.utils.AvatarConstants;
import com.ixlevia.avatars.utils.StickerLayerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class StickerState {
    private Bitmap[] bitmaps;
    private String path;
    private int mode;
    private List<Resource> resources;
    private boolean allResourcesReady;
    private int layerIndex;
    private boolean enabled;
    private Bitmap[] overlays;
    /**
     * Persisted layer record; the crop and size fields here are read back from it and pushed to it
     * explicitly, not kept live.
     */
    private ViewCookies cookies;
    /**
     * Separate cookies that share this layer's index and uid but receive only the relative X and
     * Y, so a preview can move without touching the persisted record.
     */
    private ViewCookies previewCookies;
    private PorterDuffXfermode[] xfermodes;
    private boolean repeating;
    private StickerLayerData layerData;
    private boolean fromSource;
    private BitmapSource source;
    private int imageWidth;
    private int imageHeight;
    /**
     * Local crop edges, refreshed from the cookies by layoutFaces, initCookies and swapCookies
     * before any reader sees them.
     */
    private int cropLeft = 255;
    private int cropTop = 0;
    private int cropRight = 0;
    private int cropBottom = 0;
    private int uid;
    /**
     * Shared across all instances and incremented only when a state is created without cookies,
     * giving each such sticker a distinct uid.
     */
    private static int idCounter;

    /**
     * Guide points set only by layoutFaces when all four eye and mouth landmarks are found;
     * otherwise every point stays null.
     */
    public final FaceGuides guides = new FaceGuides();

    private float scaleX;
    private float scaleY;
    private float relWidth;
    private float relHeight;

    /**
     * Guide line through the eyes and face center, stored as fractions of the face size, with a
     * paint whose stroke width is fixed at 6.
     */
    public class FaceGuides {
        private PointF start;
        private PointF mid;
        private PointF end;
        /**
         * Holds start, mid, end and corner in that order, so index positions are meaningful to
         * readers of the list.
         */
        private List<PointF> points;
        private PointF corner;
        private final float strokeWidth;
        private Paint paint;

        public FaceGuides() {
            strokeWidth = 6.0f;
            paint = new Paint();
            paint.setStrokeWidth(strokeWidth);
        }
    }

    private StickerState() {

    }

    /**
     * Restores state from already-set cookies, so it must run after create has stored them; a null
     * cookies object fails at the first read.
     */
    private void initCookies() {
        scaleX = 1;
        scaleY = 1;

        // Preview cookies are rebuilt with the stored timestamp and receive only the position, not
        // size or crop.
        previewCookies = new ViewCookies(layerIndex, uid, cookies.getTimestamp());
        relWidth = cookies.getRelWidth();
        relHeight = cookies.getRelHeight();
        syncCropFromCookies();
        xfermodes = cookies.getXfermodes();
        previewCookies.setRelX(cookies.getRelX());
        previewCookies.setRelY(cookies.getRelY());
    }

    /**
     * Linear interpolation along the line through v1 and v2, e.g. v1 (0,0), v2 (2,4), y 1 gives
     * 1/4*2+0 = 0.5; when v1.y equals v2.y the float division gives an infinite or NaN result.
     */
    private float interpolateXAtY(float y, PointF v1, PointF v2) {
        return (y - v1.y) / (v2.y - v1.y) * (v2.x - v1.x) + v1.x;
    }

    /**
     * Midpoint of v1 and v2 measured from center and divided by the distance, e.g. (100,200) and
     * (140,200) from center (80,180) over 40 gives (1.0, 0.5).
     */
    private PointF computeCenterOffset(PointF v1, PointF v2, PointF center, float distanceBetweenBrows) {
        PointF centerMid = new PointF();
        centerMid.x = (v1.x + v2.x) * 0.5f;
        centerMid.y = (v1.y + v2.y) * 0.5f;
        float dx = (centerMid.x - center.x) / distanceBetweenBrows;
        float dy = (centerMid.y - center.y) / distanceBetweenBrows;

        return new PointF(dx, dy);
    }

    /**
     * Scans for the two landmark types, stopping once both are found; returns null if either is
     * absent.
     */
    private PointF landmarkOffset(List<Landmark> landmarks, int type1, int type2, PointF center, float distanceBetweenBrows) {
        PointF v1 = null;
        PointF v2 = null;

        for (Landmark landmark : landmarks) {
            if (landmark.getType() == type1)
                v1 = landmark.getPosition();

            if (landmark.getType() == type2)
                v2 = landmark.getPosition();

            if (v1 != null && v2 != null)
                break;
        }

        if (v1 == null || v2 == null)
            return null;

        return computeCenterOffset(v1, v2, center, distanceBetweenBrows);
    }

    /**
     * Averages the eye center and the mouth center to get the face center, then expresses its
     * offset from facePosition in units of distanceBetweenBrows.
     */
    private PointF faceCenterOffset(List<Landmark> landmarks, PointF facePosition, float distanceBetweenBrows) {
        PointF leftEye = new PointF();
        PointF rightEye = new PointF();
        PointF leftMouth = new PointF();
        PointF rightMouth = new PointF();

        for (Landmark landmark : landmarks) {
            if (landmark.getType() == Landmark.LEFT_EYE)
                leftEye.set(landmark.getPosition());

            if (landmark.getType() == Landmark.RIGHT_EYE)
                rightEye.set(landmark.getPosition());

            if (landmark.getType() == Landmark.LEFT_MOUTH)
                leftMouth.set(landmark.getPosition());

            if (landmark.getType() == Landmark.RIGHT_MOUTH)
                rightMouth.set(landmark.getPosition());
        }

        // A zero coordinate on any of the four points is taken to mean that landmark was not
        // found, so a real landmark lying exactly on an axis also yields null.
        if (leftEye.x == 0f || leftEye.y == 0f || rightEye.x == 0f || rightEye.y == 0f ||
                leftMouth.x == 0f || leftMouth.y == 0f || rightMouth.x == 0f || rightMouth.y == 0f)
            return null;

        PointF centerEyes = new PointF();
        PointF centerMouth = new PointF();
        PointF centerFace = new PointF();
        centerEyes.x = (leftEye.x + rightEye.x) * 0.5f;
        centerMouth.x = (leftMouth.x + rightMouth.x) * 0.5f;
        centerEyes.y = (leftEye.y + rightEye.y) * 0.5f;
        centerMouth.y = (leftMouth.y + rightMouth.y) * 0.5f;
        // E.g. eyes (100,200),(140,200) give (120,200), mouth (110,260),(130,260) gives (120,260),
        // so the face center is (120,230); from position (80,180) over 40 the result is (1.0,
        // 1.25).
        centerFace.x = (centerEyes.x + centerMouth.x) * 0.5f;
        centerFace.y = (centerEyes.y + centerMouth.y) * 0.5f;
        float dx = (centerFace.x - facePosition.x) / distanceBetweenBrows;
        float dy = (centerFace.y - facePosition.y) / distanceBetweenBrows;

        return new PointF(dx, dy);
    }

    /**
     * With no cookies the uid comes from the shared counter; with cookies it is the cookies' id
     * weight, so restored stickers keep their identity for equals and hashCode.
     */
    private static StickerState create(int layerIndex, ViewCookies cookies) {
        StickerState state = new StickerState();
        state.layerIndex = layerIndex;
        state.cookies = cookies;
        state.uid = cookies == null ? ++idCounter : cookies.getIdWeight();
        return state;
    }

    /**
     * Order matters: path and resources must be set before loadBitmapSize reads them, and the
     * image size must be known before layoutFaces scales by it.
     */
    public static StickerState fromFaces(long timestamp, int layerIndex, String path, List<Resource> resources, int maxImageSize,
                                         RectF faceBounds, RectF faceSize, SparseArray<Face> faces, Vector<StickerState> userStickers) {
        StickerState state = StickerState.create(layerIndex, null);
        state.path = path;
        state.resources = resources;
        loadBitmapSize(state, maxImageSize);
        state.layoutFaces(timestamp, faceBounds, faceSize, faces, userStickers);
        return state;
    }

    /**
     * The cookies' id becomes the layer index, and the stored size, crop and position are restored
     * instead of being recomputed.
     */
    public static StickerState fromCookies(ViewCookies cookies, int maxImageSize) {
        StickerState state = StickerState.create(cookies.getId(), cookies);
        state.path = cookies.getPath();
        state.resources = cookies.getResources();
        loadBitmapSize(state, maxImageSize);
        state.initCookies();
        return state;
    }

    /**
     * Skips loadBitmapSize, so image size, resources, repeating and layer data stay at their
     * defaults; the bitmap comes from the given source.
     */
    public static StickerState fromSource(ViewCookies cookies, BitmapSource source) {
        StickerState state = StickerState.create(cookies.getId(), cookies);
        state.source = source;
        state.fromSource = true;
        state.mode = cookies.getMode();
        state.path = cookies.getPath();
        state.initCookies();
        return state;
    }

    /**
     * Computes relative size and position in one of three ways, writes them into newly created
     * cookies, then copies the crop and position back out.
     */
    private void layoutFaces(long timestamp, RectF faceBounds, RectF faceSize, SparseArray<Face> faces, Vector<StickerState> userStickers) {
        float faceWidth = faceSize.width();
        float faceHeight = faceSize.height();
        // Sizes are later divided by the smaller face dimension, so a zero-sized face makes them
        // non-finite.
        int smallSide = (int) Math.min(faceWidth, faceHeight);
        int imageWidth = fromSource ? source.getBitmap().getWidth() : this.imageWidth;
        int imageHeight = fromSource ? source.getBitmap().getHeight() : this.imageHeight;

        scaleX = 1;
        scaleY = 1;

        previewCookies = new ViewCookies(layerIndex, uid, timestamp);
        cookies = new ViewCookies(layerIndex, uid, timestamp);

        float relX = 0, relY = 0;
        // With no face bounds the image is fitted into a unit square and halved, e.g. 400x200 over
        // side 100 gives 4 and 2, divided by max side 4 gives 1 and 0.5, then by the zoom of 2
        // gives 0.5 and 0.25, centered at relX 0.25 and relY 0.375.
        if (faceBounds.isEmpty()) {
            relWidth = (float) imageWidth / smallSide;
            relHeight = (float) imageHeight / smallSide;
            cookies.setZoom(2.0f); // force 2x zoom
            previewCookies.setZoom(2.0f);
            float maxSide = Math.max(relWidth, relHeight);
            relWidth /= maxSide;
            relWidth /= cookies.getZoom();
            relHeight /= maxSide;
            relHeight /= cookies.getZoom();
            relX = (1 - relWidth) / 2f;
            relY = (1 - relHeight) / 2f;
        } else if (repeating && bitmaps != null && bitmaps.length == 1) {
            relWidth = 1;
            relHeight = 1;
            relX = 0;
            relY = 0;
        } else {
            if (faces != null && faces.size() > 0) {
                // Each face overwrites the relative values, so the result reflects the last face
                // in the SparseArray.
                for (int i = 0; i < faces.size(); i++) {
                    Face face = faces.valueAt(i);

                    // scale factors
                    float scaleW = face.getWidth() / (AvatarConstants.faceWidth * 2000f);
                    float scaleH = face.getHeight() / (AvatarConstants.faceHeight * 2000f);

                    relWidth = this.imageWidth * scaleW;
                    relHeight = this.imageHeight * scaleH;

                    // position on source image
                    relY = (faceBounds.top - AvatarConstants.faceTop) / AvatarConstants.faceHeight;
                    relX = (faceBounds.left - AvatarConstants.faceLeft) / AvatarConstants.faceWidth;
                    PointF facePosition = face.getPosition();
                    // The face-box position is first expressed relative to the avatar's face area,
                    // then mapped onto the detected face's size and position.
                    relY = relY * face.getHeight() + facePosition.y;
                    relX = relX * face.getWidth() + facePosition.x;

                    float minSide = Math.min(faceHeight, faceWidth);
                    float normWeightY = 0;
                    float normWeightX = 0;
                    float weightY = 0;

                    PointF centerOffset = faceCenterOffset(face.getLandmarks(), facePosition, minSide);
                    if (centerOffset != null) {
                        // Number of face-widths per unit of minSide, used to convert landmark
                        // offsets from minSide units into face-relative units.
                        float side = face.getWidth() / minSide / AvatarConstants.faceWidth;
                        float offsetX = centerOffset.x / side;
                        float offsetY = centerOffset.y / side;
                        PointF v1 = landmarkOffset(face.getLandmarks(), Landmark.LEFT_EYE, Landmark.RIGHT_EYE, facePosition, minSide);
                        float factorY = v1.y / side;
                        float centerY = (faceBounds.top + faceBounds.bottom) * 0.5f;
                        // The vertical correction applies only when the offset passes the
                        // threshold by more than 0.004 and the box center lies above the eye-line
                        // factor.
                        if (0.542441f - AvatarConstants.faceTop - offsetY < -0.004f && centerY < factorY) {
                            weightY = (float) Math.pow(Math.pow(offsetY, 2) - Math.pow(0.542441f - AvatarConstants.faceTop, 2), 0.5);
                            weightY *= side;
                            // Weights of 10 or more are dropped for Y, but the raw weightY still
                            // shrinks the size and shifts X below.
                            normWeightY = weightY < 10 ? weightY * (factorY / centerY - 1) : 0;
                            Log.d(getClass().getSimpleName(), "weightY: " + normWeightY);
                        }
                        normWeightX = (0.51907915f - AvatarConstants.faceLeft - offsetX) * side;
                        normWeightX += 0.5f * weightY;
                        float facePosX = facePosition.x / faceWidth;
                        float facePosY = facePosition.y / faceHeight;
                        // guide line through the eyes center and the face center
                        guides.start = new PointF(centerOffset.x + facePosX, centerOffset.y + facePosY);
                        float midX = interpolateXAtY(0, v1, centerOffset);
                        guides.mid = new PointF(midX + facePosX, facePosY);
                        float endX = interpolateXAtY(1, v1, centerOffset);
                        guides.end = new PointF(endX + facePosX, facePosY + 1);
                        guides.corner = new PointF(guides.start.x, guides.mid.y);
                        guides.points = new ArrayList<>();
                        guides.points.add(guides.start);
                        guides.points.add(guides.mid);
                        guides.points.add(guides.end);
                        guides.points.add(guides.corner);
                    }

                    // Converts to units of the smaller face side and shrinks the size by weightY,
                    // which is zero when no correction applied.
                    relWidth /= minSide;
                    relWidth *= 1 - weightY;
                    relHeight /= minSide;
                    relHeight *= 1 - weightY;
                    relX /= minSide;
                    relY /= minSide;
                    relX += normWeightX;
                    relY += normWeightY;

                    List<Float> layers = new ArrayList<>();
                    // After sorting, the smallest depth among the user stickers is taken, so the
                    // new sticker gets the lowest existing depth; this happens only when landmarks
                    // were found.
                    if (!userStickers.isEmpty() && centerOffset != null) {
                        for (StickerState sticker : userStickers)
                            layers.add(sticker.cookies.getDepth());

                        Collections.sort(layers);
                        if (layers.size() > 0)
                            cookies.setDepth(layers.get(0));
                    }
                }
            } else {
                // Without detected faces the face bounds are used directly as relative size and
                // position.
                relWidth = faceBounds.width();
                relHeight = faceBounds.height();
                relX = faceBounds.left;
                relY = faceBounds.top;
            }
        }

        cookies.setRelWidth(relWidth);
        cookies.setRelHeight(relHeight);

        cookies.setRelX(relX);
        cookies.setRelY(relY);

        // The crop is read from the new cookies, so a face layout starts from their default crop,
        // not from earlier local values.
        cropLeft = cookies.getCropLeft();
        cropTop = cookies.getCropTop();
        cropRight = cookies.getCropRight();
        cropBottom = cookies.getCropBottom();

        previewCookies.setRelX(cookies.getRelX());
        previewCookies.setRelY(cookies.getRelY());
    }

    private static void loadBitmapSize(StickerState state, int maxImageSize) {
        // A non-positive size or missing path or resources leaves image size, repeating, layer
        // data and readiness at their defaults.
        if (maxImageSize <= 0) return;

        String path = state.path;
        List<Resource> resources = state.resources;

        if (path == null || resources == null)
            return;

        // Only the first resource sets the size and repeat flag; an empty list makes get(0) throw.
        String file = path + resources.get(0).getFileName();
        BitmapFactory.Options options = AvatarBitmapUtils.createSampleOptions(file, maxImageSize);
        state.imageWidth = options.outWidth;
        state.imageHeight = options.outHeight;
        state.repeating = resources.get(0).isRepeating();
        state.layerData = StickerLayerRegistry.getInstance().getLayerForId(state.getLayerIndex());

        int loaded = 0;
        // Null entries count as not ready, so one null resource makes allResourcesReady false.
        for (Resource resource: resources) if (resource != null && resource.isReady()) loaded++;
        state.allResourcesReady = loaded == resources.size();
    }

    public void syncCropFromCookies() {
        cropLeft = cookies.getCropLeft();
        cropTop = cookies.getCropTop();
        cropRight = cookies.getCropRight();
        cropBottom = cookies.getCropBottom();
    }

    /**
     * Refreshes size and crop from the new cookies, and the preview cookies' position, so the next
     * drag starts where the sticker now is; xfermodes are left as they were. The old cookies are
     * returned so the caller can swap them back.
     */
    public ViewCookies swapCookies(ViewCookies newCookies) {
        ViewCookies oldCookies = cookies;
        cookies = newCookies;
        relWidth = cookies.getRelWidth();
        relHeight = cookies.getRelHeight();
        syncCropFromCookies();
        previewCookies.setRelX(cookies.getRelX());
        previewCookies.setRelY(cookies.getRelY());
        return oldCookies;
    }

    public void setCropLeft(int cropLeft) {
        this.cropLeft = cropLeft;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBitmaps(Bitmap[] bitmaps) {
        this.bitmaps = bitmaps;
    }

    /**
     * Written to both the field and the cookies so the two stay identical.
     */
    public void setXfermodes(PorterDuffXfermode[] xfermodes) {
        this.xfermodes = xfermodes;
        cookies.setXfermodes(xfermodes);
    }

    public boolean hasCrop() {
        return cropTop != 0 || cropRight != 0 || cropBottom != 0;
    }

    public boolean differsFromCrop(int left, int top, int right, int bottom) {
        return cropLeft != left || cropTop != top || cropRight != right || cropBottom != bottom;
    }

    public void setCropTop(int cropTop) {
        this.cropTop = cropTop;
    }

    public void setOverlays(Bitmap[] overlays) {
        this.overlays = overlays;
    }

    public boolean isChanged() {
        // Compares local crop edges with the cookies' crop, so a local edit reports a change until
        // pushCropToCookies copies the values across.
        return !StickerUtils.sameCrop(cropTop, cropRight, cropBottom, cookies.getCropTop(), cookies.getCropRight(), cookies.getCropBottom());
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public void setCropRight(int cropRight) {
        this.cropRight = cropRight;
    }

    public int getUid() {
        return uid;
    }

    public void setCropBottom(int cropBottom) {
        this.cropBottom = cropBottom;
    }

    public ViewCookies getCookies() {
        return cookies;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StickerState that = (StickerState) o;

        // Identity is layer index plus uid only; two states with the same pair are equal whatever
        // their crop or position.
        return layerIndex == that.layerIndex && uid == that.uid;
    }

    public float getRelWidth() {
        return relWidth;
    }

    public float getRelHeight() {
        return relHeight;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination matching equals, e.g. layerIndex 3 and uid 5 give 98.
        int result = layerIndex;
        result = 31 * result + uid;
        return result;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public StickerLayerData getLayerData() {
        return layerData;
    }

    public ViewCookies getPreviewCookies() {
        return previewCookies;
    }

    public boolean isFromSource() {
        return fromSource;
    }

    public BitmapSource getSource() {
        return source;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getCropLeft() {
        return cropLeft;
    }

    public int getCropTop() {
        return cropTop;
    }

    public int getCropRight() {
        return cropRight;
    }

    public int getCropBottom() {
        return cropBottom;
    }

    public Bitmap[] getBitmaps() {
        return bitmaps;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Bitmap[] getOverlays() {
        return overlays;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public boolean isAllResourcesReady() {
        return allResourcesReady;
    }

    /**
     * Writes everything except position, xfermodes and crop; the crop goes through
     * pushCropToCookies.
     */
    public void pushToCookies() {
        cookies.setPath(path);
        cookies.setResources(resources);
        cookies.setMode(mode);
        cookies.setId(layerIndex);
        cookies.setRelWidth(relWidth);
        cookies.setRelHeight(relHeight);
        cookies.setFromSource(fromSource);
        cookies.setStickerData(layerData);
    }

    public void pushCropToCookies() {
        cookies.setCropLeft(cropLeft);
        cookies.setCropTop(cropTop);
        cookies.setCropRight(cropRight);
        cookies.setCropBottom(cropBottom);
    }
}

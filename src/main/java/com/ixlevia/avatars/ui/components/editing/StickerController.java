/*
 * Manages the stickers layered over an EditPhotoView, from building them to drawing, touch editing
 * and undo or redo. Stickers are built on one background worker thread and attached on the UI
 * thread through post. They are drawn by the renderer and edited by touch: one-finger drag,
 * two-finger pinch and rotate, and corner and edge handles for close, rotate and scale. Every edit
 * is recorded in the history manager, whose add and remove callbacks hand the items back for redo
 * and undo. The stickers Vector is the shared state, and its last element is the topmost, active
 * sticker that gestures act on. viewSize and the offsets must be set before touches arrive,
 * because they turn event coordinates into sticker space.
 */
package com.ixlevia.avatars.ui.components.editing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.util.Pair;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.ixlevia.avatars.data.Resource;
import com.ixlevia.avatars.data.ResourceGroup;
import com.ixlevia.avatars.data.RotatableBounds;
import com.ixlevia.avatars.data.StickerLayerData;
import com.ixlevia.avatars.data.StickerPreview;
import com.ixlevia.avatars.data.TimestampData;
import com.ixlevia.avatars.data.ViewCookieHistoryItem;
import com.ixlevia.avatars.ui.activities.EditActivity;
import com.ixlevia.avatars.ui.components.EditPhotoView;
import com.ixlevia.avatars.utils.AvatarRenderer;
import com.ixlevia.avatars.utils.Callback;
import com.ixlevia.avatars.utils.HistoryManager;
import com.ixlevia.photostudio.algorithm.BitmapBatchTask;
import com.larvalabs.svgandroid.ViewCookies;
import com.larvalabs.svgandroid.StickerState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StickerController implements HistoryManager.HistoryListener<ViewCookieHistoryItem> {
    private static final String TAG = "StickerController";

    /**
     * Java's % keeps the sign of the dividend, so 370 gives 10 and -370 gives -10. The result lies
     * strictly between -360 and 360.
     */
    private float normalizeAngle(float angle) {
        return angle % 360.0f;
    }

    /**
     * Applies a single ±360 correction so that a turn across the 0/360 seam reads as a small step.
     * For example, new 10 and old 350 give 10 - 350 = -340, and adding 360 gives 20.
     */
    private float angleDifference(float newAngle, float oldAngle) {
        float prev = normalizeAngle(oldAngle);
        float curr = normalizeAngle(newAngle);
        float result = curr - prev;
        if (result < -180.0f) {
            result += 360.0f;
        } else if (result > 180.0f) {
            result -= 360.0f;
        }
        return result;
    }

    /**
     * Each pair of points defines a line, whose direction atan2 gives in radians, converted here
     * to degrees. The result is the signed change from the first line's direction to the second's.
     * A first line along +x (0°) and a second along +y (90°) return 90.
     */
    private float angleBetween(float touchX1, float touchY1, float touchX2, float touchY2,
                               float centerX1, float centerY1, float centerX2, float centerY2) {
        float firstAngle = (float) Math.atan2(touchY1 - touchY2, touchX1 - touchX2);
        float secondAngle = (float) Math.atan2(centerY1 - centerY2, centerX1 - centerX2);
        float angle = (float) Math.toDegrees(secondAngle);
        float lastAngle = (float) Math.toDegrees(firstAngle);
        return angleDifference(angle, lastAngle);
    }

    /**
     * Image rectangle in view pixels, created lazily by setImageBounds. Its right and bottom are
     * left + width and top + height.
     */
    private Rect bounds;
    private Context context;

    /**
     * Margin that updateScale subtracts twice from the view side. It stays 0 in this class.
     */
    private int padding = 0;
    /**
     * While true, the handles are ignored on press, only stickers with all resources ready can be
     * picked, recordHistory skips the crop push, and selectSticker(null) is ignored.
     */
    private boolean locked;
    private EditPhotoView photoView;

    /**
     * Fit factor from updateScale. baseScale keeps a copy of the same value.
     */
    private float scale;
    private float baseScale;
    private HistoryManager history;
    /**
     * Set on every touch event that reaches the gesture switch, and cleared by removeSticker once
     * no sticker is left.
     */
    private boolean gestureActive;

    /**
     * At press time this holds the touch point in sticker space. During two-finger and handle
     * gestures it holds the previous second reference point (the second finger or the sticker
     * centre) that angleBetween compares against.
     */
    private float touchX;
    private float touchY;
    /**
     * Gap between the view and the centred display rectangle. It is subtracted from every event
     * coordinate before any hit test or geometry.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Size of the displayed image area. Its smaller side is the unit for relative positions and
     * sizes, so a drag of maxSide pixels moves relX by 1.
     */
    private Point viewSize;
    /**
     * Baselines captured on the first move of a pinch or a handle scale. Later moves scale by the
     * ratio of the current distance to these values.
     */
    private float initialPinchDistance = 0;
    private float initialDistanceX = 0;
    private float initialDistanceY = 0;
    /**
     * Set by ACTION_DOWN and by the second finger's down. The next move only captures baselines
     * and changes nothing.
     */
    private boolean firstMove;
    /**
     * Chosen on ACTION_DOWN from the handle that was hit, and cleared on ACTION_UP.
     */
    private boolean scaleMode;
    private boolean rotateMode;
    /**
     * Pointer ids of the first and second finger, or INVALID_POINTER_ID when that finger is not
     * down. The pinch branch needs both ids.
     */
    private int primaryPointerId;
    private int secondaryPointerId;
    /**
     * Set when the close handle is pressed on an enabled sticker. The removal itself happens on
     * ACTION_UP.
     */
    private boolean removeArmed;
    /**
     * Last crop job handed to the executor. A newer crop removes it from the queue if it has not
     * started yet.
     */
    private BitmapBatchTask currentTask;
    /**
     * Hit areas reused for every sticker tested. hitTest and onTouchEvent both overwrite them, so
     * they hold the shapes of the last sticker examined.
     */
    private RectF closeHandle;
    private RectF flipHandle;
    private RectF scaleHandle;
    private RectF rotateHandle;
    private RectF leftEdgeHandle;
    private RectF rightEdgeHandle;
    private RectF topEdgeHandle;
    private RectF bottomEdgeHandle;
    /**
     * Axes a handle scale recomputes. An edge handle sets one axis, and flipHandle sets both.
     */
    private boolean scaleXActive;
    private boolean scaleYActive;
    /**
     * Scratch rotated bounds reused on every press, so no object is allocated per sticker.
     */
    private RotatableBounds tmpBounds;
    /**
     * Press time in milliseconds. On ACTION_UP it decides whether a gesture lasted long enough to
     * record an edit.
     */
    private long pressTime;
    /**
     * Matrix handed to StickerGeometry.computeHandles when the edge handles are laid out.
     */
    private Matrix transform;
    /**
     * Press point in sticker space. -1 in both marks that no one-finger drag is active, and
     * ACTION_MOVE checks exactly that.
     */
    private float dragStartX;
    private float dragStartY;
    /**
     * Previous position of the primary finger, which serves as the first point of the prior line
     * for angleBetween.
     */
    private float lastTouchY;
    private float lastTouchX;
    /**
     * Image size from setImageBounds. While either is 0, updateOffsets does nothing.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Single-thread pool, so tasks run one at a time in the order they were submitted.
     */
    private ThreadPoolExecutor executor;
    /**
     * Drawing order from bottom to top. The last element is the selected sticker that gestures
     * edit. Vector makes each single call synchronized, but not iteration.
     */
    private final Vector<StickerState> stickers = new Vector<>();
    private final List<StickerLayerData> stickerLayers = new ArrayList<>();
    private StickerRenderer renderer;
    private StickerListener listener;
    /**
     * Makes onMeasure act only on its first measurement with a positive width.
     */
    private boolean sizeMeasured = false;

    /**
     * Builds the sticker on the executor thread, then adds it and delivers it to the callback on
     * the UI thread through post. resources must be non-empty because its first rectangle is
     * read. maxSide uses integer halves of the view, e.g. 1080x1920 gives 540.
     */
    private void addStickerAsync(final long timestamp, final int id, final String path, final List<Resource> resources,
                                 final ViewCookies cookies, final Callback<StickerState> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int maxSide = Math.min(photoView.getWidth() / 2, photoView.getHeight() / 2);
                RectF displayRect = photoView.getDisplayRect();
                // Recomputes the offsets from the current display rectangle, so coordinates match
                // the layout before the sticker is placed.
                updateOffsets(displayRect);
                RectF r = AvatarRenderer.parseRect(resources.get(0).getRect());
                // Without cookies the sticker is placed fresh from the resource rect, the detected
                // faces and the current stickers. With cookies its saved state is restored.
                final StickerState sticker = cookies == null ?
                        StickerState.fromFaces(timestamp, id, path, resources, maxSide, r, displayRect,
                                photoView.getFaces(), stickers) : StickerState.fromCookies(cookies, maxSide);
                // Fixes viewSize from this sticker if it is still unset, so later hit tests and
                // drags have a unit.
                ensureViewSize(sticker);
                StickerUtils.loadBitmaps(context, sticker, maxSide, maxSide);
                // The list and the listener are the UI thread's, which draws and touches the
                // stickers. The sticker is selected before it is appended, so selectSticker does
                // not reorder. The add right after makes it the last, active element.
                photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        selectSticker(sticker);
                        stickers.add(sticker);
                        if (callback != null) {
                            callback.onResult(sticker);
                        }
                    }
                });
            }
        });
    }

    /**
     * Centres the display rectangle in the view. A 1080x1920 view with a 1080x1440 rectangle gives
     * offsetX 0 and offsetY 240. Nothing changes until setImageBounds has given a non-zero image
     * size.
     */
    private void updateOffsets(RectF displayRect) {
        float w = displayRect.width();
        float h = displayRect.height();
        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }

        int width = photoView.getWidth();
        int height = photoView.getHeight();

        viewSize.x = (int) w;
        viewSize.y = (int) h;
        offsetX = (width - w) / 2;
        offsetY = (height - h) / 2;
    }

    /**
     * Starts from the ids of the live stickers, then adds ids from history items that
     * isUnavailable reports. A history id is added only when it is not already in the list, so one
     * unavailable id appears at most once from history.
     */
    public List<Integer> getStickerIdsFromHistory() {
        final List<Integer> ids = StickerUtils.collectIds(stickers.iterator());
        history.forEachItem(ViewCookieHistoryItem.class, new Callback<ViewCookieHistoryItem>() {
            @Override
            public void onResult(ViewCookieHistoryItem obj) {
                int id = obj.getCookieId();
                if (StickerUtils.isUnavailable(id) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        });
        return ids;
    }

    public List<Integer> getUsedIds() {
        return StickerUtils.collectIds(stickers.iterator());
    }

    /**
     * Reads only the Vector's size, so the check is a single synchronized call.
     */
    public boolean hasStickers() {
        return stickers.size() > 0;
    }

    /**
     * Unlocks first, then drops a queued crop job that has not started. The crop changes are
     * applied on the worker after any earlier tasks. Each sticker that applyCropChanges reports is
     * recorded as an "st.edit" entry, and the view redraws from the worker through postInvalidate.
     */
    public void reset() {
        setLocked(false);
        if (currentTask != null) {
            executor.remove(currentTask);
        }

        currentTask = null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                StickerUtils.applyCropChanges(stickers, new Callback<StickerState>() {
                    @Override
                    public void onResult(StickerState sticker) {
                        recordHistory(sticker, "st.edit");
                    }
                });
                photoView.postInvalidate();
            }
        });
    }

    /**
     * Unlocks, then has StickerUtils.updateAll run over every sticker on the worker thread, queued
     * behind earlier tasks, and redraws afterwards.
     */
    public void applyAll() {
        setLocked(false);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                StickerUtils.updateAll(stickers);
                photoView.postInvalidate();
            }
        });
    }

    public void invalidateView() {
        photoView.postInvalidate();
    }

    /**
     * onAdded and onRemoved receive the sticker's layer index. onStateChanged receives a numeric
     * action and, for some actions, a crop map.
     */
    public interface StickerListener {
        void onAdded(int layerIndex);
        void onRemoved(int layerIndex);
        void onStateChanged(int action, SparseIntArray params);
        void onCleared();
    }

    /**
     * The context must come from the view, because initialize takes the history manager from it
     * when it is an EditActivity.
     */
    public StickerController(EditPhotoView photoView) {
        this.photoView = photoView;
        initialize(photoView.getContext());
    }

    /**
     * Writes the four edge hit areas for this sticker's rectangle in place. Their size comes from
     * the renderer's edge and icon sizes.
     */
    private void updateEdgeHandles(RectF r, StickerState sticker) {
        StickerGeometry.computeHandles(r, sticker, transform, renderer.getEdgeSize(), renderer.getIconSize(),
                leftEdgeHandle, rightEdgeHandle, topEdgeHandle, bottomEdgeHandle);
    }

    /**
     * Rejects a shrink on an axis whose proposed size falls below the minimum, while growth is
     * always accepted. For example, edge size 40 and touch padding 20 give a minimum of 80. A
     * proposed width of 70 with a smaller scaleX keeps the current scaleX, but scaleY is still
     * judged on its own.
     */
    private void clampScale(StickerState sticker, float scaleX, float scaleY) {
        int minDimension = (int) (renderer.getEdgeSize() * 1.5f + renderer.getTouchPadding());
        RectF r = new RectF();
        StickerGeometry.computeRect(sticker, scaleX, scaleY, Math.min(viewSize.x, viewSize.y), Math.min(viewSize.x, viewSize.y), r);
        if (minDimension > r.width() && scaleX < sticker.getCookies().getScaleX()) {
            scaleX = sticker.getCookies().getScaleX();
        }
        sticker.getCookies().setScaleX(scaleX);
        if (minDimension > r.height() && scaleY < sticker.getCookies().getScaleY()) {
            scaleY = sticker.getCookies().getScaleY();
        }
        sticker.getCookies().setScaleY(scaleY);
    }

    /**
     * Copies the live state into the cookies before recording, so the history item holds what is
     * on screen. The crop is pushed only while unlocked.
     */
    private void recordHistory(StickerState layer, String state) {
        layer.pushToCookies();
        if (!locked) {
            layer.pushCropToCookies();
        }
        StickerHistory.record(history, layer, state);
    }

    /**
     * Removing and appending makes the sticker the topmost and active element. selectSticker then
     * finds it already last and does not move it again.
     */
    private void bringToFront(int pos) {
        StickerState sticker = stickers.remove(pos);
        stickers.add(sticker);
        selectSticker(sticker);
        photoView.invalidate();
    }

    /**
     * Tests stickers from bottom to top and returns at the first whose body or any handle contains
     * the point. Stickers without cookies are skipped. The handle rectangles are left holding the
     * shapes of the last sticker examined.
     */
    private boolean hitTest(MotionEvent ev) {
        for (StickerState sticker : stickers) {
            if (sticker.getCookies() == null) {
                continue;
            }
            float x = ev.getX() - offsetX;
            float y = ev.getY() - offsetY;

            int maxSide = Math.min(viewSize.x, viewSize.y);
            RectF r = StickerGeometry.computeBounds(sticker.getCookies(), maxSide, maxSide, sticker.getRelWidth(), sticker.getRelHeight());
            RotatableBounds bounds = new RotatableBounds();
            bounds.setPoints(r);
            bounds.setPivot(r.centerX(), r.centerY());
            bounds.rotate(sticker.getCookies().getRotation());

            // Half the side of the square touch area at each corner. Touch padding 24 and icon
            // size 48 give 24 + 16 = 40, so each area is 80 px across.
            int halfSize = renderer.getTouchPadding() + renderer.getIconSize() / 3;
            // Corners come from the rotated bounds as x,y pairs. Pair 0/1 holds the close handle,
            // 2/3 flipHandle, 4/5 the rotate handle and 6/7 the scale handle.
            closeHandle.set(bounds.getPoints()[0] - halfSize, bounds.getPoints()[1] - halfSize, bounds.getPoints()[0] + halfSize, bounds.getPoints()[1] + halfSize);
            flipHandle.set(bounds.getPoints()[2] - halfSize, bounds.getPoints()[3] - halfSize, bounds.getPoints()[2] + halfSize, bounds.getPoints()[3] + halfSize);
            scaleHandle.set(bounds.getPoints()[6] - halfSize, bounds.getPoints()[7] - halfSize, bounds.getPoints()[6] + halfSize, bounds.getPoints()[7] + halfSize);
            rotateHandle.set(bounds.getPoints()[4] - halfSize, bounds.getPoints()[5] - halfSize, bounds.getPoints()[4] + halfSize, bounds.getPoints()[5] + halfSize);
            updateEdgeHandles(r, sticker);

            if (closeHandle.contains(x, y) || flipHandle.contains(x, y) || scaleHandle.contains(x, y)
                    || rotateHandle.contains(x, y) || r.contains(x, y)
                    || leftEdgeHandle.contains(x, y) || rightEdgeHandle.contains(x, y)
                    || topEdgeHandle.contains(x, y) || bottomEdgeHandle.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the new sticker as an "st.new" entry and redraws. The caller must already have added
     * the sticker to the list.
     */
    private void onStickerAdded(final StickerState sticker) {
        recordHistory(sticker, "st.new");
        photoView.postInvalidate();
    }

    /**
     * A history manager exists only when the context is an EditActivity. The controller then
     * listens to each of the five sticker keys so undo and redo come back here.
     */
    private void initialize(Context context) {
        this.context = context;
        renderer = new StickerRenderer(context);

        if (context instanceof EditActivity) {
            history = ((EditActivity) context).getHistoryManager();
            if (history != null) {
                history.addListener("st.new", this);
                history.addListener("st.rem", this);
                history.addListener("st.rem.step", this);
                history.addListener("st.edit", this);
                history.addListener("st.mvd", this);
            }
        }

        transform = new Matrix();
        // One thread keeps builds, crops and redraw requests in submission order. loadStickers
        // relies on that order for its final redraw.
        int maxThreads = 1;
        executor = new ThreadPoolExecutor(maxThreads, maxThreads, 1L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        // The idle worker ends, so a closed edit screen leaves no thread behind.
        executor.allowCoreThreadTimeOut(true);
        tmpBounds = new RotatableBounds();
        padding = 0;
        // Both pointers start invalid and the drag start starts at -1, so no gesture branch runs
        // before the first press.
        primaryPointerId = MotionEvent.INVALID_POINTER_ID;
        secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
        dragStartX = -1;
        dragStartY = -1;

        closeHandle = new RectF();
        flipHandle = new RectF();
        scaleHandle = new RectF();
        rotateHandle = new RectF();
        leftEdgeHandle = new RectF();
        rightEdgeHandle = new RectF();
        topEdgeHandle = new RectF();
        bottomEdgeHandle = new RectF();
    }

    /**
     * Only the first call fills an unset viewSize from the view. When the view is still 0 wide or
     * high, that side falls back to the sticker's bitmap or image size. An existing size is never
     * overwritten.
     */
    private void ensureViewSize(StickerState sticker) {
        int width = sticker.isFromSource() ? sticker.getSource().getBitmap().getWidth() : sticker.getImageWidth();
        int height = sticker.isFromSource() ? sticker.getSource().getBitmap().getHeight() : sticker.getImageHeight();
        if (viewSize == null) {
            viewSize = new Point(photoView.getWidth(), photoView.getHeight());
            if (viewSize.x == 0) {
                viewSize.x = width;
            }
            if (viewSize.y == 0) {
                viewSize.y = height;
            }
        }
    }

    private void notifyAdded(StickerState sticker) {
        if (listener != null && sticker != null) {
            listener.onAdded(sticker.getLayerIndex());
        }
    }

    private void notifyRemoved(StickerState sticker) {
        if (listener != null && sticker != null) {
            listener.onRemoved(sticker.getLayerIndex());
        }
    }

    /**
     * Builds one TimestampData per sticker from its cookie id and timestamp. The set is sized to
     * the sticker count.
     */
    public Collection<TimestampData> getTimestamps() {
        Iterator<StickerState> i = stickers.iterator();
        int total = stickers.size();
        Set<TimestampData> ret = new HashSet<>(total);
        while (i.hasNext()) {
            ViewCookies cookies = i.next().getCookies();
            ret.add(new TimestampData(cookies.getId(), cookies.getTimestamp()));
        }
        return ret;
    }

    /**
     * StickerUtils removes the pack's stickers together with the history, then a redraw is
     * requested.
     */
    public void removeStickersOfPack(int packId) {
        StickerUtils.removeStickersOfPack(packId, stickers, history);
        photoView.postInvalidate();
    }

    /**
     * Only the first measurement with a positive width is taken, and later size changes are
     * ignored. A redraw is requested only when stickers already exist.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        if (w > 0 && !sizeMeasured) {
            sizeMeasured = true;
            viewSize = new Point(w, h);
            if (stickers != null && stickers.size() > 0) {
                photoView.postInvalidate();
            }
        }
    }

    /**
     * Stores the rectangle as left, top, left + width, top + height. For example, (10, 20, 100,
     * 50) becomes (10, 20, 110, 70). The scale is then recomputed from the view size.
     */
    public void setImageBounds(int left, int top, int width, int height) {
        if (bounds == null) {
            bounds = new Rect();
        }

        bounds.set(left, top, width + left, height + top);
        if (imageWidth != width || imageHeight != height) {
            imageWidth = width;
            imageHeight = height;

        }

        refreshLayout();
        onLayoutChanged();
    }

    public void removeByCookie(int id, long timestamp) {
        // Holds the Vector's own lock so no other Vector call interleaves. Matches are collected
        // first and removed afterwards, because removing while iterating would throw
        // ConcurrentModificationException. Both getId() and getTimestamp() must match.
        synchronized (stickers) {
            if (stickers.isEmpty()) {
                return;
            }

            Iterator<StickerState> i = stickers.iterator();
            List<StickerState> matches = new ArrayList<>();
            StickerState sticker;
            ViewCookies c;
            while (i.hasNext()) {
                sticker = i.next();
                c = sticker.getCookies();
                if (c.getId() == id && c.getTimestamp() == timestamp) {
                    matches.add(sticker);
                }
            }

            // This time we create a REMOVE_STEP item, unlike when the user manually deletes a sticker from the canvas
            for (StickerState s : matches) {
                // Each removal is recorded only after it happens, so every match gets its own step
                // entry.
                removeSticker(s);
                recordHistory(s, "st.rem.step");
            }
        }
    }

    /**
     * The renderer receives the full drawing order along with viewSize and the offsets that map
     * sticker space onto the view.
     */
    public void draw(Canvas canvas) {
        renderer.draw(canvas, photoView, stickers, stickerLayers, viewSize, offsetX, offsetY);
    }

    // HistoryListener callback
    @Override
    public void onHistoryAdded(final ViewCookieHistoryItem item) {
        // StickerHistory.redo decides how the item changes the list and calls back into
        // restoreSticker, removeSticker or updateSticker as needed.
        StickerHistory.redo(this, history, item, stickers);
    }

    /**
     * Reuses the given instance or the one stored in the item. Re-adding it appends it as the top,
     * and updateSticker selects it and applies the item's cookies. Only when no instance exists is
     * the sticker rebuilt from the cookies on the worker.
     */
    void restoreSticker(final ViewCookieHistoryItem item, StickerState sticker, final Callback<StickerState> callback) {
        if (sticker == null) {
            sticker = item.getView();
        }

        if (sticker != null) {
            stickers.add(sticker);
            updateSticker(sticker, item.getViewCookies());
            if (callback != null) {
                callback.onResult(sticker);
            } else {
                photoView.postInvalidate();
            }
            notifyAdded(sticker);
        } else {
            final ViewCookies cookies = item.getViewCookies();
            // History stays suspended from here until the rebuilt sticker reaches the UI thread,
            // where resume is called first in the callback.
            history.commitPending();
            history.suspend();
            addStickerAsync(cookies.getTimestamp(), cookies.getId(), cookies.getPath(), cookies.getResources(), cookies, new Callback<StickerState>() {
                @Override
                public void onResult(StickerState restored) {
                    history.resume();
                    // addStickerAsync has already appended the sticker as last, so this selection
                    // does not reorder the list.
                    selectSticker(restored);
                    if (callback != null) {
                        callback.onResult(restored);
                    } else {
                        photoView.postInvalidate();
                    }
                    notifyAdded(restored);
                }
            });
        }
    }

    /**
     * Builds one sticker per resource group on the worker, each from its group's first resource
     * rectangle and the faces, then attaches them all on the UI thread. Every group must have at
     * least one resource.
     */
    public void addStickerGroup(final StickerPreview preview, final long timestamp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int maxSide = Math.min(photoView.getWidth() / 2, photoView.getHeight() / 2);
                RectF displayRect = photoView.getDisplayRect();
                updateOffsets(displayRect);

                List<ResourceGroup> groups = preview.getGroup().getGroups();
                // This local list shadows the field, so the field is reached only through
                // StickerController.this.
                final List<Pair<RectF, StickerState>> stickers = new ArrayList<>(groups.size());
                for (int j = 0; j < groups.size(); j++) {
                    List<Resource> resources = groups.get(j).getResources();
                    RectF r = AvatarRenderer.parseRect(resources.get(0).getRect());
                    StickerState sticker = StickerState.fromFaces(timestamp, preview.getId(),
                                preview.getPath(), resources, maxSide, r, displayRect, photoView.getFaces(),
                                StickerController.this.stickers);

                    ensureViewSize(sticker);
                    StickerUtils.loadBitmaps(context, sticker, maxSide, maxSide);
                    stickers.add(Pair.create(r, sticker));
                }

                // First paste those elements that take up most space
                Collections.sort(stickers, new Comparator<Pair<RectF, StickerState>>() {
                    @Override
                    public int compare(Pair<RectF, StickerState> object1, Pair<RectF, StickerState> object2) {
                        double a1 = StickerGeometry.diagonalLength(object1.first);
                        double a2 = StickerGeometry.diagonalLength(object2.first);
                        // Reversed arguments sort by descending diagonal. Diagonals 5 and 13 place
                        // the 13 first, so the largest is added first and the smallest ends on
                        // top.
                        return Double.compare(a2, a1);
                    }
                });

                // Now add them in order, on the UI thread, which draws and touches the stickers
                photoView.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 0; j < stickers.size(); j++) {
                            Pair<RectF, StickerState> pair = stickers.get(j);
                            // Only the last sticker is selected, and it is selected before it is
                            // appended, so it becomes the active top. Every sticker gets its own
                            // "st.new" entry.
                            if (j == stickers.size() - 1) {
                                selectSticker(pair.second);
                            }
                            StickerController.this.stickers.add(pair.second);
                            onStickerAdded(pair.second);
                        }
                    }
                });
            }
        });
    }

    public void setListener(StickerListener listener) {
        this.listener = listener;
    }

    /**
     * Deselects every sticker, then enables the given one and moves it to the end unless it is
     * already last. A sticker not in the list is enabled but not added. A real sticker sends 32771
     * with its crop map, and null sends 32770 with no map.
     */
    public void selectSticker(StickerState sticker) {
        if (locked && sticker == null) {
            return;
        }

        deselectAll(false);
        if (sticker != null) {
            sticker.setEnabled(true);
            int index = stickers.indexOf(sticker);
            if (index != -1 && index < stickers.size() - 1) {
                stickers.remove(index);
                stickers.add(sticker);
            }

            SparseIntArray ret = StickerUtils.buildCropMap(sticker);
            if (listener != null) {
                listener.onStateChanged(32771, ret);
            }
        } else {
            if (listener != null) {
                listener.onStateChanged(32770, null);
            }
        }
    }

    /**
     * Selects the sticker, then installs the new cookies. When the crop that swapCookies returns
     * matches the crop now held, only a redraw is needed. Otherwise the bitmaps are refreshed on
     * the worker.
     */
    protected void updateSticker(StickerState sticker, ViewCookies cookies) {
        if (sticker != null) {
            selectSticker(sticker);
            if (cookies != null) {
                if (StickerUtils.sameCrop(sticker.swapCookies(cookies), sticker.getCookies())) {
                    photoView.postInvalidate();
                    return;
                }
                refreshAsync(sticker);
                return;
            }
        }

        photoView.postInvalidate();
    }

    /**
     * Queues one build per saved cookie set, with no callback. The redraw is queued after all of
     * them on the single worker, so it runs after every build has posted its sticker.
     */
    public void loadStickers(final Vector<ViewCookies> stickers) {
        for (ViewCookies c : stickers) {
            addStickerAsync(c.getTimestamp(), c.getId(), c.getPath(), c.getResources(), c, null);
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                photoView.postInvalidate();
            }
        });
    }

    /**
     * Clears the enabled flag on every sticker. Pass false when a redraw follows anyway.
     */
    public void deselectAll(boolean invalidate) {
        for (StickerState sticker : stickers) {
            sticker.setEnabled(false);
        }
        if (invalidate) {
            photoView.postInvalidate();
        }
    }

    /**
     * Only the topmost sticker is edited by moves and release, and a press can raise a different
     * one to the top. Returns false when there are no stickers, when the top sticker is repeating
     * or lacks cookies, and on a press that hits nothing. Every other event is consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (stickers.isEmpty()) {
            return false;
        }

        final StickerState sticker = stickers.lastElement();
        if (sticker.isRepeating() || sticker.getCookies() == null || sticker.getPreviewCookies() == null) {
            return false;
        }

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !hitTest(event)) {
            selectSticker(null);
            photoView.invalidate();
            return false;
        }

        gestureActive = true;

        // Unit for relative coordinates. A viewSize of 1080x1440 gives 1080, so a 108 px drag
        // changes relX by 0.1.
        int maxSide = Math.min(viewSize.x, viewSize.y);
        float dx, dy, d;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                boolean processed = false;
                pressTime = System.currentTimeMillis();
                touchX = event.getX() - offsetX;
                touchY = event.getY() - offsetY;
                primaryPointerId = event.getPointerId(0);
                firstMove = true;
                // Walks from the top of the stack down so the topmost sticker under the finger
                // wins. While locked, only stickers with isAllResourcesReady() are considered, and those with isRepeating()
                // are always skipped.
                for (int j = stickers.size() - 1; j >= 0; j--) {
                    StickerState candidate = stickers.get(j);
                    // Because && binds tighter than ||, this reads as repeating OR (not ready AND
                    // locked).
                    if (candidate.isRepeating() || !candidate.isAllResourcesReady() && locked) {
                        continue;
                    }

                    RectF r = StickerGeometry.computeBounds(candidate.getCookies(), maxSide, maxSide, candidate.getRelWidth(), candidate.getRelHeight());
                    tmpBounds.setPoints(r);
                    tmpBounds.setPivot(r.centerX(), r.centerY());
                    tmpBounds.rotate(candidate.getCookies().getRotation());

                    int halfSize = renderer.getTouchPadding() + renderer.getIconSize() / 3;
                    closeHandle.set(tmpBounds.getPoints()[0] - halfSize, tmpBounds.getPoints()[1] - halfSize, tmpBounds.getPoints()[0] + halfSize, tmpBounds.getPoints()[1] + halfSize);
                    flipHandle.set(tmpBounds.getPoints()[2] - halfSize, tmpBounds.getPoints()[3] - halfSize, tmpBounds.getPoints()[2] + halfSize, tmpBounds.getPoints()[3] + halfSize);
                    scaleHandle.set(tmpBounds.getPoints()[6] - halfSize, tmpBounds.getPoints()[7] - halfSize, tmpBounds.getPoints()[6] + halfSize, tmpBounds.getPoints()[7] + halfSize);
                    rotateHandle.set(tmpBounds.getPoints()[4] - halfSize, tmpBounds.getPoints()[5] - halfSize, tmpBounds.getPoints()[4] + halfSize, tmpBounds.getPoints()[5] + halfSize);
                    updateEdgeHandles(r, candidate);

                    // While unlocked, the handles are tested in a fixed priority: edges, close,
                    // rotate, flipHandle, scale, then the body. A touch inside two areas takes the
                    // earlier one.
                    if (!locked) {
                        if (leftEdgeHandle.contains(touchX, touchY) || rightEdgeHandle.contains(touchX, touchY)) {
                            scaleXActive = true;
                            scaleMode = true;
                            selectSticker(candidate);
                            processed = true;
                            break;
                        } else if (topEdgeHandle.contains(touchX, touchY) || bottomEdgeHandle.contains(touchX, touchY)) {
                            scaleYActive = true;
                            scaleMode = true;
                            selectSticker(candidate);
                            processed = true;
                            break;
                        } else if (closeHandle.contains(touchX, touchY)) {
                            // Removal is only armed here. It happens on ACTION_UP and only when
                            // the sticker had isEnabled() at press time.
                            removeArmed = candidate.isEnabled();
                            break;
                        } else if (rotateHandle.contains(touchX, touchY)) {
                            rotateMode = true;
                            processed = true;
                            photoView.invalidate();
                            break;
                        } else if (flipHandle.contains(touchX, touchY) || (!candidate.isAllResourcesReady() && scaleHandle.contains(touchX, touchY))) {
                            scaleMode = true;
                            scaleXActive = true;
                            scaleYActive = true;
                            processed = true;
                            photoView.invalidate();
                            break;
                        } else if (scaleHandle.contains(touchX, touchY)) {
                            // No break here. setEnabled(true) guarantees the check below finds it
                            // enabled, so it is brought to the front there. The crop map is
                            // reported with 32769 only when it was already enabled before this
                            // press.
                            boolean enabled = candidate.isEnabled();
                            candidate.setEnabled(true);
                            photoView.postInvalidate();
                            if (enabled) {
                                SparseIntArray ret = StickerUtils.buildCropMap(candidate);
                                listener.onStateChanged(32769, ret);
                            }
                            processed = true;
                        } else {
                            // A touch outside this sticker's body leaves processed false, and the
                            // loop moves on to the sticker beneath.
                            scaleMode = false;
                            if (r.contains(touchX, touchY)) {
                                bringToFront(j);
                                processed = true;
                                break;
                            }
                        }
                    } else {
                        scaleMode = false;
                        if (r.contains(touchX, touchY)) {
                            bringToFront(j);
                            processed = true;
                            break;
                        }
                    }

                    // Only the scale handle branch reaches this point with processed true, because
                    // every other hit breaks out of the loop above.
                    if (processed && candidate.isEnabled()) {
                        bringToFront(j);
                        break;
                    }
                }

                // The drag start is set even when nothing was hit. For a one-finger drag it is the
                // baseline that later moves subtract from.
                dragStartX = touchX;
                dragStartY = touchY;
                // sticker holds the top before the loop. When the loop raised another sticker, the
                // new top's crop map is reported.
                if (!stickers.isEmpty() && sticker != stickers.lastElement()) {
                    SparseIntArray ret = StickerUtils.buildCropMap(stickers.lastElement());
                    listener.onStateChanged(32771, ret);
                }
                // A close-handle press leaves processed false, so the selection is cleared here
                // even though removal is armed.
                if (!processed) {
                    selectSticker(null);
                    photoView.postInvalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Here sticker is the top at release time, which the press may have changed
                // through bringToFront.
                primaryPointerId = MotionEvent.INVALID_POINTER_ID;

                // After removal, a new top sticker with isRepeating() is removed too. The history entry is
                // recorded for the originally removed sticker.
                if (removeArmed) {
                    removeSticker(sticker);
                    StickerState selected = stickers.isEmpty() ? null : stickers.lastElement();
                    if (selected != null && selected.isRepeating()) {
                        removeSticker(selected);
                    }
                    recordHistory(sticker, "st.rem");
                } else {
                    ViewCookies previewCookies = sticker.getPreviewCookies();
                    ViewCookies layerCookies = sticker.getCookies();
                    // Copies the final position into getPreviewCookies(), which is the baseline the next drag adds
                    // its finger delta to.
                    previewCookies.setRelX(layerCookies.getRelX());
                    previewCookies.setRelY(layerCookies.getRelY());

                    long currentTime = System.currentTimeMillis();
                    // A tap of 200 ms or less adds no history entry. For example, a 150 ms press
                    // records nothing, while 250 ms on an enabled sticker records "st.edit".
                    if (sticker.isEnabled() && currentTime - pressTime > 200) {
                        recordHistory(sticker, "st.edit");
                    }
                }

                // Resets all gesture state, so the next press starts clean.
                dragStartX = -1;
                dragStartY = -1;
                scaleMode = false;
                rotateMode = false;
                removeArmed = false;
                scaleXActive = false;
                scaleYActive = false;
                break;
            case MotionEvent.ACTION_POINTER_1_DOWN:
                // getX() without an index reads pointer 0, which becomes the previous primary
                // point. Setting the drag start to -1 means that, after the second finger lifts,
                // one-finger moves do nothing until a new press.
                lastTouchX = event.getX() - offsetX;
                lastTouchY = event.getY() - offsetY;
                secondaryPointerId = event.getPointerId(event.getActionIndex());
                firstMove = true;
                dragStartX = -1;
                dragStartY = -1;
                break;
            case MotionEvent.ACTION_POINTER_1_UP:
                secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_MOVE:
                // The pinch branch runs only with both fingers tracked and no handle scale in
                // progress.
                if (primaryPointerId != MotionEvent.INVALID_POINTER_ID && secondaryPointerId != MotionEvent.INVALID_POINTER_ID && !scaleMode) { // zooming and rotating
                    float scaleX, scaleY;
                    float touchX2, touchY2, finX, finY;
                    // findPointerIndex gives -1 for an id that is no longer present, and getX then
                    // throws. Catching it skips just this move.
                    try {
                        touchX2 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                        touchY2 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                        finX = event.getX(event.findPointerIndex(secondaryPointerId)) - offsetX;
                        finY = event.getY(event.findPointerIndex(secondaryPointerId)) - offsetY;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        break;
                    }
                    dx = touchX2 - finX;
                    dy = touchY2 - finY;
                    d = (float) Math.sqrt(dx * dx + dy * dy);
                    // The first move after the second finger lands only records the start distance
                    // and copies the current scales into getPreviewCookies(). Later moves scale relative to that
                    // copy, not to the live value.
                    if (firstMove) {
                        firstMove = false;
                        initialPinchDistance = d;
                        sticker.getPreviewCookies().setScaleX(sticker.getCookies().getScaleX());
                        sticker.getPreviewCookies().setScaleY(sticker.getCookies().getScaleY());
                    } else {
                        // The first pair is the previous primary/secondary positions and the
                        // second pair is the current ones. The per-event angle change in degrees
                        // is passed to getCookies().addRotation().
                        sticker.getCookies().addRotation(angleBetween(lastTouchX, lastTouchY, touchX, touchY, touchX2, touchY2, finX, finY));

                        // The square root damps the pinch: four times the start distance gives 2.0
                        // × the saved scale, which is then capped at 1.75. Half the distance gives
                        // about 0.71. Both axes are held between 0.55 and 1.75 before clampScale
                        // applies the minimum size.
                        if (initialPinchDistance != 0) {
                            scaleX = (float) Math.sqrt(d / initialPinchDistance) * sticker.getPreviewCookies().getScaleX();
                            scaleY = (float) Math.sqrt(d / initialPinchDistance) * sticker.getPreviewCookies().getScaleY();
                            if (scaleX <= 0.55f) {
                                scaleX = 0.55f;
                            }
                            if (scaleX >= 1.75f) {
                                scaleX = 1.75f;
                            }
                            if (scaleY <= 0.55f) {
                                scaleY = 0.55f;
                            }
                            if (scaleY >= 1.75f) {
                                scaleY = 1.75f;
                            }
                            clampScale(sticker, scaleX, scaleY);
                        }
                        photoView.invalidate();
                        // Recomputes the bounds after rotation and scale changed, and lets
                        // StickerGeometry adjust the cookies against them.
                        RectF r = StickerGeometry.computeBounds(sticker.getCookies(), maxSide, maxSide, sticker.getRelWidth(), sticker.getRelHeight());
                        StickerGeometry.adjustToBounds(sticker.getCookies(), r);
                    }
                    // The current positions become the previous ones for the next event's angle
                    // and distance.
                    lastTouchX = touchX2;
                    lastTouchY = touchY2;
                    touchX = finX;
                    touchY = finY;
                } else if (dragStartX != -1 && dragStartY != -1) { // First finger is down, dragging or rotating/scaling
                    if (rotateMode) {
                        RectF r = StickerGeometry.computeBounds(sticker.getCookies(), maxSide, maxSide, sticker.getRelWidth(), sticker.getRelHeight());
                        float touchX2, touchY2, centerX, centerY;
                        try {
                            touchX2 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                            touchY2 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                            centerX = r.centerX();
                            centerY = r.centerY();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            break;
                        }

                        // The rotate handle turns the sticker by the change of the finger's
                        // direction as seen from the sticker centre. The first move only stores
                        // positions.
                        if (firstMove) {
                            firstMove = false;
                        } else {
                            sticker.getCookies().addRotation(angleBetween(lastTouchX, lastTouchY, touchX, touchY, touchX2, touchY2, centerX, centerY));
                        }
                        lastTouchX = touchX2;
                        lastTouchY = touchY2;
                        touchX = centerX;
                        touchY = centerY;
                    } else if (scaleMode) {
                        RectF r = StickerGeometry.computeBounds(sticker.getCookies(), maxSide, maxSide, sticker.getRelWidth(), sticker.getRelHeight());
                        float touchX2, touchY2, centerX, centerY;
                        try {
                            touchX2 = event.getX(event.findPointerIndex(primaryPointerId)) - offsetX;
                            touchY2 = event.getY(event.findPointerIndex(primaryPointerId)) - offsetY;
                            centerX = r.centerX();
                            centerY = r.centerY();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            break;
                        }
                        // The finger-to-centre distance drives the scale. Moving the finger away
                        // from the centre grows the active axes.
                        dx = touchX2 - centerX;
                        dy = touchY2 - centerY;
                        d = (float) Math.sqrt(dx * dx + dy * dy);
                        // The first move records the finger-to-centre distance as the baseline for
                        // both axes and saves the current scales into getPreviewCookies(). Only the axes flagged
                        // active are recomputed afterwards. The other axis keeps its current
                        // scale, so an edge handle stretches one direction only.
                        if (firstMove) {
                            firstMove = false;
                            initialDistanceX = d;
                            initialDistanceY = d;
                            sticker.getPreviewCookies().setScaleX(sticker.getCookies().getScaleX());
                            sticker.getPreviewCookies().setScaleY(sticker.getCookies().getScaleY());
                        } else {
                            float scaleX = sticker.getCookies().getScaleX();
                            float scaleY = sticker.getCookies().getScaleY();
                            if (initialDistanceX != 0 && scaleXActive) {
                                scaleX = StickerGeometry.computeScale(d, initialDistanceX, sticker.getPreviewCookies().getScaleX());
                            }
                            if (initialDistanceY != 0 && scaleYActive) {
                                scaleY = StickerGeometry.computeScale(d, initialDistanceY, sticker.getPreviewCookies().getScaleY());
                            }

                            clampScale(sticker, scaleX, scaleY);
                        }
                        lastTouchX = touchX2;
                        lastTouchY = touchY2;
                        touchX = centerX;
                        touchY = centerY;
                    } else { // Ok, just moving the item
                        // Moves the top sticker by the finger's offset from the press point.
                        ViewCookies cookies = sticker.getCookies();
                        sticker.getCookies().setTranslateX(dragStartX);
                        sticker.getCookies().setTranslateY(dragStartY);
                        // A move entry is recorded when the current history item is not a
                        // ViewCookieHistoryItem, or when both its getId() and getIdWeight() differ from this
                        // sticker's. This check runs on every move event.
                        HistoryManager.HistoryItem item = history.getCurrentItem();
                        if (item instanceof ViewCookieHistoryItem) {
                            ViewCookieHistoryItem cookieItem = (ViewCookieHistoryItem) item;
                            if (sticker != null && cookieItem != null && cookieItem.getViewCookies().getId() != cookies.getId() && cookieItem.getViewCookies().getIdWeight() != cookies.getIdWeight()) {
                                recordHistory(sticker, "st.mvd");
                            }
                        } else {
                            recordHistory(sticker, "st.mvd");
                        }
                        // No catch here, unlike the other branches, so the primary id must still
                        // be present in the event.
                        int pointerIndex = event.findPointerIndex(primaryPointerId);
                        float x = event.getX(pointerIndex) - offsetX;
                        float y = event.getY(pointerIndex) - offsetY;
                        // Position is computed from the preview baseline plus the whole finger
                        // offset, not added up per event. For example, baseline 0.2, a 216 px move
                        // and maxSide 1080 give 0.2 + 0.2 = 0.4.
                        sticker.getCookies().setRelX(sticker.getPreviewCookies().getRelX() + (x - dragStartX) / maxSide);
                        sticker.getCookies().setRelY(sticker.getPreviewCookies().getRelY() + (y - dragStartY) / maxSide);
                    }
                    photoView.invalidate();
                }
                break;
        }
        return true;
    }

    /**
     * Removes through the iterator, so the list can change during the loop. These removals send no
     * listener call and leave the selection untouched. Each removal is recorded as an
     * "st.rem.step" entry, and the removed layer indices are returned in list order.
     */
    public List<Integer> removeUnavailableStickers() {
        Iterator<StickerState> i = stickers.iterator();
        StickerState sticker;
        List<Integer> removedIds = new ArrayList<>();
        while (i.hasNext()) {
            sticker = i.next();
            if (StickerUtils.isUnavailable(sticker.getLayerIndex())) {
                i.remove();
                recordHistory(sticker, "st.rem.step");
                removedIds.add(sticker.getLayerIndex());
            }
        }
        return removedIds;
    }

    /**
     * Runs on the worker. Bitmaps are reloaded at half the view's smaller side only when
     * releaseOverlays returns false, and a redraw is requested in both cases.
     */
    private void refreshAsync(final StickerState sticker) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int maxSide = Math.min(photoView.getWidth()/2, photoView.getHeight()/2);
                if (!StickerUtils.releaseOverlays(sticker)) {
                    StickerUtils.loadBitmaps(context, sticker, maxSide, maxSide);
                }
                photoView.postInvalidate();
            }
        });
    }

    /**
     * Acts on the top sticker only. The left value is stored at once but never starts work on its
     * own. Changing only l finds the other three equal and just redraws.
     */
    public void updateAdjustments(int t, int r, int b, int l) {
        if (stickers.isEmpty()) {
            return;
        }

        final StickerState sticker = stickers.lastElement();
        sticker.setCropLeft(l);
        if (!StickerUtils.sameCrop(sticker.getCropTop(), sticker.getCropRight(), sticker.getCropBottom(), t, r, b)) {
            // ThreadPoolExecutor.remove drops only a task still waiting in the queue. A crop job
            // already running finishes and delivers its overlays.
            if (currentTask != null) {
                executor.remove(currentTask);
            }

            sticker.setCropTop(t);
            sticker.setCropRight(r);
            sticker.setCropBottom(b);

            // The batch task produces the overlay bitmaps for the new crop, and the callback
            // installs them on the sticker before redrawing.
            currentTask = new BitmapBatchTask(sticker, new Callback<Bitmap[]>() {
                @Override
                public void onResult(Bitmap[] value) {
                    sticker.setOverlays(value);
                    photoView.postInvalidate();
                }
            });
            executor.execute(currentTask);
        } else {
            photoView.postInvalidate();
        }
    }

    @Override
    public void onHistoryRemoved(ViewCookieHistoryItem item) {
        // StickerHistory.undo reverses the item's effect on the list through the same
        // package-level methods that redo uses.
        StickerHistory.undo(this, history, item, stickers);
    }

    /**
     * A selected sticker is deselected first, so the listener gets 32770 before the removal. A
     * null sticker changes nothing but still triggers the redraw. invalidate requires the UI
     * thread.
     */
    void removeSticker(StickerState sticker) {
        if (sticker != null) {
            if (sticker.isEnabled()) {
                selectSticker(null);
            }
            stickers.remove(sticker);
        }
        if (stickers.size() < 1) {
            gestureActive = false;
        }
        notifyRemoved(sticker);
        photoView.invalidate();
    }

    /**
     * Sends no per-sticker removal calls, only one onCleared after the redraw.
     */
    public void clearStickers(boolean clearHistory) {
        stickers.clear();
        if (clearHistory) {
            history.clear();
        }
        photoView.invalidate();
        if (listener != null) {
            listener.onCleared();
        }
    }

    /**
     * Each sticker's live state is pushed into its cookies first, so the returned list reflects
     * the screen, in drawing order.
     */
    public Vector<ViewCookies> getCookies() {
        Vector<ViewCookies> ret = new Vector<>(stickers.size());
        for (StickerState sticker : stickers) {
            sticker.pushToCookies();
            ret.add(sticker.getCookies());
        }
        return ret;
    }

    /**
     * Applies a new image size to the layout. It runs after every setImageBounds.
     */
    private void refreshLayout() {
        updateScale();
    }

    private void onLayoutChanged() {

    }

    /**
     * Fits the image by width when there is more vertical slack, and by height otherwise. For
     * example, a 1080x1920 view and a 1000x1000 image give 920 > 80, so scale = 1080 / 1000 =
     * 1.08. Nothing changes while the view is still unmeasured.
     */
    private void updateScale() {
        int w = photoView.getWidth();
        int h = photoView.getHeight();
        if (w == 0 || h == 0) {
            return;
        }

        if (h - imageHeight > w - imageWidth) {
            scale = (float) (photoView.getWidth() - padding * 2) / imageWidth;
        } else {
            scale = (float) (photoView.getHeight() - padding * 2) / imageHeight;
        }
        baseScale = scale;
    }

    /**
     * The renderer receives the same flag, so drawing follows the lock that gesture handling uses.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        renderer.setLocked(locked);
    }
}

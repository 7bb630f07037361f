/*
 * Horizontal slider View that keeps its thumb as a pixel x-coordinate in `center` and converts it
 * to and from an integer value, by default -50..50 over a range of 100. Touch events move
 * `center`; on release it snaps to label steps when labels are set, notifies the scroll-bar
 * listener and fades the thumb halo out. While dragging, a ProgressBubble added to the activity
 * content view or the root view shows the scaled value. Values set before layout are deferred
 * through `needsUpdate` and applied by onDraw. onDraw also applies first-draw resets, pending
 * custom and RGB values, and reports progress changes.
 */
package com.ixlevia.avatars.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.ui.listeners.CustomScrollBarListener;
import com.ixlevia.avatars.ui.listeners.CustomScrollBarValueListener;
import com.ixlevia.avatars.ui.listeners.OnProgressChangeListener;
import com.ixlevia.avatars.utils.AvatarConstants;

public class CustomScrollBar extends View {
    /**
     * Read once in the static initialiser through the application singleton and shared by every
     * instance, including the bubble's paint.
     */
    private static final int HIGHLIGHT_COLOR;

    static {
        HIGHLIGHT_COLOR = AvatarsApplication.getInstance().getResources().getColor(R.color.highlight);
    }

    private int value;
    private boolean dragging;
    /**
     * Thumb x in pixels; -1 means not yet placed, and while it is negative getProgress returns 0
     * and setProgress does nothing.
     */
    private int center = -1;
    private boolean firstDraw = true;
    private boolean drawProgress = false;
    /**
     * With the three saved progresses, lets operation 2 keep a separate value per colour channel;
     * the flag asks onDraw to restore the channel's saved value once.
     */
    private boolean rgbPending = false;
    private int savedProgress1 = 0;
    private int savedProgress2 = 0;
    private int savedProgress3 = 0;
    private int rgbMode = 0;
    private Rect textBounds = new Rect();
    /**
     * Step position used only while stepMode is set: either one of labelValues or a step count
     * measured from the right end.
     */
    private float point;
    private int operation;
    /**
     * One-shot flag consumed by onDraw, which then places the thumb at the right end of the track.
     */
    private boolean atEnd;
    private Paint accentPaint;
    private int lineMode;
    private int progressValue;
    private OnProgressChangeListener progressListener;
    /**
     * Last progress reported to progressListener, so onDraw notifies only when the value really
     * changes.
     */
    private int lastProgress;
    private boolean stepMode;
    private int stepWidth;
    private int stepCount;
    private String[] labels;
    private float[] labelValues;
    private boolean customValuePending = false;
    private CustomScrollBarValueListener valueListener;
    /**
     * False when setValue ran before the view had a width; the next onDraw then converts `value`
     * into `center`.
     */
    private boolean needsUpdate = true;
    /**
     * `center` after the last snap, read by getPoint instead of the live thumb position.
     */
    private int snapPosition;
    private Paint labelPaint;
    private int thumbSize;
    private int thumbRadius;
    private Paint thumbPaint;
    private Handler handler;
    /**
     * Opacity the halo fades toward; with alphaStep = 128 / 30 = 4 a full fade takes 32 posted
     * frames.
     */
    private final int maxAlpha;
    private int alphaStep;
    private CustomScrollBarListener scrollBarListener;
    /**
     * Construction time in milliseconds, returned as the bar's identifier.
     */
    private long creationTime;
    private boolean hintVisible;
    private boolean attachedToAlertDialog;
    private ProgressBubble bubble;
    private Paint trackPaint;
    /**
     * Conversions between `value` and pixels use maxValue as the offset and range as the divisor,
     * so range must equal maxValue minus minValue.
     */
    private int maxValue = 50;
    private int minValue = -50;
    private int range = 100;
    private int labelOffset;
    private int padding;
    private int rightMargin;
    private int trackHeight;
    // Fades the thumb halo in, one alpha step per posted frame
    private Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            int alpha = thumbPaint.getAlpha();
            // Stops before the step would pass maxAlpha; with step 4 it ends exactly at 128.
            if (alpha + alphaStep <= maxAlpha) {
                thumbPaint.setAlpha(alpha + alphaStep);
                // Reposts itself on the UI handler, so each frame adds one step; onTouchEvent
                // removes the opposite fade first so both never run together.
                handler.post(fadeInRunnable);
            }
            invalidate();
        }
    };

    // Floating bubble showing the current value above the thumb while dragging
    private class ProgressBubble extends View {
        /**
         * Bubble-local x of the thumb: the bar's `center` plus offsetX from the anchor.
         */
        private int bubbleX;
        private Rect measuredBounds = new Rect();
        private int offsetX;
        private int offsetY;
        private TextPaint textPaint;
        private float bubbleY;
        private Bitmap bubbleBitmap;

        public ProgressBubble(Context context) {
            super(context);

            int bubbleWidth;
            int bubbleHeight;

            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(context.getResources().getDimension(R.dimen.scroll_item_textsize) * 1.5f);

            // Sizes the bubble from three wide glyphs, which fits the short signed numbers shown;
            // the height is tripled to leave room for the pointer.
            textPaint.getTextBounds("WWI", 0, "WWI".length(), measuredBounds);

            bubbleWidth = measuredBounds.width();
            bubbleHeight = measuredBounds.height() * 3;

            Paint.FontMetrics metrics = textPaint.getFontMetrics();

            // Falls back to doubled font metrics when the measured bounds are empty, so
            // createBitmap never gets a zero size.
            if (bubbleHeight < 1) {
                bubbleHeight = (int) (metrics.bottom - metrics.top ) * 2;
            }

            if (bubbleWidth < 1) {
                bubbleWidth = (int)(metrics.descent - metrics.ascent) * 2;
            }

            bubbleBitmap = Bitmap.createBitmap(bubbleWidth, bubbleHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bubbleBitmap);

            Path path = new Path();

            // Rectangle over the top two text heights, then a point down to the bottom centre,
            // forming a pointer aimed at the thumb.
            path.moveTo(0, 0);
            path.lineTo(bubbleBitmap.getWidth(), 0);
            path.lineTo(bubbleBitmap.getWidth(), measuredBounds.height() * 2);
            path.lineTo(bubbleBitmap.getWidth() / 2, bubbleBitmap.getHeight());
            path.lineTo(0, measuredBounds.height() * 2);
            path.close();

            textPaint.setColor(HIGHLIGHT_COLOR);
            canvas.drawPath(path, textPaint);

            // The shape is painted once into the bitmap; the same paint is then switched to white
            // for the number drawn in onDraw.
            textPaint.setColor(Color.WHITE);
        }

        public void setBubbleX(int x) {
            bubbleX = x + offsetX;
            invalidate();
        }

        public void setBubbleWidth(int width, int height) {
            // The view's height always comes from the bitmap, whatever height is passed, so the
            // bubble view is one bubble tall.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, bubbleBitmap.getHeight());
            this.setLayoutParams(lp);
        }

        public void anchorOnScreen(int[] location) {
            offsetX = location[0];
            offsetY = location[1];
            // Raises the bubble 1.4 bitmap heights above the anchor y so it clears the bar.
            bubbleY = offsetY - bubbleBitmap.getHeight() * 1.4f;
            ViewCompat.setTranslationY(ProgressBubble.this, bubbleY);
        }

        public void anchorInWindow(int[] location) {
            int bitmapWidth = bubbleBitmap.getWidth();
            // Shifts left by half the bitmap and down by height / 2.5 before raising; for a 60 px
            // bitmap the final y is anchor + 24 - 84 = anchor - 60.
            offsetX = location[0] - bitmapWidth / 2;
            offsetY = location[1] + (int)(bubbleBitmap.getHeight() / 2.5f);
            final float offsetShift = 1.4f;
            bubbleY = offsetY - bubbleBitmap.getHeight() * offsetShift;
            ViewCompat.setTranslationY(ProgressBubble.this, bubbleY);
        }


        @Override
        protected void onDetachedFromWindow() {
            // Frees the bitmap when removed; onDraw checks for null or recycled so a late draw
            // does nothing.
            if (bubbleBitmap != null && !bubbleBitmap.isRecycled()) {
                bubbleBitmap.recycle();
                bubbleBitmap = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (bubbleBitmap == null || bubbleBitmap.isRecycled()) {
                return;
            }

            // Reads the outer bar's live progress and scales it like the bar's own text, so the
            // bubble follows the thumb on each redraw caused by setBubbleX.
            int scaledValue = (int) scaleValue(getProgress(), operation);

            String valueText = String.valueOf(scaledValue);
            float textWidth = textPaint.measureText(valueText);
            canvas.drawBitmap(bubbleBitmap, bubbleX - bubbleBitmap.getWidth() / 2, 0, textPaint);
            // Baseline at half the bitmap height puts the text in the rectangular body above the
            // pointer.
            canvas.drawText(valueText, bubbleX - textWidth / 2, bubbleBitmap.getHeight() / 2, textPaint);
        }
    }

    public CustomScrollBar(Context context) {
        this(context, null);
    }

    public CustomScrollBar(Context context, AttributeSet attrs) {
        // rightMargin stays 0 until setDrawProgress sets it, so the track first runs to the right
        // edge.
        super(context, attrs);
        labelOffset = getResources().getDimensionPixelSize(R.dimen.seek_bar_label_offset);
        padding = getResources().getDimensionPixelSize(R.dimen.seek_bar_padding);
        trackHeight = getResources().getDimensionPixelSize(R.dimen.seek_bar_track_height);
        setFocusable(true);
        setFocusableInTouchMode(true);

        labelPaint = new Paint();
        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(Color.BLUE);
        accentPaint.setStyle(Paint.Style.FILL);
        handler = new Handler();

        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(HIGHLIGHT_COLOR);
        // Halo starts invisible and only becomes visible through the fade-in started on touch.
        thumbPaint.setAlpha(0);
        thumbPaint.setStyle(Paint.Style.FILL);

        thumbSize = getResources().getDimensionPixelSize(R.dimen.custom_scroll_bar_thumb_size);
        // Halo is 2.1 thumb sizes wide; a 20 px thumb gives radius 21.
        thumbRadius = (int)((thumbSize * 2.1) / 2);
        maxAlpha = 128;
        alphaStep = maxAlpha / 30;

        creationTime = System.currentTimeMillis();

        trackPaint = new Paint();
        trackPaint.setColor(HIGHLIGHT_COLOR);
        trackPaint.setAntiAlias(true);

        setHintVisible(true);
    }

    /**
     * Maps a slider value to what the UI shows. Operation 103 indexes BRUSH_SIZES by spreading
     * -50..50 over its entries: with 11 entries the divisor is 10, so -50 gives index 0, 0 gives 5
     * and 50 gives 10. The value must stay inside -50..50 or the index leaves the array.
     * Operations 20, 3, 4, 5 and 6 double the value (25 becomes 50); others return it unchanged.
     */
    public static float scaleValue (int value, int operation) {
        float[] mappingArray = null;
        float result;
        if (operation == 103) {
            mappingArray = AvatarConstants.BRUSH_SIZES;
        }
        if (mappingArray != null) {
            int pos = (int) ((value + 50) / (100f / (mappingArray.length - 1)));
            result = mappingArray[pos];
        }
        else if (operation == 20 ||
            operation == 3 ||
            operation == 4 ||
            operation == 6 ||
            operation == 5
        ) {
            result = value * 2;
        }
        else {
            result = value;
        }

        return result;
    }

    private int measureSize(int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);

        // AT_MOST caps the width at 10 px and UNSPECIFIED uses 10, so a usable bar needs an exact
        // width from its layout.
        if (mode == MeasureSpec.AT_MOST) {
            size = Math.min(10, size);
        }
        else if (mode != MeasureSpec.EXACTLY) {
            size = 10;
        }

        return size;
    }

    private int getSpecSize(int spec) {
        return MeasureSpec.getSize(spec);
    }

    private void applyLineModeTwo() {
        lineMode = 2;
    }

    // Fades the thumb halo out, one alpha step per posted frame
    private Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            int alpha = thumbPaint.getAlpha();
            if (alpha - alphaStep >= 0) {
                thumbPaint.setAlpha(alpha - alphaStep);
                handler.post(fadeOutRunnable);
            }
            invalidate();
        }
    };

    private void updateThumbPosition() {
        if (operation == 13 && operation == 25) {
            value = maxValue;
        }

        // Divides by the full range, so the scale is pixels per unit of value.
        float scaleFactor = (float)(getWidth() - (padding + rightMargin)) / range;

        center = (int)(value * scaleFactor + padding + maxValue * scaleFactor + 1.0f);

        // Fires on every conversion, including deferred ones run from onDraw.
        if (valueListener != null) {
            valueListener.onValueChanged(this);
        }
    }

    private void showBubble() {
        bubble = new ProgressBubble(getContext());
        int[] location = new int[2];
        ViewGroup parent;
        // In a dialog the bubble goes into the root view in window coordinates and spans the bar's
        // width; otherwise into the activity's content view in screen coordinates, which requires
        // the context to be an Activity.
        if (attachedToAlertDialog) {
            parent = (ViewGroup) getRootView();
            getLocationInWindow(location);
            bubble.setBubbleWidth(getWidth() + padding, parent.getHeight());
            bubble.anchorInWindow(location);
        }
        else {
            getLocationOnScreen(location);
            location[1] -= getResources().getDimensionPixelSize(R.dimen.scroll_bubble_y_offset);
            parent = ((Activity) getContext()).findViewById(android.R.id.content);
            bubble.anchorOnScreen(location);
        }
        // Starts the bubble at the thumb's current x; later moves come from onTouchEvent.
        bubble.setBubbleX(center);
        parent.addView(bubble);
    }

    private void hideBubble() {
        if (bubble != null && bubble.getParent() != null) {
            ((ViewGroup) (bubble.getParent())).removeView(bubble);
        }
    }

    // Moves the thumb to the nearest label step
    private void snapToStep() {
        // Works in track-relative pixels. Checks steps 0..stepCount and keeps the first nearest,
        // since ties do not replace it. Example: padding 10, stepWidth 100, center 160 gives 150;
        // steps 1 and 2 are both 50 away, so step 1 wins and center becomes 110. stepWidth must
        // already be set by onDraw.
        center -= padding;

        int nearestIndex = 0;
        for (int i = 1; i <= stepCount; i++) {
            int currentDistance = Math.abs(center - stepWidth * i);
            int pivotDistance = Math.abs(center - stepWidth * nearestIndex);

            if (currentDistance < pivotDistance) {
                nearestIndex = i;
            }
        }

        center = nearestIndex * stepWidth + padding;

        snapPosition = center;
    }

    public void resetValue() {
        // Only operation 13 starts at maxValue; every other operation, 25 included, reaches one of
        // the branches that set 0.
        if (operation == 103 || operation == 101) {
            setValue(0);
        }
        else if (operation == 13) {
            setValue(maxValue);
        }
        else if (operation != 25) {
            setValue(0);
        }
        else if (operation != 50) {
            setValue(0);
        }

        invalidate();
    }

    public void moveToEnd() {
        atEnd = true;
        // Point 1 is the rightmost label when points are counted from the right, matching the
        // position atEnd forces.
        point = 1;
        invalidate();
    }

    public void moveToStart() {
        point = 0;
        invalidate();
    }

    public void hideKeyboard() {
        // Runs only while this bar has focus, which onTouchEvent requests on every event.
        if (isFocused()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public int getCenter() {
        return center;
    }

    public long getCustomScrollBarId() {
        return creationTime;
    }

    public float getPoint() {
        // With labelValues, maps the snapped pixel to an index by integer division and returns
        // that label's value, sending index 0 and labels.length to entry 0. Without them it counts
        // labels from the right: 1 past the second-to-last step, otherwise labels.length minus the
        // first step at or right of the thumb. Example: 5 labels, padding 10, stepWidth 100:
        // center 10 gives 5 and center 110 gives 4.
        if (labels != null) {
            if (labelValues != null) {
                int currentIndex = snapPosition / stepWidth;
                if (currentIndex == labels.length || currentIndex == 0) {
                    currentIndex = 0;
                }

                return labelValues[currentIndex];
            }

            if (center > padding + stepWidth * (stepCount - 1)) {
                return 1;
            }

            int i = 0;
            while (i <= stepCount) {
                if (center <= padding + (stepWidth * i)) {
                    return labels.length - i;
                }

                i++;
            }
        }
        else {
            // Without labels the position maps onto fixed bands of the width
            float normPosition = (float) snapPosition / getWidth();
            if (normPosition > 0 && normPosition < 0.1) {
                return 6;
            }
            else if (normPosition > 0.1 && normPosition < 0.3) {
                return 4;
            }
            else if (normPosition > 0.3 && normPosition < 0.5) {
                return 3;
            }
            else if (normPosition > 0.5 && normPosition < 0.73) {
                return 2;
            }
            else if (normPosition > 0.73 && normPosition < 1 || normPosition == 0) {
                return 1;
            }
        }

        return 0;
    }

    public int getProgress() {
        // Inverse of updateThumbPosition: pixels past padding divided by pixels per unit, minus
        // maxValue, rounded. With scale 5, center 261 gives 251 / 5 - 50 = 0.2, so 0; the
        // one-pixel offset added there is absorbed by rounding. Only the upper bound is clamped.
        if (getWidth() == 0 || center < 0) {
            return 0;
        }

        float scaleFactor = (float)(getWidth() - (padding + rightMargin)) / range;
        int offset = center - padding;
        int valueResult = Math.round(offset / scaleFactor - maxValue);

        if (valueResult > maxValue) {
            valueResult = maxValue;
        }

        return valueResult;
    }

    public int getProgressValue() {
        return progressValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int half = getWidth() >> 1;

        // Deferred work runs in this order so the first-draw reset, late setValue calls and
        // pending custom values all get a real width before drawing.
        if (firstDraw) {
            resetValue();
            firstDraw = false;
        }

        if (!needsUpdate) {
            needsUpdate = true;
            updateThumbPosition();
        }

        if (customValuePending) {
            customValuePending = false;
            lastProgress = progressValue;
            // Operations 50 and 25 also place the thumb directly through setProgress and clear
            // atEnd, so a moveToEnd from setOperation cannot override the custom value.
            setValue(progressValue);

            if (operation == 50 || operation == 25) {
                setProgress(progressValue);
                atEnd = false;
            }
        }

        // atEnd wins over stepMode and is cleared here, so it applies for one frame only.
        if (atEnd) {
            atEnd = false;
            center = getWidth() - rightMargin;
        }
        else if (stepMode) {
            boolean pointFound = false;
            if (labelValues != null) {
                // Labels must hold at least two entries. Example: width 520, padding 10,
                // rightMargin 10, 6 labels gives stepWidth 500 / 5 = 100 and stepCount 5.
                stepWidth = (getWidth() - padding - rightMargin) / (labels.length - 1);
                stepCount = (getWidth() - padding - rightMargin) / stepWidth;
                for (int i = 0; i < labelValues.length; i++) {
                    if (point == labelValues[i]) {
                        center = stepWidth * i + padding;
                        pointFound = true;
                        break;
                    }
                }
            }

            if (!pointFound) {
                // Counts point from the right using the integer step of the width; width 520,
                // rightMargin 10, 6 labels, point 1 gives 102 * 5 + 10 = 520, clamped to 510.
                center = (int)(((getWidth() - rightMargin) / (labels.length - 1) * (labels.length - point)) + padding);

                if (center > getWidth() - rightMargin) {
                    center = getWidth() - rightMargin;
                }
            }
        }
        else {
            // Outside step mode, point follows the thumb so a later step-mode frame keeps it.
            point = getPoint();
        }

        // The shift binds after the subtraction, so this is padding plus half the track: 10 + (500
        // >> 1) = 260.
        int midpoint = padding + (getWidth() - (padding + rightMargin) >> 1);

        // Draws at the midpoint while center is still -1; center gets its own default further
        // down.
        int snappedCenter = center != -1 ? center : midpoint;
        int color = getResources().getColor(R.color.white2);

        labelPaint.setColor(color);

        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.line_mode_label_text_size));

        if (labels != null) {
            stepWidth = (getWidth() - padding - rightMargin) / (labels.length - 1);
            stepCount = (getWidth() - padding - rightMargin) / stepWidth;
            int currentX = padding;

            // Label baseline sits below the track centre, past the thumb and one text height.
            int labelHeight = (int)(getHeight() / 2 + labelOffset + thumbSize / 1.5 + getResources().getDimensionPixelSize(R.dimen.line_mode_label_text_size));

            hideKeyboard();

            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];

                if (!"".equals(label)) {
                    canvas.drawText(label, currentX - ((int) labelPaint.measureText(label) >> 1), labelHeight, labelPaint);
                }

                // While dragging, dots right of the thumb are highlighted; the colour is reset
                // after each dot.
                if (dragging && currentX > snappedCenter) {
                    labelPaint.setColor(HIGHLIGHT_COLOR);
                }

                canvas.drawCircle(currentX, getHeight() / 2, thumbRadius * 0.3f, labelPaint);
                currentX += stepWidth;
                labelPaint.setColor(color);
            }
        }

        if (operation == 2) {
            if (rgbMode == 1) {
                // Restores the channel's saved value once after setRgbMode, then saves the current
                // progress each frame, so switching channels keeps each one's value.
                if (rgbPending) {
                    setValue(savedProgress1);
                    rgbPending = false;
                    invalidate();
                }

                savedProgress1 = getProgress();
            }
            else if (rgbMode == 2) {
                if (rgbPending) {
                    setValue(savedProgress2);
                    rgbPending = false;
                    invalidate();
                }

                savedProgress2 = getProgress();
            }
            else if (rgbMode == 3) {
                if (rgbPending) {
                    setValue(savedProgress3);
                    rgbPending = false;
                    invalidate();
                }
                savedProgress3 = getProgress();
            }
        }

        trackPaint.setColor(HIGHLIGHT_COLOR);

        // Fills the whole track with the highlight, then paints the part right of the thumb
        // white2, leaving the left part highlighted.
        canvas.drawRect(padding, getHeight() / 2 - trackHeight / 2, getWidth() - rightMargin, getHeight() / 2 + trackHeight / 2, trackPaint);

        trackPaint.setColor(getContext().getResources().getColor(R.color.white2));

        canvas.drawRect(snappedCenter, getHeight() / 2 - trackHeight / 2, getWidth() - rightMargin, getHeight() / 2 + trackHeight / 2, trackPaint);

        if (center < 0) {
            // Default position for later frames; this frame already drew at the midpoint.
            center = half - padding / 2 + getResources().getDimensionPixelSize(R.dimen.level_default_pos_offset_left);
        }

        // Halo uses thumbPaint, whose alpha the fade runnables change each frame.
        canvas.drawCircle(snappedCenter, getHeight() / 2, thumbRadius, thumbPaint);

        if (!dragging) {
            trackPaint.setColor(HIGHLIGHT_COLOR);
            canvas.drawCircle(snappedCenter, getHeight() / 2, thumbSize / 2, trackPaint);
        }
        else {
            trackPaint.setColor(HIGHLIGHT_COLOR);
            canvas.drawCircle(snappedCenter, getHeight() / 2, thumbSize / 2, trackPaint);
        }

        // Value text sits in the right area reserved by setDrawProgress's rightMargin; operation
        // 26 appends a suffix character.
        if (drawProgress) {
            int intValue = (int) scaleValue(getProgress(), operation);
            String intValueText = String.valueOf(intValue);
            if (operation == 26) {
                intValueText += "?";
            }
            labelPaint.getTextBounds(intValueText, 0, intValueText.length(), textBounds);
            canvas.drawText(
                intValueText,
                getWidth() - getResources().getDimensionPixelSize(R.dimen.level_default_pos_offset_right) - textBounds.width() / 2,
                getHeight() / 2 + getResources().getDimensionPixelSize(R.dimen.level_left_value_text_adjust),
                labelPaint
            );
        }

        // Notification comes from drawing, so listeners hear about changes only as frames are
        // drawn.
        if (progressListener != null && lastProgress != getProgress()) {
            lastProgress = getProgress();
            progressListener.onProgressChanged(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec);
        // Height is taken from the spec as is; only width gets the 10 px fallback.
        int height = getSpecSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        requestFocus();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A press counts only in the middle band: height 90 gives y between 15 and 75,
            // exclusive.
            int centerY = getHeight() >> 1;
            int ySpan = getHeight() / 3;

            if (x > 0 && x < getWidth() && y > centerY - ySpan && y < centerY + ySpan) {
                dragging = true;

                // Clamps the thumb to padding..width-rightMargin so it never leaves the track.
                if (x < padding) {
                    center = padding;
                } else if (x > getWidth() - rightMargin) {
                    center = getWidth() - rightMargin;
                } else {
                    center = x;
                }

                handler.removeCallbacks(fadeOutRunnable);
                handler.post(fadeInRunnable);

                if (hintVisible) {
                    showBubble();
                }
            }
        } else if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
            // Moves are ignored unless the press started a drag.
            if (event.getAction() == MotionEvent.ACTION_MOVE && dragging) {
                center = x;

                if (center < padding) {
                    center = padding;
                } else if (center > getWidth() - rightMargin) {
                    center = getWidth() - rightMargin;
                }

                if (hintVisible && bubble != null) {
                    bubble.setBubbleX(center);
                }
            }
        } else {
            // Snaps before clamping, then reports the final position to the listener only for a
            // real drag.
            if (labels != null) {
                snapToStep();
            }

            if (center < padding) {
                center = padding;
            } else if (center > getWidth() - rightMargin) {
                center = getWidth() - rightMargin;
            }

            if (scrollBarListener != null && dragging) {
                scrollBarListener.onScrollBarChanged(this);
            }

            if (dragging) {
                dragging = false;
            }

            hideKeyboard();
            // Clearing stepMode hands positioning back to `center`, so point no longer moves the
            // thumb.
            stepMode = false;
            handler.removeCallbacks(fadeInRunnable);
            handler.post(fadeOutRunnable);

            if (hintVisible) {
                hideBubble();
            }
        }

        invalidate();
        // Consumes every event so the bar keeps receiving the whole gesture.
        return true;
    }

    public void setAttachedToAlertDialog(boolean attachedToAlertDialog) {
        this.attachedToAlertDialog = attachedToAlertDialog;
    }

    public void setCustomScrollBarListener(CustomScrollBarListener listener) {
        this.scrollBarListener = listener;
    }

    public void setCustomScrollBarValueListener(CustomScrollBarValueListener valueListener) {
        this.valueListener = valueListener;
    }

    public void setCustomValue(boolean pending) {
        customValuePending = pending;
    }

    public void setDrawProgress(boolean drawProgress) {
        this.drawProgress = drawProgress;

        // Reserves room on the right for the value text; otherwise the right inset equals the left
        // padding.
        if (drawProgress) {
            rightMargin = getResources().getDimensionPixelSize(R.dimen.seek_bar_right_margin);
        } else {
            rightMargin = padding;
        }
    }

    public void setFirstDraw(boolean firstDraw) {
        this.firstDraw = firstDraw;
    }

    public void setHintVisible(boolean visible) {
        this.hintVisible = visible;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setLabelsValues(float[] labelValues) {
        this.labelValues = labelValues;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        progressListener = listener;
    }

    public void setOperation(int operation) {
        // Operation 26 also narrows the scale to -45..45 over 90; 25 resets point to the start and
        // 13 and 50 request the right end.
        if (operation == 2) {
            setRgbMode(1);
            lineMode = 2;
        } else if (operation == 26) {
            applyLineModeTwo();
            maxValue = 45;
            minValue = -45;
            range = 90;
        } else if (operation == 25) {
            lineMode = 1;
            moveToStart();
        } else if (operation == 13 || operation == 50) {
            lineMode = 3;
            moveToEnd();
        } else {
            applyLineModeTwo();
        }

        // Stored after the branches, which do not read it; the redraw lets onDraw apply the new
        // mode.
        this.operation = operation;
        invalidate();
    }

    public void setProgress(int progress) {
        // Does nothing before layout or before the thumb is placed. Unlike updateThumbPosition it
        // adds no extra pixel and does not redraw: scale 5, progress 10 gives 5 * 60 + 10 = 310.
        if (getWidth() == 0 || center < 0) {
            return;
        }

        float scaleFactor = (float) (getWidth() - (padding + rightMargin)) / range;
        center = (int) (scaleFactor * (progress + maxValue) + padding);
    }

    public void setProgressLineMode(int mode) {
        lineMode = mode;
    }

    public void setProgressValue(int value) {
        progressValue = value;
    }

    public void setRgbMode(int mode) {
        // Modes other than 1 to 3 leave the channel unchanged and only redraw.
        if (mode == 1) {
            rgbMode = 1;
            rgbPending = true;
        } else if (mode == 2) {
            rgbMode = 2;
            rgbPending = true;
        } else if (mode == 3) {
            rgbMode = 3;
            rgbPending = true;
        }
        invalidate();
    }

    public void setStep(int point) {
        this.point = point;
        // Clearing firstDraw stops resetValue from overriding the step; stepMode makes onDraw
        // place the thumb from point until the next release.
        firstDraw = false;
        stepMode = true;
        invalidate();
    }

    public void setValue(int newValue) {
        value = newValue;

        // Without a width the conversion would divide a negative track by range, so it waits for
        // onDraw.
        if (getWidth() > 0) {
            needsUpdate = true;
            updateThumbPosition();
        } else {
            needsUpdate = false;
        }
    }

    /**
     * Takes an int, so it is a separate overload from View's float setX. It sets the thumb pixel
     * directly, with no redraw and no listener call.
     */
    public void setX(int value) {
        this.center = value;
    }

}

/*
 * Checks that tapping the sticker's scale handle opens colour sliders, and that dragging green to
 * its end shifts the sticker's colour. It also checks that undo after confirming restores the
 * colour.
 */
package com.ixlevia.avatars.ui;

import static com.ixlevia.avatars.ui.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.ui.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAdjustTest {

    @Test
    public void theScaleHandleOpensSlidersThatShiftTheStickersColours() throws Exception {
        EditActivity activity = open(intent(100), null);
        RectF box = bounds(activity);
        assertEquals(0xFFE69222, pixel(activity, box.centerX(), box.centerY()));

        float[] corner = corners(activity);
        // Down then up on the x,y pair at indexes 6 and 7 of corners taps the handle at that
        // corner.
        touch(activity, MotionEvent.ACTION_DOWN, corner[6], corner[7]);
        touch(activity, MotionEvent.ACTION_UP, corner[6], corner[7]);
        settle(activity);
        // green to its end: +50 (+127)
        SeekBar green = activity.findViewById(R.id.adjust_green);
        // A touch on the bar's last pixel moves the thumb to its end.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, green.getWidth() - 1, green.getHeight() / 2, 0);
        green.dispatchTouchEvent(event);
        event.setAction(MotionEvent.ACTION_UP);
        green.dispatchTouchEvent(event);
        settle(activity);
        // Only the green byte differs from the colour before: 0x92 became 0xFF.
        assertEquals(0xFFE6FF22, pixel(activity, box.centerX(), box.centerY()));

        click(activity, R.id.adjust_ok);
        // Undo after confirming brings back the colour from before the adjustment.
        click(activity, R.id.undo);
        assertEquals(0xFFE69222, pixel(activity, box.centerX(), box.centerY()));
    }
}

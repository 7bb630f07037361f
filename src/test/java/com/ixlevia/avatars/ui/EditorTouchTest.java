/*
 * Drives the editor's photo view with raw touches. It checks that a sticker can be selected,
 * moved, scaled, turned and removed, and that pressing a lower sticker's corner brings it to the
 * front. Handle points come from corners, which follows the sticker's rotation, so they are
 * recomputed after each change.
 */
package com.ixlevia.avatars.ui;

import static com.ixlevia.avatars.ui.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixlevia.avatars.ui.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTouchTest {

    @Test
    public void touchesSelectMoveScaleTurnAndRemoveTheSticker() throws Exception {
        EditActivity activity = open(intent(100), null);
        RectF box = bounds(activity);

        // A press beside the sticker clears the selection; one on it selects it: the close handle shows.
        touch(activity, MotionEvent.ACTION_DOWN, 10, box.bottom + 20);
        // With nothing selected, the pixel 4 pixels inside the box's top-left corner shows the
        // photo colour, so no handle is drawn there.
        assertEquals(PHOTO, pixel(activity, box.left + 4, box.top + 4));
        touch(activity, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        touch(activity, MotionEvent.ACTION_UP, box.centerX(), box.centerY());
        // After selection the same pixel must have the close handle's colour as the test expects
        // it.
        assertEquals(0xFFFF0000, pixel(activity, box.left + 4, box.top + 4));

        float relX = last(activity).getRelX();
        drag(activity, box.centerX(), box.centerY(), 30, 24);
        assertEquals(relX + 30 / side(activity), last(activity).getRelX(), 0.01f);

        float[] corner = corners(activity);
        // Dragging the second corner point 40 right and 40 up must grow scaleX past 1.05.
        drag(activity, corner[2], corner[3], 40, -40);
        assertTrue(last(activity).getScaleX() > 1.05f);

        corner = corners(activity);
        // Dragging the third corner point must leave the rotation more than 1 away from 0.
        drag(activity, corner[4], corner[5], 40, -40);
        assertNotEquals(0f, last(activity).getRotation(), 1f);

        corner = corners(activity);
        touch(activity, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        touch(activity, MotionEvent.ACTION_UP, corner[0], corner[1]);
        assertEquals(0, count(activity));
    }

    @Test
    public void theScaleHandleOfAStickerBelowBringsItToTheFront() throws Exception {
        EditActivity activity = open(intent(100), null);
        // The corners are taken before the second sticker is added, so they belong to template
        // 100's sticker.
        float[] corner = corners(activity);
        int template = last(activity).getId();
        activity.findViewById(102).performClick();
        settle(activity);
        // A press away from both stickers clears the selection before the corner is pressed.
        touch(activity, MotionEvent.ACTION_DOWN, 10, 10);
        // Pressing the fourth corner point, the scale handle, of the lower sticker must move it to
        // the end of the cookies, which is the top.
        touch(activity, MotionEvent.ACTION_DOWN, corner[6], corner[7]);
        touch(activity, MotionEvent.ACTION_UP, corner[6], corner[7]);
        assertEquals(template, last(activity).getId());
    }
}

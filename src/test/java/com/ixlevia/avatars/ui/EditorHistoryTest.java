/*
 * Checks that the sticker editor's undo and redo step back and forth over three actions. The
 * actions are adding a sticker from template 100, dragging it and removing it. The shared helpers
 * open the screen and drive it with touches and button clicks.
 */
package com.ixlevia.avatars.ui;

import static com.ixlevia.avatars.ui.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.ui.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorHistoryTest {

    @Test
    public void undoAndRedoRevertAndRepeatAddMoveAndRemove() throws Exception {
        EditActivity activity = open(intent(100), null);
        RectF box = bounds(activity);
        float start = last(activity).getRelX();
        drag(activity, box.centerX(), box.centerY(), 48, 0);
        // A drag of 48 view pixels shifts relX by 48 divided by side, because sticker places are
        // fractions of the shown photo's smaller side.
        float moved = start + 48 / side(activity);
        assertEquals(moved, last(activity).getRelX(), 0.01f);

        click(activity, R.id.undo);
        assertEquals(start, last(activity).getRelX(), 0.001f);
        click(activity, R.id.redo);
        assertEquals(moved, last(activity).getRelX(), 0.01f);

        float[] corner = corners(activity);
        // Pressing and lifting on the first corner point, the close handle, removes the sticker,
        // so the count falls to 0.
        touch(activity, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        touch(activity, MotionEvent.ACTION_UP, corner[0], corner[1]);
        assertEquals(0, count(activity));
        click(activity, R.id.undo);
        assertEquals(1, count(activity));
        assertEquals(moved, last(activity).getRelX(), 0.01f);
        click(activity, R.id.redo);
        assertEquals(0, count(activity));

        // From the removed state, the first undo brings the sticker back at its moved place and
        // the second puts it back at start. The third undo, below, takes away the sticker the
        // template added.
        click(activity, R.id.undo);
        click(activity, R.id.undo);
        assertEquals(start, last(activity).getRelX(), 0.001f);
        click(activity, R.id.undo);
        assertEquals(0, count(activity));
        click(activity, R.id.redo);
        assertEquals(1, count(activity));
        assertEquals(start, last(activity).getRelX(), 0.001f);

        // After undoing a move, a drag starts where the sticker is.
        click(activity, R.id.redo);
        click(activity, R.id.undo);
        // The box is measured again because the undo put the sticker back at start, and a stale
        // box would press beside it.
        box = bounds(activity);
        drag(activity, box.centerX(), box.centerY(), 10, 0);
        assertEquals(start + 10 / side(activity), last(activity).getRelX(), 0.002f);
    }
}

/*
 * Checks that the editor keeps both stickers and their undo history when rebuilt from saved state.
 * The state is first sent through a Parcel, as happens when the process is gone, and the rebuilt
 * screen must still undo and redo the drag and the added sticker.
 */
package com.ixlevia.avatars.ui;

import static com.ixlevia.avatars.ui.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcel;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.ui.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditorRecreateTest {

    @Test
    public void theRecreatedScreenHasTheStickersAndTheirHistory() throws Exception {
        Intent intent = intent(100);
        ActivityController<EditActivity> screen = Robolectric.buildActivity(EditActivity.class, intent).setup();
        EditActivity activity = screen.get();
        settle(activity);
        // The view with id 102 adds template 102's sticker on top of template 100's, so the screen
        // holds two stickers.
        activity.findViewById(102).performClick();
        settle(activity);
        RectF box = bounds(activity);
        drag(activity, box.centerX(), box.centerY(), 24, 24);
        float x = last(activity).getRelX();

        // The saved state goes through a parcel, as when the process is gone.
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Reading must start at position 0, because after writing, the data position sits at the
        // end of what was written.
        parcel.setDataPosition(0);
        // The activity's class loader lets the app's own Parcelable values inside the bundle be
        // rebuilt.
        Bundle restored = parcel.readBundle(EditActivity.class.getClassLoader());
        parcel.recycle();

        EditActivity again = open(intent, restored);
        assertEquals(2, count(again));
        assertEquals(x, last(again).getRelX(), 0.0001f);
        click(again, R.id.undo);
        // The first undo reverts the 24-pixel drag. Side is taken from the first screen, so both
        // screens are expected to show the photo at the same size.
        assertEquals(x - 24 / side(activity), last(again).getRelX(), 0.01f);
        // The second undo removes the sticker added from 102, and redo puts it back.
        click(again, R.id.undo);
        assertEquals(1, count(again));
        click(again, R.id.redo);
        assertEquals(2, count(again));
    }
}

package com.ixlevia.avatars.ui;

import static com.ixlevia.avatars.ui.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.ixlevia.avatars.ui.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAdjustTest {

    @Test
    public void adjustingTheSelectedStickerShiftsItsColoursAndOpacity() throws Exception {
        EditActivity activity = open(intent(100), null);
        RectF box = bounds(activity);
        assertEquals(0xFFE69222, pixel(activity, box.centerX(), box.centerY()));

        // green +50 (+127), then half opacity over the photo
        controller(activity).updateAdjustments(0, 50, 0, 255);
        settle(activity);
        assertEquals(0xFFE6FF22, pixel(activity, box.centerX(), box.centerY()));
        controller(activity).updateAdjustments(0, 50, 0, 128);
        settle(activity);
        int mixed = pixel(activity, box.centerX(), box.centerY());
        assertEquals((0xE6 + 0x30) / 2, mixed >> 16 & 0xFF, 2);
        assertEquals((0xFF + 0x50) / 2, mixed >> 8 & 0xFF, 2);
    }
}

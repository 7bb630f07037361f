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
public class EditorAddTest {

    @Test
    public void theTemplatesStickerAndATappedPreviewAreDrawnOnThePhoto() throws Exception {
        EditActivity activity = open(intent(100), null);
        assertEquals(1, count(activity));
        RectF template = bounds(activity);
        assertEquals(0xFFE69222, pixel(activity, template.centerX(), template.centerY()));
        assertEquals(PHOTO, pixel(activity, 10, template.bottom + 20));

        // Sticker 102 (the yellow square) from the list of previews
        activity.findViewById(102).performClick();
        settle(activity);
        assertEquals(2, count(activity));
        RectF added = bounds(activity);
        assertEquals(0xFFFFD030, pixel(activity, added.centerX(), added.centerY()));
        assertEquals(0xFFE69222, pixel(activity, template.centerX() + 20, template.centerY() + 20));
    }
}

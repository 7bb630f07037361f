/*
 * Opens the editor on a template and checks the drawn pixels. The template's sticker and one added
 * from the preview list must both show on the photo. A sticker part renamed for destination-out
 * must clear the pixels it covers.
 */
package com.ixlevia.avatars.ui;

import static com.ixlevia.avatars.ui.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.RectF;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.Resource;
import com.ixlevia.avatars.ui.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorAddTest {

    @Test
    public void theTemplatesStickerAndATappedPreviewAreDrawnOnThePhoto() throws Exception {
        EditActivity activity = open(intent(100), null);
        assertEquals(1, count(activity));
        RectF template = bounds(activity);
        // The template colour shows at the sticker's centre, and the unchanged photo shows 20 px
        // below its bounds at x 10.
        assertEquals(0xFFE69222, pixel(activity, template.centerX(), template.centerY()));
        assertEquals(PHOTO, pixel(activity, 10, template.bottom + 20));

        // Sticker 102 (the yellow square) from the list of previews
        activity.findViewById(102).performClick();
        settle(activity);
        // One click adds exactly one sticker.
        assertEquals(2, count(activity));
        RectF added = bounds(activity);
        assertEquals(0xFFFFD030, pixel(activity, added.centerX(), added.centerY()));
        // 20 px right of and below the template's centre, the template colour still shows after
        // the addition.
        assertEquals(0xFFE69222, pixel(activity, template.centerX() + 20, template.centerY() + 20));
    }

    @Test
    public void aPartNamedForADestinationOutBlendClearsWhereItLies() throws Exception {
        Intent intent = intent(101);
        // the second part of sticker 101 (an opaque square at its centre) named for destination-out
        String name = "s1m_700_1300_1300_1700_dst_out.png";
        File pack = new File(PackTestSupport.storageRoot(), "animal");
        // The copy gives the new name a file with the same pixels as the multiply part.
        Files.copy(new File(pack, "s1m_700_1300_1300_1700_multiply.png").toPath(), new File(pack, name).toPath());
        // The resource is changed before the activity opens, so the editor reads the new name.
        PackageRepository.getInstance().getPackage(104).getFileGroups().get(1).getGroups().get(0)
                .getResources().set(1, new Resource(name, 0, false));
        EditActivity activity = open(intent, null);
        RectF box = bounds(activity);
        // 0 means all four ARGB bytes are zero where the renamed part lies.
        assertEquals(0, pixel(activity, box.centerX(), box.centerY()));
    }
}

/*
 * Checks the editor's save button. The photo is written with its stickers into the folder named by
 * the SAVE_FILE_PATH setting, as JPEG by default and as PNG when EDITOR_OUTPUT_FORMAT is 1. The
 * result intent carries the file path and a content URI that the content resolver can open. Pixels
 * are compared by mapping view coordinates onto the saved image.
 */
package com.ixlevia.avatars.ui;

import static com.ixlevia.avatars.ui.EditorTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.ui.activities.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveTest {

    /**
     * Compares only the low three bytes, the colour channels, each within 6, so alpha is ignored
     * and JPEG's small losses pass. For example, 0x80 against 0x85 passes and 0x80 against 0x87
     * fails.
     */
    private static void assertNear(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(expected >> shift & 0xFF, actual >> shift & 0xFF, 6);
        }
    }

    @Test
    public void savingStoresThePhotoWithItsStickersAsTheSettingSaysAndGivesItsContentUri() throws Exception {
        EditActivity activity = open(intent(100), null);
        RectF shown = view(activity).getDisplayRect();
        RectF box = bounds(activity);
        // Turns view pixels into saved-image pixels for a saved image 512 pixels high. The 400 x
        // 300 photo then comes out 512 * 400 / 300 = 682.67 wide, truncated to 682.
        float scale = 512 / shown.height();

        click(activity, R.id.save);
        Intent result = shadowOf(activity).getResultIntent();
        File saved = new File(result.getStringExtra(EditActivity.EXTRA_PHOTO_PATH));
        assertEquals(AvatarsApplication.getInstance().getSettings().getValue("SAVE_FILE_PATH"), saved.getParent());
        assertTrue(saved.getName().endsWith(".jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(682, jpeg.getWidth());
        // The box centre, taken relative to the shown photo's top-left and scaled, falls inside
        // the sticker, whose colour the saved JPEG must keep within the tolerance.
        assertNear(0xE69222, jpeg.getPixel((int) ((box.centerX() - shown.left) * scale), (int) ((box.centerY() - shown.top) * scale)));
        // no selection frame: the close handle's corner shows the photo
        assertNear(PHOTO, jpeg.getPixel((int) ((box.left - shown.left) * scale), (int) ((box.top - shown.top) * scale)));
        Uri uri = Uri.parse(result.getStringExtra(EditActivity.EXTRA_PHOTO_URI));
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(682, BitmapFactory.decodeStream(in).getWidth());
        }

        AvatarsApplication.getInstance().getSettings().putInt("EDITOR_OUTPUT_FORMAT", 1);
        click(activity, R.id.save);
        saved = new File(shadowOf(activity).getResultIntent().getStringExtra(EditActivity.EXTRA_PHOTO_PATH));
        assertTrue(saved.getName().endsWith(".png"));
        Bitmap png = BitmapFactory.decodeFile(saved.getPath());
        // PNG is lossless, so the sticker pixel is compared exactly, with full alpha.
        assertEquals(0xFFE69222, png.getPixel((int) ((box.centerX() - shown.left) * scale), (int) ((box.centerY() - shown.top) * scale)));
    }
}

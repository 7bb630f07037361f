/*
 * Checks that AvatarBitmapUtils.decodeToFit returns a bitmap of the requested size even when that
 * size is larger than the photo. A 64x48 PNG is opened as an AvatarPhoto and scaled to 32x24, then
 * requested at 128x96, and it must come back exactly 128x96; every size keeps the 4:3 ratio.
 */
package com.ixlevia.avatars.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPhoto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarBitmapUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aRequestWiderThanThePhotoIsDecodedAtThatSize() throws Exception {
        File image = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The image is blank; only its dimensions matter to the check.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AvatarPhoto photo = AvatarPhoto.open(image.getPath(), null, AvatarsApplication.getInstance().getContentResolver());
        photo.scaleTo(32, 24);
        Bitmap fitted = AvatarBitmapUtils.decodeToFit(photo, 128, 96);
        assertEquals("128x96", fitted.getWidth() + "x" + fitted.getHeight());
    }
}

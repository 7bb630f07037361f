package com.ixlevia.avatars.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.avatars.data.ThemesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarFilterRendererTest {

    private static final int PICKED = 0xFF204080;

    @Test
    public void photoTemplatesOfThemes2400And2600ShowThePickedPhotoWithTheirPhotoLaidOver() throws Exception {
        for (int packId : new int[] {100, 101, 102, 103}) {
            PackTestSupport.install(packId);
        }
        ThemesStore.getInstance().addCustomTheme(null);
        Bitmap picked = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picked.eraseColor(PICKED);
        AvatarFilterRenderer renderer = AvatarFilterRenderer.getInstance();
        renderer.setSourceBitmap(picked);

        Map<ImageView, Operation> shown = new LinkedHashMap<>();
        for (int themeId : new int[] {2400, 2600}) {
            for (AvatarTemplate template : ThemesStore.getInstance().getTheme(themeId).getTemplates().values()) {
                for (Operation operation : template.getOperations()) {
                    if (operation.getType() == Operation.PHOTO) {
                        ImageView view = new ImageView(AvatarsApplication.getInstance());
                        renderer.showAvatar(view, template);
                        shown.put(view, operation);
                    }
                }
            }
        }
        assertEquals(9, shown.size());

        for (Map.Entry<ImageView, Operation> entry : shown.entrySet()) {
            int size = AvatarsApplication.getAvatarSize();
            Bitmap avatar = waitForFiltered(entry.getKey(), size);
            Operation photo = entry.getValue();
            Bitmap laid = BitmapFactory.decodeFile(((PhotoPath) photo.getValue()).getPath());
            int over = Bitmap.createScaledBitmap(laid, size, size, true).getPixel(size / 2, size / 2);
            int pixel = avatar.getPixel(size / 2, size / 2);
            String what = photo.getOpacity() + "% of " + ((PhotoPath) photo.getValue()).getPath();
            assertEquals(what, expected(Color.red(PICKED), Color.red(over), photo.getOpacity()), Color.red(pixel), 2);
            assertEquals(what, expected(Color.green(PICKED), Color.green(over), photo.getOpacity()), Color.green(pixel), 2);
            assertEquals(what, expected(Color.blue(PICKED), Color.blue(over), photo.getOpacity()), Color.blue(pixel), 2);
        }
    }

    /** A channel with the photo laid over at opacity percent; below 0 it moves away from the photo. */
    private static float expected(int under, int over, int opacity) {
        return Math.max(0, Math.min(255, under + (over - under) * opacity / 100f));
    }

    private static Bitmap waitForFiltered(ImageView view, int size) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            // the scaled picked photo stands in until the filtered one is posted
            if (bitmap.getPixel(size / 2, size / 2) != PICKED) {
                return bitmap;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}

/*
 * Checks what ThemesActivity shows once a photo is picked. A solid-colour PNG is returned as the
 * result of the pick_photo activity, then every preview in the first row is matched against its
 * theme's template. A preview with a PHOTO operation must show the picked colour with that
 * operation's image blended over it at the operation's opacity. A preview whose operation value is
 * any other PhotoPath must show the picked colour untouched. Across themes 2400 and 2600 exactly
 * ten previews are checked, and the paint button must start PaintActivity with the picked photo's
 * Uri.
 */
package com.ixlevia.avatars.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.avatars.data.ThemesStore;
import com.ixlevia.avatars.media.MediaSessionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cdn.CdnServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesPhotoTest {

    /**
     * Opaque, so storing and decoding the PNG keeps its channels exact, which the equality checks
     * on centre pixels rely on.
     */
    private static final int PICKED = 0xFF204080;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void photoThemesShowThePickedPhotoWithTheirPhotoLaidOverAndPaintOpensIt() throws Exception {
        CdnServer server = PackTestSupport.serve(PackTestSupport.archives());
        ThemesActivity photos = open(2400);
        // the photos row's Download takes packs 101 to 103, after the app has built its themes
        row(photos).findViewById(R.id.theme_action).performClick();
        PackageRepository packs = PackageRepository.getInstance();
        // The download runs in the background, so the test waits until the repository reports all
        // three packs before stopping the server.
        PackTestSupport.await(() -> packs.isInstalled(101) && packs.isInstalled(102) && packs.isInstalled(103));
        PackTestSupport.download(100);
        server.stop();
        File image = folder.newFile("photo.png");
        Bitmap picked = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picked.eraseColor(PICKED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The native graphics runtime sets itself up on first use; done here on the main thread,
        // so the renderer's threads do not race to do it.
        BitmapFactory.decodeFile(image.getPath());

        // Counts the previews that were actually checked, so the final assert fails if the loop
        // matches nothing.
        int shown = 0;
        for (int themeId : new int[] {2400, 2600}) {
            // Theme 2400 reuses the activity whose row started the download; 2600 gets a fresh
            // one.
            ThemesActivity themes = themeId == 2400 ? photos : open(themeId);
            themes.findViewById(R.id.pick_photo).performClick();
            // Answers the pick intent the activity just started with RESULT_OK and the PNG's file
            // Uri, as a gallery would.
            shadowOf(themes).receiveResult(shadowOf(themes).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
            ViewGroup previews = row(themes).findViewById(R.id.theme_previews);
            for (int i = 0; i < previews.getChildCount(); i++) {
                ImageView view = (ImageView) previews.getChildAt(i);
                // Looks up the template by the preview's view id, so each preview's id must match
                // its template's key in the theme.
                AvatarTemplate template = ThemesStore.getInstance().getTheme(themeId).getTemplates().get(view.getId());
                for (Operation photo : template.getOperations()) {
                    if (photo.getType() == Operation.PHOTO) {
                        assertLaidOver(photo, waitForFiltered(view));
                        shown++;
                    } else if (photo.getValue() instanceof PhotoPath) {
                        // the resource shader's template shows the picked photo as it is
                        assertEquals(PICKED, shown(view).getPixel(shown(view).getWidth() / 2, shown(view).getHeight() / 2));
                        shown++;
                    }
                }
            }
            // Runs after the previews are checked, so the photo passed to PaintActivity is the one
            // just picked for this theme.
            themes.findViewById(R.id.paint).performClick();
            Intent paint = shadowOf(themes).getNextStartedActivity();
            assertEquals(PaintActivity.class.getName(), paint.getComponent().getClassName());
            assertEquals(Uri.fromFile(image).toString(), paint.getStringExtra(MediaSessionManager.EXTRA_PHOTO_URI));
        }
        // 10 is the total over both themes of PHOTO operations plus PhotoPath-valued operations of
        // other types.
        assertEquals(10, shown);
    }

    private static ThemesActivity open(int themeId) {
        return Robolectric.buildActivity(ThemesActivity.class,
                new Intent(AvatarsApplication.getInstance(), ThemesActivity.class).putExtra(ThemesActivity.EXTRA_THEME_ID, themeId))
                .setup().get();
    }

    private static View row(ThemesActivity themes) {
        return ((ViewGroup) themes.findViewById(R.id.themes_list)).getChildAt(0);
    }

    /**
     * Decodes the operation's image and scales it to the avatar's width so that its centre pixel
     * lines up. It then checks each colour channel of the avatar's centre against PICKED blended
     * toward that image by the opacity, allowing 2 levels for rounding. Example: red under 0x20 =
     * 32, over 200 at opacity 50 gives 32 + 168 * 0.5 = 116.
     */
    private static void assertLaidOver(Operation photo, Bitmap avatar) {
        int size = avatar.getWidth();
        Bitmap laid = BitmapFactory.decodeFile(((PhotoPath) photo.getValue()).getPath());
        // The same size is used for both sides, so the avatar is taken to be square; alpha is not
        // compared.
        int over = Bitmap.createScaledBitmap(laid, size, size, true).getPixel(size / 2, size / 2);
        int pixel = avatar.getPixel(size / 2, size / 2);
        String what = photo.getOpacity() + "% of " + ((PhotoPath) photo.getValue()).getPath();
        assertEquals(what, expected(Color.red(PICKED), Color.red(over), photo.getOpacity()), Color.red(pixel), 2);
        assertEquals(what, expected(Color.green(PICKED), Color.green(over), photo.getOpacity()), Color.green(pixel), 2);
        assertEquals(what, expected(Color.blue(PICKED), Color.blue(over), photo.getOpacity()), Color.blue(pixel), 2);
    }

    /** A channel with the photo laid over at opacity percent; below 0 it moves away from the photo. */
    private static float expected(int under, int over, int opacity) {
        // Clamped to 0..255. Example: under 32, over 200 at opacity -50 gives 32 - 84 = -52, which
        // becomes 0; at opacity 150 it gives 284, which becomes 255.
        return Math.max(0, Math.min(255, under + (over - under) * opacity / 100f));
    }

    /** The view's picture once the filtered one is posted in place of the scaled picked photo. */
    private static Bitmap waitForFiltered(ImageView view) throws Exception {
        // The check passes once the centre pixel differs from PICKED, meaning the filtered picture
        // has replaced the plain one; if blending left the centre exactly PICKED, the condition
        // would never hold.
        PackTestSupport.await(() -> shown(view).getPixel(shown(view).getWidth() / 2, shown(view).getHeight() / 2) != PICKED);
        return shown(view);
    }

    private static Bitmap shown(ImageView view) {
        // Expects a BitmapDrawable; any other drawable in the view makes the cast throw.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}

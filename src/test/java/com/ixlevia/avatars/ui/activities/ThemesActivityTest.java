/*
 * Checks the theme screen. It covers buying a locked pack, previews rendered from an installed
 * pack's files, and releasing the screen once it is closed. It also covers picking a photo, which
 * is kept across recreation and passed to the editor when a template is tapped. Each test opens
 * the screen on a theme id and reads the first row of the theme list. Preview pixels are compared
 * per channel within a small tolerance, since they are rendered and blended.
 */
package com.ixlevia.avatars.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.PackageRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemesActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static ActivityController<ThemesActivity> open(int themeId) {
        return Robolectric.buildActivity(ThemesActivity.class,
                new Intent(AvatarsApplication.getInstance(), ThemesActivity.class).putExtra(ThemesActivity.EXTRA_THEME_ID, themeId))
                .setup();
    }

    private static ViewGroup row(Activity themes) {
        // Only the first row of the theme list is read, and each test's theme fills it.
        return (ViewGroup) ((ViewGroup) themes.findViewById(R.id.themes_list)).getChildAt(0);
    }

    private static void assertColor(int expected, int actual) {
        // All four bytes, alpha included, must be within 3 of each other; the failure message is
        // the actual colour in hex.
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 3);
        }
    }

    @Test
    public void buyingALockedPackLeavesItLocked() throws Exception {
        // Theme 5600 is shown with a Buy action for the locked pack 139.
        ThemesActivity themes = open(5600).get();
        TextView action = row(themes).findViewById(R.id.theme_action);
        assertEquals("Buy", action.getText().toString());
        action.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // After the click pack 139 is still locked and has no stored files, and the row still
        // reads Locked and Buy.
        assertTrue(PackageRepository.getInstance().getPackage(139).isLocked());
        assertNull(PackTestSupport.stored(139));
        assertEquals("Locked", ((TextView) row(themes).findViewById(R.id.theme_state)).getText().toString());
        assertEquals("Buy", action.getText().toString());
    }

    @Test
    public void anInstalledPackShowsItsTemplatesRenderedFromItsFiles() throws Exception {
        PackTestSupport.install(104);
        AvatarPackRegistry.getInstance().loadPack(104);
        ThemesActivity themes = open(200).get();
        final ViewGroup previews = row(themes).findViewById(R.id.theme_previews);
        assertEquals(3, previews.getChildCount());
        // The test polls until the first two previews have bitmaps, since those are the two whose
        // pixels are checked.
        PackTestSupport.await(() -> ((ImageView) previews.getChildAt(1)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) previews.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        String files = PackTestSupport.storageRoot() + "animal/";
        Bitmap sticker = ((BitmapDrawable) ((ImageView) previews.getChildAt(0)).getDrawable()).getBitmap();
        // The first preview keeps a white corner and, at (256, 230), the colour of the pack's part
        // file at (48, 48).
        assertColor(Color.WHITE, sticker.getPixel(4, 4));
        assertColor(BitmapFactory.decodeFile(files + "s0_500_400_1500_1400.png").getPixel(48, 48), sticker.getPixel(256, 230));
        Bitmap multiplied = ((BitmapDrawable) ((ImageView) previews.getChildAt(1)).getDrawable()).getBitmap();
        int part = BitmapFactory.decodeFile(files + "s1_600_1200_1400_1800.png").getPixel(48, 36);
        int mask = BitmapFactory.decodeFile(files + "s1m_700_1300_1300_1700_multiply.png").getPixel(24, 24);
        // A multiply part is blended channel by channel as part * mask / 255. For example, red 200
        // under a mask red of 128 gives 100.
        assertColor(Color.rgb(Color.red(part) * Color.red(mask) / 255, Color.green(part) * Color.green(mask) / 255,
                Color.blue(part) * Color.blue(mask) / 255), multiplied.getPixel(256, 384));

        // Theme 800 shows a row with no previews.
        assertEquals(0, ((ViewGroup) row(open(800).get()).findViewById(R.id.theme_previews)).getChildCount());

        // with a photo picked, a tapped template opens the editor on it
        Uri photo = Uri.fromFile(new File(files + "s0_500_400_1500_1400.png"));
        themes.findViewById(R.id.pick_photo).performClick();
        // The pick request started by the button is answered with the part file's URI as the
        // picked photo.
        shadowOf(themes).receiveResult(shadowOf(themes).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(photo));
        ((ViewGroup) row(themes).findViewById(R.id.theme_previews)).getChildAt(1).performClick();
        // Tapping preview 1 must open the editor with that URI, theme 200 and template 101.
        Intent edit = shadowOf(themes).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo.toString(), edit.getStringExtra(EditActivity.EXTRA_PHOTO_URI));
        assertEquals(200, edit.getIntExtra(EditActivity.EXTRA_THEME_ID, 0));
        assertEquals(101, edit.getIntExtra(EditActivity.EXTRA_TEMPLATE_ID, 0));
    }

    @Test
    public void aClosedScreenIsNotKeptByItsPreviews() throws Exception {
        PackTestSupport.install(104);
        AvatarPackRegistry.getInstance().loadPack(104);
        // Opening and closing the screen in a separate method leaves no local variable here
        // holding it.
        WeakReference<ThemesActivity> closed = showAndClose(200);
        // Up to 20 collections, 50 ms apart, give the weak reference time to clear; a screen that
        // is still held fails the assertion.
        for (int i = 0; i < 20 && closed.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(closed.get());
    }

    private static WeakReference<ThemesActivity> showAndClose(int themeId) throws Exception {
        ActivityController<ThemesActivity> controller = open(themeId);
        ViewGroup previews = row(controller.get()).findViewById(R.id.theme_previews);
        // Waits for the first preview, so its loading work has run before the screen is closed.
        PackTestSupport.await(() -> ((ImageView) previews.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        WeakReference<ThemesActivity> closed = new WeakReference<>(controller.pause().stop().destroy().get());
        // Runs every task posted to the main looper, including any queued while the screen was
        // closing.
        shadowOf(android.os.Looper.getMainLooper()).runToEndOfTasks();
        return closed;
    }

    @Test
    public void aPickedImageIsKeptAcrossRecreationAndAnotherFileRefused() throws Exception {
        File image = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File text = folder.newFile("notes.txt");
        // A file holding text must be refused with the photo_not_image toast, and the state stays
        // at photo_none.
        Files.write(text.toPath(), "no image".getBytes());
        ActivityController<ThemesActivity> controller = open(200);
        ThemesActivity themes = controller.get();

        themes.findViewById(R.id.pick_photo).performClick();
        Intent pick = shadowOf(themes).getNextStartedActivityForResult().intent;
        // The pick request asks for any image type.
        assertEquals("image/*", pick.getType());
        shadowOf(themes).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        assertEquals(themes.getString(R.string.photo_not_image), ShadowToast.getTextOfLatestToast());
        assertEquals(themes.getString(R.string.photo_none), ((TextView) themes.findViewById(R.id.photo_state)).getText().toString());

        shadowOf(themes).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        String picked = themes.getString(R.string.photo_picked, Uri.fromFile(image).toString());
        assertEquals(picked, ((TextView) themes.findViewById(R.id.photo_state)).getText().toString());

        // recreate rebuilds the screen, and the picked photo's state text must survive it.
        controller.recreate();
        assertEquals(picked, ((TextView) controller.get().findViewById(R.id.photo_state)).getText().toString());
    }
}

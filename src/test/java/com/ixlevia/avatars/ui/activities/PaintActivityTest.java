/*
 * Checks the paint screen opened on a photo file. It covers the brush list and its cached
 * previews, and the size bar that sets the width of the next stroke. It also covers applying
 * strokes, which paints them into a saved photo that the screen then shows. Helpers write a grey
 * 200 x 200 photo, open the screen on it, and dispatch touches with the main looper idled after
 * each. Stroke widths are stored as fractions of the draw view's width and multiplied back into
 * pixels to compare.
 */
package com.ixlevia.avatars.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.ui.components.CustomScrollBar;
import com.ixlevia.photostudio.paint.BrushLibrary;
import com.ixlevia.photostudio.paint.components.DrawView;
import com.ixlevia.photostudio.paint.data.PaintPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintActivityTest {

    /**
     * Fill colour of the test photo; pixels the stroke misses keep it exactly when saved as PNG.
     */
    private static final int GREY = 0xFF808080;

    @Test
    public void listsTheSevenBrushesInIdOrderWithRenderedPreviews() throws Exception {
        final LinearLayout list = open().get().findViewById(R.id.brush_list);
        assertEquals(7, list.getChildCount());
        // Previews arrive later, so the test polls until every image view in the list has a
        // drawable.
        PackTestSupport.await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((ImageView) list.getChildAt(i)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        for (int id = 0; id < 7; id++) {
            // Child i must carry id i, and its brush must be cached once its preview is shown.
            assertEquals(id, list.getChildAt(id).getId());
            assertTrue(BrushLibrary.getInstance().getBrush(id).isCached());
            Bitmap preview = shown((ImageView) list.getChildAt(id));
            // A preview whose corner and centre differ has something drawn on it.
            assertNotEquals(preview.getPixel(0, 0), preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        }
        // the next screen takes the previews from memory at once
        LinearLayout again = open().get().findViewById(R.id.brush_list);
        for (int id = 0; id < 7; id++) {
            // assertSame checks that the same Bitmap objects are shown, so the second screen
            // reused the cached previews.
            assertSame(shown((ImageView) list.getChildAt(id)), shown((ImageView) again.getChildAt(id)));
        }
    }

    @Test
    public void draggingTheSizeBarSetsTheSizeOfTheNextStroke() throws Exception {
        PaintActivity activity = open().get();
        DrawView draw = activity.findViewById(R.id.draw_view);
        CustomScrollBar bar = activity.findViewById(R.id.brush_size);
        stroke(draw);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        // Moving the thumb 50 pixels past the bar's right end must give the largest size.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() + 50, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() + 50, bar.getHeight() / 2f);
        stroke(draw);

        List<PaintPath> paths = draw.getPaintCookies().getPaths();
        // The first stroke, drawn before the bar moved, has brush 0's size once its width is
        // multiplied back by the draw view's width.
        assertEquals(BrushLibrary.getInstance().getBrush(0).getSize(), paths.get(0).getWidth() * draw.getWidth(), 0.01);
        // the right end is the largest of the brush sizes
        assertEquals(90f, paths.get(1).getWidth() * draw.getWidth(), 0.01);
    }

    @Test
    public void aPendingValueOfAStartOperationPutsTheThumbOnThatValue() throws Exception {
        CustomScrollBar bar = open().get().findViewById(R.id.brush_size);
        // An operation value with custom value on and progress value 20 must leave the bar's
        // progress at 20.
        bar.setOperation(25);
        bar.setDrawProgress(true);
        bar.setProgressValue(20);
        bar.setCustomValue(true);
        // The bar is drawn into an offscreen bitmap of its own size before progress is read, so a
        // value waiting for the next draw is applied.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(20, bar.getProgress());
    }

    @Test
    public void appliedStrokesArePaintedIntoTheSavedPhotoThatTheScreenShows() throws Exception {
        // PNG keeps the pixels exact
        AvatarsApplication.getInstance().getSettings().putInt("EDITOR_OUTPUT_FORMAT", 1);
        // a recreated screen paints on the photo it showed
        PaintActivity activity = open().recreate().get();
        // Idling lets the recreated screen show its photo before that bitmap is kept as before.
        shadowOf(Looper.getMainLooper()).idle();
        final ImageView photoView = activity.findViewById(R.id.photo_view);
        final Bitmap before = shown(photoView);
        DrawView draw = activity.findViewById(R.id.draw_view);
        stroke(draw);
        // Applying shows the progress at once, and the test then waits until the photo view shows
        // a different bitmap object.
        activity.findViewById(R.id.apply_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paint_progress).getVisibility());
        PackTestSupport.await(() -> shown(photoView) != before);

        assertEquals(View.GONE, activity.findViewById(R.id.paint_progress).getVisibility());
        // Once applied, the drawn paths are cleared and the save folder holds exactly one file,
        // whose pixels match what the screen shows.
        assertTrue(draw.getPaintCookies().getPaths().isEmpty());
        File[] saved = new File(AvatarsApplication.getInstance().getSettings().getValue("SAVE_FILE_PATH")).listFiles();
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        assertTrue(photo.sameAs(shown(photoView)));
        // the stroke runs across the middle row
        assertNotEquals(GREY, photo.getPixel(100, 100));
        // Rows 20 and 180 and column 10 lie away from the stroke, so they keep the exact grey.
        assertEquals(GREY, photo.getPixel(100, 20));
        assertEquals(GREY, photo.getPixel(100, 180));
        assertEquals(GREY, photo.getPixel(10, 100));
    }

    @Test
    public void aPhotoFromTheAssetsIsPaintedAndSavedAtItsOwnSize() throws Exception {
        Intent intent = new Intent(AvatarsApplication.getInstance(), PaintActivity.class)
                .putExtra("photo_path", "file:///android_asset/backgrounds/christmas.png");
        PaintActivity activity = Robolectric.buildActivity(PaintActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        stroke(activity.findViewById(R.id.draw_view));
        activity.findViewById(R.id.apply_button).performClick();
        // Saving finishes later, so the test polls until a file appears in the save folder.
        PackTestSupport.await(() -> saved() != null);

        Bitmap photo = BitmapFactory.decodeFile(saved().getPath());
        // The saved photo keeps the asset's own 240 x 120 size.
        assertEquals(240, photo.getWidth());
        assertEquals(120, photo.getHeight());
    }

    private static File saved() {
        File[] files = new File(AvatarsApplication.getInstance().getSettings().getValue("SAVE_FILE_PATH")).listFiles();
        // listFiles gives null when the folder does not exist, and an empty folder also yields
        // null here. Otherwise the first listed file is returned, in no set order.
        return files == null || files.length == 0 ? null : files[0];
    }

    /** The screen opened on a grey 200 x 200 photo file. */
    private static ActivityController<PaintActivity> open() throws Exception {
        // Rewriting picked.png on every call gives each screen the same grey photo.
        File file = new File(AvatarsApplication.getInstance().getCacheDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GREY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(AvatarsApplication.getInstance(), PaintActivity.class)
                .putExtra("photo_path", file.getPath());
        // setup runs the screen up to resumed, and the idle after it lets posted loading work run.
        ActivityController<PaintActivity> controller = Robolectric.buildActivity(PaintActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A stroke across the middle, from a fifth to four fifths of the width. */
    private static void stroke(DrawView draw) {
        // For example, a 400-pixel-wide view gets a stroke from x 80 through 200 to 320 along its
        // middle row.
        float y = draw.getHeight() / 2f;
        touch(draw, MotionEvent.ACTION_DOWN, draw.getWidth() * 0.2f, y);
        touch(draw, MotionEvent.ACTION_MOVE, draw.getWidth() * 0.5f, y);
        touch(draw, MotionEvent.ACTION_MOVE, draw.getWidth() * 0.8f, y);
        touch(draw, MotionEvent.ACTION_UP, draw.getWidth() * 0.8f, y);
    }

    private static void touch(View view, int action, float x, float y) {
        // The down and event times take the current uptime, and the looper is idled after each
        // event so its results are in place before the next.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(ImageView view) {
        // Fails if no image is set, and throws ClassCastException if the drawable is not a
        // BitmapDrawable.
        assertNotNull(view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}

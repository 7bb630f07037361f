/*
 * Provides the helpers shared by the editor tests. They build the intent that opens the editor on
 * an installed pack and a freshly written photo, start the screen, and wait until its main looper
 * and worker go idle. Geometry helpers turn the top sticker's relative place, scale and rotation
 * into view pixels, and touches are dispatched straight to the photo view. Every helper that
 * changes the editor ends in settle, so later reads see finished work.
 */
package com.ixlevia.avatars.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.RotatableBounds;
import com.ixlevia.avatars.ui.activities.EditActivity;
import com.ixlevia.avatars.ui.components.EditPhotoView;
import com.ixlevia.avatars.ui.components.editing.StickerController;
import com.larvalabs.svgandroid.ViewCookies;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Opens the sticker editor the way the app does, on an installed pack and a photo file. */
public final class EditorTestSupport {

    /**
     * Colour the test photo is filled with; tests expect it wherever no sticker or handle is
     * drawn.
     */
    public static final int PHOTO = 0xFF305080;

    /** Pack 104 installed; its theme 200 has templates 100..102 (one sticker each). */
    public static Intent intent(Integer templateId) throws Exception {
        // The pack is installed and loaded before the intent is built, so the editor started from
        // it can find theme 200's templates.
        PackTestSupport.install(104);
        AvatarPackRegistry.getInstance().loadPack(104);
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        File file = new File(AvatarsApplication.getInstance().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(AvatarsApplication.getInstance(), EditActivity.class)
                .putExtra(EditActivity.EXTRA_PHOTO_PATH, file.getAbsolutePath());
        // With a null templateId only the photo path is sent, and the editor opens with no theme
        // or template extras.
        if (templateId != null) {
            intent.putExtra(EditActivity.EXTRA_THEME_ID, 200).putExtra(EditActivity.EXTRA_TEMPLATE_ID, templateId);
        }
        return intent;
    }

    public static EditActivity open(Intent intent, Bundle savedState) throws Exception {
        ActivityController<EditActivity> screen = Robolectric.buildActivity(EditActivity.class, intent);
        // Passing a bundle makes setup hand it to the create and restore steps, as on recreation.
        EditActivity activity = (savedState == null ? screen.setup() : screen.setup(savedState)).get();
        settle(activity);
        return activity;
    }

    public static EditPhotoView view(EditActivity activity) {
        return activity.findViewById(R.id.photo_view);
    }

    public static StickerController controller(EditActivity activity) {
        return view(activity).getStickerController();
    }

    /** Runs the main looper and the editor's worker until both have nothing left to do. */
    public static void settle(EditActivity activity) throws Exception {
        // The worker executor is a private StickerController field read by reflection, so renaming
        // that field breaks every editor test.
        Field field = StickerController.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(controller(activity));
        // Three rounds let work hop between the main looper and the worker more than once, such as
        // a load queued on the worker whose result posts more work.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // the worker's image loads finish on the main looper, so it runs while the worker ends
            Future<?> done = worker.submit(new Runnable() {
                @Override
                public void run() {
                }
            });
            PackTestSupport.await(done::isDone);
        }
        // A final idle runs whatever the last worker round posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Side of the square the sticker places are fractions of: the shown photo's smaller side. */
    public static float side(EditActivity activity) {
        RectF shown = view(activity).getDisplayRect();
        // For example, a photo shown at 600 x 450 gives side 450, so a relX of 0.1 lies 45 pixels
        // right of the shown photo's left edge.
        return Math.min(shown.width(), shown.height());
    }

    /** The top sticker's box in view pixels (unturned), as the stickers are laid on the photo. */
    public static RectF bounds(EditActivity activity) {
        RectF shown = view(activity).getDisplayRect();
        float side = side(activity);
        ViewCookies sticker = last(activity);
        // The size grows as 2 * scale - 1. With relWidth 0.2 and side 450, scale 1 gives 90 pixels
        // and scale 1.5 gives 180.
        float w = sticker.getRelWidth() * side * (2 * sticker.getScaleX() - 1);
        float h = sticker.getRelHeight() * side * (2 * sticker.getScaleY() - 1);
        // The centre comes from the unscaled place, so scaling grows the box evenly about it.
        float cx = shown.left + side * (sticker.getRelX() + sticker.getRelWidth() / 2);
        float cy = shown.top + side * (sticker.getRelY() + sticker.getRelHeight() / 2);
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    /** Corners of the top sticker as turned: top-left (close), top-right (flip), bottom-right
     * (rotate), bottom-left (scale), as x, y pairs. */
    public static float[] corners(EditActivity activity) {
        RectF box = bounds(activity);
        RotatableBounds turned = new RotatableBounds();
        turned.setPoints(box);
        turned.setPivot(box.centerX(), box.centerY());
        // The box's corners turn about its centre by the sticker's rotation, so the handle points
        // follow a turned sticker. Indices 0-1, 2-3, 4-5 and 6-7 hold the four corners in the
        // order given above.
        turned.rotate(last(activity).getRotation());
        return turned.getPoints();
    }

    public static ViewCookies last(EditActivity activity) {
        // The last element of the controller's cookies is the sticker drawn on top.
        return controller(activity).getCookies().lastElement();
    }

    public static int count(EditActivity activity) {
        return controller(activity).getCookies().size();
    }

    public static void touch(EditActivity activity, int action, float x, float y) {
        // Both the down time and the event time are 0, so the view sees no time passing between
        // events.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view(activity).dispatchTouchEvent(event);
        event.recycle();
    }

    /** Presses at (x, y), drags to (x + dx, y + dy) in two moves and lifts after a while. */
    public static void drag(EditActivity activity, float x, float y, float dx, float dy) throws Exception {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(activity, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        // Real time passes only here before the lift, since every event carries time 0.
        Thread.sleep(250);
        touch(activity, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle(activity);
    }

    public static void click(EditActivity activity, int id) throws Exception {
        // performClick runs the view's click listener directly, and settle then waits for any work
        // it starts.
        activity.findViewById(id).performClick();
        settle(activity);
    }

    public static int pixel(EditActivity activity, float x, float y) {
        EditPhotoView view = view(activity);
        // The view is drawn into a bitmap of its own size, so x and y must lie inside the view;
        // they are truncated to whole pixels.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot.getPixel((int) x, (int) y);
    }
}

/*
 * Runs the app under Robolectric as a developer entry point rather than a check. It serves the
 * pack archives, builds the activity chosen by the screen property with the photo property as its
 * photo extra, and lets the main looper run for about a second. It then prints the texts of the
 * visible views and of any dialog still showing. Finally it saves the window as
 * target/<screen>.png and stops the server.
 */
package com.ixlevia.avatars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.media.MediaSessionManager;
import com.ixlevia.avatars.ui.activities.EditActivity;
import com.ixlevia.avatars.ui.activities.HomeActivity;
import com.ixlevia.avatars.ui.activities.PaintActivity;
import com.ixlevia.avatars.ui.activities.ThemesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import cdn.CdnServer;

/**
 * The start, not a test: it does the host's part for the app under Robolectric and asserts
 * nothing (`mvn -B test` leaves it out; README gives the command). It serves the packs with the
 * pack server stand-in, lets the Application start, opens the screen -Dscreen names (home,
 * themes, or edit and paint on the image file -Dphoto names), prints the texts it shows and writes a PNG
 * of its window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void start() throws Exception {
        // The server starts before the activity, so the CDN setting already points at it when the
        // app loads packs.
        CdnServer server = PackTestSupport.serve(PackTestSupport.archives());
        String screen = System.getProperty("screen", "home");
        // Any other value, or a missing one, opens HomeActivity.
        Class<? extends Activity> type = screen.equals("themes") ? ThemesActivity.class
                : screen.equals("paint") ? PaintActivity.class
                : screen.equals("edit") ? EditActivity.class : HomeActivity.class;
        Intent intent = new Intent(AvatarsApplication.getInstance(), type)
                .putExtra(MediaSessionManager.EXTRA_PHOTO_PATH, System.getProperty("photo"));
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // The loop makes 100 rounds of idle plus a 10 ms sleep, about one second, so tasks that
        // other threads post to the main looper get run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        View window = activity.getWindow().getDecorView();
        print(window);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog --");
            print(dialog.getWindow().getDecorView());
        }
        // The size comes from the layout that setup performed; a zero size would make createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- window: " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View view) {
        // Depth-first walk that drops a whole subtree when its root is not VISIBLE and skips empty
        // texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

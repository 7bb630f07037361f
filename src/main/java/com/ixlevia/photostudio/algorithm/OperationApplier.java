/*
 * Changes an int ARGB buffer in place according to the operation's type. Type 28 replays painted
 * strokes through a PathRenderer. Type 25 lays the cached bitmap of the registry item named by the
 * operation's value at full opacity. PHOTO decodes the referenced photo and lays it at the
 * operation's own opacity. drawOver scales the bitmap to the buffer and mixes each channel through
 * blend, and every other type leaves the buffer unchanged.
 */
package com.ixlevia.photostudio.algorithm;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.AvatarPhoto;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PhotoPath;
import com.ixlevia.photostudio.paint.data.PaintCookies;
import com.ixlevia.photostudio.paint.render.PathRenderer;

/**
 * Applies one template operation to a buffer of width x height pixels, in place. It keeps no
 * state, so one applier serves several threads.
 */
public class OperationApplier {

    public void apply(Operation operation, int[] pixels, int width, int height) throws Exception {
        switch (operation.getType()) {
            case 28:
                // run is called directly, so the strokes are drawn before apply returns; the null
                // is the callback, which PixelAlgorithm allows.
                new PathRenderer(null, pixels, (PaintCookies) operation.getValue(), width, height).run();
                break;
            case 25:
                // The sticker's preview as the renderer cached it, fully over the pixels.
                Bitmap preview = AvatarPackRegistry.getInstance().getItem((Integer) operation.getValue()).getBitmap();
                drawOver(preview, 100, pixels, width, height);
                break;
            case Operation.PHOTO:
                PhotoPath photo = (PhotoPath) operation.getValue();
                Bitmap bitmap = AvatarPhoto.open(photo.getPath(), photo.getUri(),
                        AvatarsApplication.getInstance().getContentResolver()).decodeScaled(width, height);
                drawOver(bitmap, operation.getOpacity(), pixels, width, height);
                break;
            default:
                // The shaders (90, 520, 1805 and the resource shader of addShader) have no
                // definition here: they pass the pixels on unchanged.
                break;
        }
    }

    /**
     * Lays the bitmap, scaled to the buffer, over the pixels at opacity percent of its own alpha.
     * A negative opacity (the flags theme passes -10) moves the pixels away from the bitmap by
     * that share.
     */
    private static void drawOver(Bitmap bitmap, int opacity, int[] pixels, int width, int height) {
        // The buffer must hold at least width*height pixels, because the loop below reads and
        // writes that many.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] over = new int[width * height];
        scaled.getPixels(over, 0, width, 0, 0, width, height);
        for (int i = 0; i < width * height; i++) {
            // This is opacity weighted by the bitmap's alpha, in percent: opacity 50 over alpha
            // 128 gives 50*128/255 = 25, and opacity 100 over an opaque pixel gives 100, which
            // replaces that pixel.
            int share = opacity * Color.alpha(over[i]) / 255;
            // Alpha moves toward 255 and not toward the bitmap's alpha, so a positive share only
            // raises opacity.
            pixels[i] = Color.argb(blend(Color.alpha(pixels[i]), 255, share),
                    blend(Color.red(pixels[i]), Color.red(over[i]), share),
                    blend(Color.green(pixels[i]), Color.green(over[i]), share),
                    blend(Color.blue(pixels[i]), Color.blue(over[i]), share));
        }
    }

    private static int blend(int under, int over, int share) {
        // The step is an integer, truncated toward zero and clamped to 0..255: under 100, over 200
        // and share -10 give 100 + 100*-10/100 = 90.
        return Math.max(0, Math.min(255, under + (over - under) * share / 100));
    }
}

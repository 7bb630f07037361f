// Stand-in for the image loader's future target (called by its short name): get() decodes the
// path with BitmapFactory and scales it to the requested size.
package com.bumptech.glide.g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class a_2<R> {

    private static final String ASSET = "file:///android_asset/";

    private final Context context;
    private final String path;
    private final int width;
    private final int height;
    private Bitmap bitmap;

    public a_2(Context context, String path, int width, int height) {
        this.context = context;
        this.path = path;
        this.width = width;
        this.height = height;
    }

    @SuppressWarnings("unchecked")
    public R get() throws IOException {
        Bitmap decoded;
        if (path.startsWith(ASSET)) {
            try (InputStream in = context.getAssets().open(path.substring(ASSET.length()))) {
                decoded = BitmapFactory.decodeStream(in);
            }
        } else {
            decoded = BitmapFactory.decodeFile(path);
        }
        if (decoded == null) {
            throw new IOException("cannot decode " + path);
        }
        bitmap = decoded.getWidth() == width && decoded.getHeight() == height
                ? decoded : Bitmap.createScaledBitmap(decoded, width, height, true);
        return (R) bitmap;
    }

    public void clear() {
        bitmap = null;
    }
}

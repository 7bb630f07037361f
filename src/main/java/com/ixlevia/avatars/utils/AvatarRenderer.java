/*
 * Renders avatar pack previews into square bitmaps of the app's avatar size and shows them in
 * image views. showAvatar finds the background id in a template's operations and gets its
 * StickerPreview. It then either uses the preview's cached bitmap or queues a render on a single
 * background thread. A render draws either one preview image named in the pack's preview list,
 * fitted and centered, or every resource of the preview's groups stacked in order. Each stacked
 * resource is placed by a rectangle parsed from its file name and blended by a Porter-Duff mode
 * named in it. Results go into a cache keyed by view id and into the preview holder, and a
 * main-thread post then sets the holder's bitmap on the view registered under that id.
 */
package com.ixlevia.avatars.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.Resource;
import com.ixlevia.avatars.data.ResourceGroup;
import com.ixlevia.avatars.data.ResourceGroups;
import com.ixlevia.avatars.data.StickerPreview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AvatarRenderer {

    private static final String TAG = AvatarSession.class.getSimpleName();

    private static final AvatarRenderer instance = new AvatarRenderer();

    /**
     * Pack whose preview names layerNames holds; -1 before any pack is loaded.
     */
    private int currentPackId = -1;
    /**
     * Edge of each square rendered bitmap, and the factor that scales parsed rectangles to pixels.
     */
    private int outputSize;
    /**
     * Target length for the shorter side of each decoded layer.
     */
    private int thumbSize;

    private Map<Integer, WeakReference<ImageView>> viewsById;
    /**
     * Keyed by view id, not by template id.
     */
    private Map<Integer, Bitmap> bitmapCache;

    private ExecutorService executor;

    /**
     * Fills each output before layers are drawn, so it shows through transparent areas and stays
     * when a load fails.
     */
    private int backgroundColor;

    private Handler mainHandler;

    // Shared options. Glide starts a request on the main thread with the builder's model at that
    // time, so each load is made on a clone.
    private BitmapRequestBuilder<String, Bitmap> requestBuilder;

    /**
     * Preview file names of pack currentPackId, indexed by a sticker's position in its pack.
     */
    private List<String> layerNames;

    /**
     * Reads a normalized rectangle from the integers between the first underscore and "-min.", or
     * else the first dot, or else the end. Up to four integers become left, top, right and bottom,
     * each divided by 2000, and missing values stay 0. For "bg_100_200_1800_1900-min.png" the
     * result is 0.05, 0.1, 0.9, 0.95. A name without an underscore gives an empty rectangle, which
     * tells callers to fit the layer instead.
     */
    public static RectF parseRect(String resourceName) {
        if (TextUtils.isEmpty(resourceName)) {
            return new RectF();
        }
        RectF result = new RectF();
        int paramStart = resourceName.indexOf("_");
        if (paramStart != -1) {
            int paramEnd = resourceName.indexOf("-min.");
            int dotIndex = resourceName.indexOf(".");
            paramEnd = paramEnd == -1 ? (dotIndex == -1 ? resourceName.length() : dotIndex) : paramEnd;
            String substr = resourceName.substring(paramStart + 1, paramEnd);
            StringTokenizer tokenizer = new StringTokenizer(substr, "_");

            String token;
            int index = 0;
            float[] params = new float[4];
            while (tokenizer.hasMoreTokens()) {
                token = tokenizer.nextToken();
                try {
                    params[index++] = Integer.parseInt(token);
                }
                catch (Exception e) {
                    // Undoes the increment, so a non-integer token such as part of a blend mode
                    // name takes no slot. Once four slots are full, the out-of-bounds store also
                    // lands here, so later integers are ignored.
                    index--;
                }
            }
            float maxSize = 2000f;
            result.set(params[0] / maxSize, params[1] / maxSize, params[2] / maxSize, params[3] / maxSize);
            // A degenerate result, where right is not past left or bottom is not past top, is
            // reset to all zeros.
            if (result.isEmpty()) {
                result.setEmpty();
            }
        }
        return result;
    }

    private AvatarRenderer() {
        outputSize = AvatarsApplication.getAvatarSize();
        thumbSize = AvatarsApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.preview_thumb_size);
        viewsById = new HashMap<Integer, WeakReference<ImageView>>();
        // Renders fill the cache on the executor while showAvatar reads it on the main thread.
        bitmapCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        backgroundColor = AvatarsApplication.getInstance().getResources().getColor(R.color.preview_background);
        requestBuilder = Glide.with(AvatarsApplication.getInstance())
                .fromString()
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    public static AvatarRenderer getInstance() {
        return instance;
    }

    /**
     * Runs on the executor thread and blocks while each layer loads.
     */
    private void renderLayers(ResourceGroups groups, StickerPreview holder, int viewId) {
        String packagePath = holder.getPath();

        ArrayList<ImageLayer> layers = new ArrayList<ImageLayer>();
        final ArrayList<Resource> resources = new ArrayList<Resource>();
        // Resources are flattened in group order, and that is the drawing order, so later
        // resources paint over earlier ones.
        for (ResourceGroup rg : groups.getGroups()) {
            resources.addAll(rg.getResources());
        }

        for (Resource layer : resources) {
            String layerName = layer.getName();

            BitmapFactory.Options options = AvatarBitmapUtils.createSampleOptionsSized(packagePath + layerName, thumbSize, thumbSize);
            // The smaller ratio makes the shorter side equal thumbSize and keeps the aspect. For
            // example, a 400x200 image with thumbSize 100 has ratios 4 and 2, so it loads at
            // 200x100.
            float xRatio = ((float)options.outWidth / thumbSize);
            float yRatio = ((float)options.outHeight / thumbSize);
            float ratio = Math.min(xRatio, yRatio);

            int width = (int) (options.outWidth / ratio);
            int height = (int) (options.outHeight / ratio);


            // Every layer's load is requested here, before any is drawn; the drawing loop then
            // waits on them in order.
            FutureTarget<Bitmap> request = requestBuilder.clone().load(packagePath + layerName).into(width, height);

            PorterDuff.Mode blendMode = null;
            // The longest mode whose lowercase name occurs in the file name wins, so a name
            // containing "src_over" resolves to SRC_OVER rather than SRC. No match leaves null.
            for (PorterDuff.Mode mode : PorterDuff.Mode.values()) {
                if (layerName.contains(mode.toString().toLowerCase())
                        && (blendMode == null || mode.toString().length() > blendMode.toString().length())) {
                    blendMode = mode;
                }
            }


            layers.add(new ImageLayer(layerName, request, blendMode));
        }
        Matrix matrix = new Matrix();
        RectF outputRect = new RectF(0, 0, outputSize, outputSize);


        Bitmap output = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(backgroundColor);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


        for (ImageLayer layer : layers) {
            try {
                final PorterDuff.Mode blendMode = layer.blendMode;
                // get blocks until the load finishes. If it fails it throws, this layer is
                // skipped, and the remaining layers are still drawn.
                final Bitmap bmp = layer.bitmapRequest.get();

                // prepare layer

                RectF rect = parseRect(layer.resourceName);
                if (rect.isEmpty()) {
                    // fit to outputSize
                    rect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                    // The layer is scaled to fit the square and centered. For example, a 200x100
                    // bitmap on a 500 output maps to (0, 125, 500, 375).
                    matrix.setRectToRect(rect, outputRect, Matrix.ScaleToFit.CENTER);
                    matrix.mapRect(rect);
                }
                else {
                    // scale by output size
                    rect.left *= outputSize;
                    // The normalized values become pixels; 0.05 on a 500 output gives 25.
                    rect.top *= outputSize;
                    rect.right *= outputSize;
                    rect.bottom *= outputSize;
                }
                // The mode is set for every layer, so a layer without a mode name draws with plain
                // source-over rather than the previous layer's mode.
                paint.setXfermode(blendMode != null ? new PorterDuffXfermode(blendMode) : null);

                canvas.drawBitmap(bmp, null, rect, paint);

                // Releases the request's resources once the bitmap has been drawn.
                Glide.clear(layer.bitmapRequest);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // showAvatar's later calls and the posted callback read the result from both of these
        // places.
        bitmapCache.put(viewId, output);
        holder.cacheBitmap(output);
    }

    /**
     * Uses the same sizing and loading as one layer of renderLayers, but the single image is
     * always fitted and centered and drawn with no blend mode. A failed load still caches an
     * output holding only the background color.
     */
    private void renderSingleLayer(StickerPreview holder, String layerName, int viewId) {
        String packagePath = holder.getPath();

        BitmapFactory.Options options = AvatarBitmapUtils.createSampleOptionsSized(packagePath + layerName, thumbSize, thumbSize);
        float xRatio = ((float)options.outWidth / thumbSize);
        float yRatio = ((float)options.outHeight / thumbSize);
        float ratio = Math.min(xRatio, yRatio);

        int width = (int) (options.outWidth / ratio);
        int height = (int) (options.outHeight / ratio);


        FutureTarget<Bitmap> request = requestBuilder.clone().load(packagePath + layerName).into(width, height);


        Matrix matrix = new Matrix();
        RectF outputRect = new RectF(0, 0, outputSize, outputSize);


        Bitmap output = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(backgroundColor);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);


        try {
            final Bitmap bmp = request.get();

            // prepare layer

            RectF rect = new RectF();

                // fit to outputSize
                rect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                matrix.setRectToRect(rect, outputRect, Matrix.ScaleToFit.CENTER);
                matrix.mapRect(rect);

            canvas.drawBitmap(bmp, null, rect, paint);

            Glide.clear(request);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        bitmapCache.put(viewId, output);
        holder.cacheBitmap(output);
    }

    /**
     * Pairs a layer's file name with its pending load and the blend mode parsed from that name.
     */
    private class ImageLayer {
        String resourceName;
        FutureTarget<Bitmap> bitmapRequest;
        PorterDuff.Mode blendMode;

        ImageLayer(String resourceName, FutureTarget<Bitmap> bitmapRequest, PorterDuff.Mode blendMode) {
            this.resourceName = resourceName;
            this.bitmapRequest = bitmapRequest;
            this.blendMode = blendMode;
        }
    }

    public void showAvatar(final ImageView imageView, final AvatarTemplate template) {
        final int viewId = imageView.getId();
        // A hit depends on the view id alone, so a view shows whatever bitmap was last stored for
        // its id, whatever template is passed.
        if (bitmapCache.containsKey(viewId)) {
            imageView.setImageBitmap(bitmapCache.get(viewId));
        }
        else {
            Vector<Operation> operations = template.getOperations();
            // With no operations, nothing is shown or queued.
            if (operations.isEmpty()) {
                return;
            }

            // get background id


            int backgroundId = -1;
            // The value of the first operation of type 25 is used as the background id; it stays
            // -1 if there is none.
            for (Operation op : operations) {
                if (op.getType() == 25) {
                    backgroundId = (Integer) op.getValue();
                    break;
                }
            }

            final StickerPreview holder = AvatarPackRegistry.getInstance().getItem(backgroundId);

            if (holder == null) {
                return;
            }

            // The view is registered before the render is queued so the posted callback can find
            // it. A later call with the same id replaces it, and the result goes to the newer
            // view. The registry holds it weakly, so a closed screen's views are not kept.
            viewsById.put(viewId, new WeakReference<ImageView>(imageView));

            // A preview that was already rendered is reused without queuing work, and it is also
            // stored under this view id.
            if (holder.isCached()) {
                Bitmap output = holder.getBitmap();
                bitmapCache.put(viewId, output);
                imageView.setImageBitmap(output);
            }
            else {
                try {

                    // The preview list is fetched again only when the pack changes.
                    if (currentPackId != template.getPackId()) {
                        layerNames = PackageRepository.getInstance().getPackage(template.getPackId()).getPreviews();
                        currentPackId = template.getPackId();
                    }

                    // The sticker's position in its pack selects its preview name.
                    final int index = AvatarPackRegistry.getInstance().indexInPack(backgroundId);

                    // If a name exists at that position, one preview image is rendered; otherwise
                    // the preview's resource groups are composed layer by layer.
                    if (layerNames != null && layerNames.size() > index) {

                        final String layerName = layerNames.get(index);
                        Runnable renderTask = new Runnable() {
                            @Override
                            public void run() {
                                renderSingleLayer(holder, layerName, viewId);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sets the bitmap the render just stored on the view now
                                        // registered under this id, if that view is still alive.
                                        ImageView iv = viewsById.get(viewId).get();
                                        if (iv != null) {
                                            iv.setImageBitmap(holder.getBitmap());
                                        }
                                    }
                                });
                            }
                        };
                        // The single-thread executor runs renders one at a time, in the order they
                        // were submitted.
                        executor.execute(renderTask);
                    }
                    else {
                        Runnable renderTask = new Runnable() {
                            @Override
                            public void run() {
                                ResourceGroups groups = holder.getGroup();
                                renderLayers(groups, holder, viewId);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView iv = viewsById.get(viewId).get();
                                        if (iv != null) {
                                            iv.setImageBitmap(holder.getBitmap());
                                        }
                                    }
                                });
                            }
                        };
                        executor.execute(renderTask);
                    }
                }
                catch (Exception e) {
                    // An exception during the pack lookup is printed, and the view is left as it
                    // was.
                    e.printStackTrace();
                }
            }
        }
    }

}

/*
 * Supplies brush preview bitmaps to ImageViews whose view id is the id of a BrushLibrary brush.
 * loadPreview first checks an in-memory Hashtable, then the brush's disk cache. If neither has the
 * bitmap, it queues the view and notifies the worker thread that the private constructor starts.
 * run takes the queue head, draws it with renderBrush, stores the bitmap in the disk and memory
 * caches, registers it with BitmapRecycler and posts it to the view. renderBrush is static and can
 * also be called on its own.
 */
package com.ixlevia.photostudio.paint;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.widget.ImageView;

import com.ixlevia.photostudio.graphics.BitmapRecycler;

import java.util.Hashtable;
import java.util.Vector;

public class BrushPreviewLoader implements Runnable {
	private static BrushPreviewLoader instance;
	private Hashtable<Integer, Bitmap> bitmapCache = new Hashtable<Integer, Bitmap>();
	private Vector<ImageView> pendingViews = new Vector<ImageView>();
	private boolean stopped;

	private BrushPreviewLoader() {
		new Thread(this).start();
	}

	/**
	 * A brush with its own bitmap is scaled to size by size. Any other brush becomes a circle of
	 * diameter sz in the centre of a baseSize square, white unless transparent is set.
	 */
	public static Bitmap renderBrush(Brush brush, boolean transparent) {
		Bitmap bmp;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		float sz = brush.getSize();
		
		if (brush.getBitmap() != null) {
			bmp = Bitmap.createScaledBitmap(brush.getBitmap(), (int) brush.getSize(),
					(int) sz, false);
		} else {
			if (brush.isBlurred()) {
				MaskFilter filt = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
				paint.setMaskFilter(filt);
				// This keeps the 8 px blur inside the square: with baseSize 100 and size 95, 95 +
				// 8 > 100, so the diameter drops to 79.
				if ((sz + 8) > Brush.baseSize) {
					sz -= 16;
				}
			}
			bmp = Bitmap.createBitmap((int) Brush.baseSize, (int) Brush.baseSize,
					Bitmap.Config.ARGB_8888);
			if (!transparent) {
				bmp.eraseColor(Color.WHITE);
			}
			Canvas cnv = new Canvas(bmp);
			paint.setColor(brush.getColor());
			cnv.drawCircle(Brush.baseSize / 2, Brush.baseSize / 2, sz / 2, paint);
		}
		return bmp;
	}

	public static BrushPreviewLoader getInstance() {
		if (instance == null)
			instance = new BrushPreviewLoader();

		return instance;
	}

	public void loadPreview(ImageView view) {
		// The view id is the key for both the memory cache and the brush lookup.
		if (bitmapCache.containsKey(view.getId())) {
			view.setImageBitmap(bitmapCache.get(view.getId()));
		} else if (BrushLibrary.getInstance().getBrush(view.getId()).isCached()) {
			Bitmap cachedBmp = BrushLibrary.getInstance().getBrush(view.getId())
					.getCachedBitmap();
			if (cachedBmp != null) {
				view.setImageBitmap(cachedBmp);
				bitmapCache.put(view.getId(), cachedBmp);
				BitmapRecycler.register(cachedBmp);
			}
		} else {
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			pendingViews.addElement(view);
			// notify needs the monitor that run waits on.
			synchronized (this) {
				notify();
			}
		}
	}

	@Override
	public void run() {
		while (!stopped) {
			// Loops so a wake-up with an empty queue goes back to waiting. The queue is checked
			// under the monitor, so a notify between the check and the wait is not lost.
			synchronized (this) {
				while (pendingViews.size() == 0) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// A wake-up after stop ends the thread before any further rendering.
			if (stopped)
				return;

			ImageView iv = pendingViews.elementAt(0);
			final Brush brush = BrushLibrary.getInstance().getBrush(iv.getId());
			final Bitmap bmp = renderBrush(brush, false);
			brush.cacheBitmap(bmp);
			BitmapRecycler.register(bmp);
			bitmapCache.put(iv.getId(), bmp);
			if (!pendingViews.isEmpty()) {
				pendingViews.remove(0);
				// The bitmap is set through post because views may only be touched on their UI
				// thread.
				iv.post(new Runnable() {
					@Override
					public void run() {
						iv.setImageBitmap(bmp);
						iv.invalidate();
					}
				});
			}
		}

	}
}

/*
 * Wraps one source image that may come from a content URI, a bundled asset path or a plain file
 * path, and keeps a single working bitmap for it. Opening reads only the image bounds; pixels are
 * decoded later by scaleTo, which swaps the held bitmap through BitmapRecycler. setBitmap writes
 * new content into the held bitmap, copying pixels in place when sizes match, and applyOrientation
 * uses it to rotate by the EXIF angle stored by readOrientation. recycle releases the bitmap and
 * clears the shared TemplateHistory.
 */
package com.ixlevia.avatars.data;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.utils.IntBufferPool;
import com.ixlevia.avatars.utils.TemplateHistory;
import com.ixlevia.photostudio.graphics.BitmapRecycler;
import com.ixlevia.photostudio.graphics.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AvatarPhoto {
// ------Поля обьекта------	
	
	private int width;
	
	private int height;
	
	/**
	 * Source size read from the image header when opened; width and height start equal to it and
	 * change only through their setters.
	 */
	private int originalWidth;
	
	private int originalHeight;
	
	private List<AvatarTemplate> templates;
	
	private String uri;
	
	private String path;
	
	private ContentResolver resolver;
	
	private Bitmap bitmap;
	
	/**
	 * Set by setBitmap when a different bitmap overwrites or replaces the held one; nothing here
	 * clears it.
	 */
	private boolean modified;
	
	/**
	 * EXIF orientation code; 0 until readOrientation or resetOrientation sets it.
	 */
	private int orientation;
	
	
	private AvatarPhoto(String path, String uri, ContentResolver resolver) {
		templates = new ArrayList<AvatarTemplate>();
		this.path = path;
		this.uri = uri;
		this.resolver = resolver;
		
		loadBounds();
	}
	
	public static Bitmap decodeBitmap(String path, String uri, ContentResolver resolver, BitmapFactory.Options options) {
		if (!TextUtils.isEmpty(uri)) {
			try (InputStream stream = resolver.openInputStream(Uri.parse(uri))) {
				return BitmapFactory.decodeStream(stream, null, options);
			} catch (Exception e) {				
			}
		}
		
		if ((path != null) && path.contains("file:///android_asset/")) {
			try {
				int start = path.indexOf("file:///android_asset/");
				String assetPath = path.substring(start + "file:///android_asset/".length());
				AssetManager assets = AvatarsApplication.getInstance().getAssets();
				try (InputStream in = assets.open(assetPath)) {
					return BitmapFactory.decodeStream(in, null, options);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return BitmapFactory.decodeFile(path, options);
	}
	
	public static AvatarPhoto open(String path, String uri, ContentResolver contentResolver) {		
		return new AvatarPhoto(path, uri, contentResolver);
	}
	
	public static boolean isDecodable(Uri uri, ContentResolver contentResolver) {
		boolean result = true;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (InputStream stream = contentResolver.openInputStream(uri)) {
			BitmapFactory.decodeStream(stream, null, options);
			// A header-only decode; any open or read exception, or a non-positive width or height,
			// counts as not decodable.
			if (!(options.outWidth > 0 && options.outHeight > 0)) {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	private void loadBounds() {
		// Bounds-only decode, so no pixel memory is used; bitmap stays null until scaleTo or
		// setBitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decodeBitmap(path, uri, resolver, options);
		originalWidth = options.outWidth;
		originalHeight = options.outHeight;
		width = originalWidth;
		height = originalHeight;
	}
		
	/**
	 * Releases the held bitmap first, then replaces it with a fresh w×h decode of the source. When
	 * the decode throws, no bitmap is held.
	 */
	public Bitmap scaleTo(int w, int h) throws Exception {
		BitmapRecycler.release(bitmap);
		bitmap = null;
		bitmap = decodeScaled(w, h);
		BitmapRecycler.register(bitmap);
		return bitmap;
	}
	//--------------------Геттеры и сеттеры------------------
	public List<AvatarTemplate> getTemplates() {
		return templates;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Three cases: with nothing held, a mutable ARGB_8888 copy is made, neither registered nor
	 * marking modified; a same-size mutable holder is overwritten pixel by pixel; otherwise the
	 * holder is released and replaced by a registered copy. Passing the held bitmap itself does
	 * nothing, and the caller keeps the bitmap it passed.
	 */
	public void setBitmap(Bitmap bitmap, int[] pixels) {
		if (bitmap == null) {
			return;
		}
		if (this.bitmap == null) {
			this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else if (this.bitmap != bitmap) {
			if (this.bitmap.isMutable() && this.bitmap.getWidth() == bitmap.getWidth() && this.bitmap.getHeight() == bitmap.getHeight()) {
				// E.g. a 100×80 bitmap needs 8000 ints; a null or shorter buffer is replaced by a
				// new array.
				if (pixels == null || pixels.length < bitmap.getWidth() * bitmap.getHeight()) {
					pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				}
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				this.bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			} else {				
				BitmapRecycler.release(this.bitmap);
				this.bitmap = BitmapUtils.copy(bitmap);
				BitmapRecycler.register(this.bitmap);
			}			
			modified = true;
		}
	}
	
	public void addTemplate(AvatarTemplate template) {
		templates.add(template);
	}
	
	public void addTemplates(List<AvatarTemplate> list) {
		for (int i = 0; i < list.size(); i++) {
			templates.add(list.get(i));
		}
	}
	
	public int getOrientation() {
		return orientation;
	}

	public Bitmap decodeScaled(int w, int h) throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// Integer ratio of source width to w, so a 4000-pixel source requested at 1000 decodes at
		// roughly quarter size before exact scaling; a w of 0 throws ArithmeticException here.
		options.inSampleSize = getOriginalWidth() / w;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inPreferQualityOverSpeed = true;
		
		Bitmap original = decodeBitmap(path, uri, resolver, options);
		if (original == null) {
			throw new Exception("Can't open file, path: " + path);
		}
		
		Bitmap scaled;
		if (original.getWidth() != w || original.getHeight() != h) {
			// The intermediate decode is registered only while createScaledBitmap runs and
			// released right after, so only the returned bitmap is left for the caller.
			BitmapRecycler.register(original);
			scaled = Bitmap.createScaledBitmap(original, w, h, true);
			BitmapRecycler.release(original);
		} else {
			scaled = original;
		}
		
		if (scaled == null) {
			throw new Exception("Can't create scaled bitmap path: " + path + " w = " + w + " h = " + h);
		}
		
		return scaled;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public void resetOrientation() {
		this.orientation = ExifInterface.ORIENTATION_NORMAL;
	}
	
	/**
	 * Only paths whose extension is "jpg" in any case are read through EXIF; other paths, a
	 * missing tag or a read error give 1, normal. The result is both stored and returned.
	 */
	public int readOrientation() {
		String tag = "1";
		if (!TextUtils.isEmpty(path)) {
			int index = path.lastIndexOf(".");
			// With no dot, lastIndexOf gives -1 and ext becomes the whole path.
			String ext = path.substring(index + 1, path.length());
			if (ext.equalsIgnoreCase("jpg")) {
				try {
					ExifInterface exif = new ExifInterface(path);
					tag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
					if (tag == null) {
						tag = "1";
					}
				} catch (Exception e) {
					if (tag == null) {
						tag = "1";
					}
				}
			}
		}
		return orientation = Integer.parseInt(tag);
	}
	
	/**
	 * Needs a held bitmap when orientation is 90, 180 or 270; any other code leaves it unchanged.
	 * The rotated temporary is copied in by setBitmap and then recycled; for 90 and 270 on a
	 * non-square image the size swaps, so setBitmap replaces the holder instead of copying in
	 * place.
	 */
	public void applyOrientation() {
		Matrix matrix;
		Bitmap bmp = null;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			matrix = new Matrix();
			matrix.postRotate(270, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			setBitmap(bmp, null);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			matrix = new Matrix();
			matrix.postRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			setBitmap(bmp, null);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			matrix = new Matrix();
			matrix.postRotate(180, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			setBitmap(bmp, null);
		}
		if (bmp != null) {
			bmp.recycle();
		}
	}

	public void recycle() {
		if (bitmap != null) {
			BitmapRecycler.release(bitmap);
			bitmap = null;
		}
		// Also clears the singleton TemplateHistory, state that reaches beyond this photo.
		TemplateHistory.getInstance().clearHistory();
	}

	public int getOriginalWidth() {
		return originalWidth;
	}

	public int getOriginalHeight() {
		return originalHeight;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}

	public int[] getPixels() {
		// Fills an array from IntBufferPool.getSharedArray instead of allocating; throws when no
		// bitmap is held.
		int[] result = IntBufferPool.getSharedArray(bitmap.getWidth() * bitmap.getHeight());
		bitmap.getPixels(result, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return result;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public boolean isSquare() {
		// Compares the source size, not the current width and height.
		return originalWidth == originalHeight;
	}
}

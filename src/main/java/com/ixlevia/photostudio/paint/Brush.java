/*
 * Keeps the settings of one paint brush and reads and writes its rendered preview in one disk
 * bitmap cache that all brushes share. The static block creates that cache with a size of
 * 1024*1024 in the "brushs" cache directory when the class loads. Each instance uses
 * String.valueOf(id) as its cache key through storeCached and loadCached. Identity rests only on
 * id: equals and hashCode ignore size, color and the other fields.
 */
package com.ixlevia.photostudio.paint;

import android.graphics.Bitmap;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.utils.DiskBitmapCache;

import java.io.File;

public class Brush {
	/**
	 * Read once at class load; BrushLibrary derives brush sizes from it and BrushPreviewLoader
	 * uses it as the side of every drawn preview.
	 */
	public static float baseSize = AvatarsApplication.getBrushPreviewSize();
	private int id;
	private float size;
	private Bitmap bitmap;
	private int alpha;
	private int color;
	private boolean cacheable;
	private boolean blurred;

	private static DiskBitmapCache cache;
	
	static {
		AvatarsApplication.getInstance();
		File cacheDir = DiskBitmapCache.getCacheFile(AvatarsApplication.getInstance(), "brushs");
		cache = DiskBitmapCache.create(AvatarsApplication.getInstance(), cacheDir, 1024*1024);
	}
	
	public Brush(int id, float size, Bitmap bitmap, int alpha, int color,
			boolean cacheable, boolean blurred) {
		this.id = id;
		this.size = size;
		this.bitmap = bitmap;
		this.alpha = alpha;
		this.color = color;
		this.cacheable = cacheable;
		this.blurred = blurred;
	}
	
	public static Bitmap loadCached(String url) {
		// A null cache makes every lookup a miss rather than an exception.
		if (cache != null) {
			return cache.get(url);
		} else {
			return null;
		}
	}
	
	public static void storeCached(String url, Bitmap bitmap) {
		// The first bitmap stored under a key stays, and later calls with the same key do not
		// overwrite it.
		if (cache != null && !cache.contains(url)) {
			cache.put(url, bitmap);
		}
	}

	public void cacheBitmap(Bitmap bmp) {
		if (bmp != null) {
			storeCached(String.valueOf(id), bmp);
		}
	}
	
	public boolean isCached() {
		if (cache != null) {
			return (cache.contains(String.valueOf(id)));
		} else {
			return false;
		}
	}
	
	public Bitmap getCachedBitmap() {
		return loadCached(String.valueOf(id));
	}
	
	public float getSize() {
		return size;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getColor() {
		return color;
	}

    /**
     * Two brushes with the same id but different size or color count as equal, which matches
     * hashCode returning the id.
     */
    @Override
    public boolean equals(Object o) {
    	if (this == o)
    		return true;
    	if (o == null || getClass() != o.getClass())
    		return false;
    	
    	Brush other = (Brush) o;
    	return id == other.id;
    }

    public int getId() {
    	return id;
    }

	public boolean isBlurred() {
		return blurred;
	}

	@Override
	public int hashCode() {
		return id;
	}
}

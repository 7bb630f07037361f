/*
 * One sticker preview entry: its id, pack, base path, resource groups and premium flag, with its
 * image held in a disk cache shared by all entries under "stickers_preview". Bitmaps are stored
 * and read under the decimal id string, so cacheBitmap, getBitmap, isCached and evictPreview all
 * address the same entry.
 */
package com.ixlevia.avatars.data;

import android.graphics.Bitmap;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.utils.DiskBitmapCache;

import java.io.File;

public class StickerPreview {
	
	private int packId;
	private String path;
	private ResourceGroups group;
	private int id;

	private boolean premium;
	/**
	 * Created once in the static initializer; every static helper checks it for null before use.
	 */
	private static DiskBitmapCache cache;
	
	public static Bitmap getCachedBitmap(String key) {
		return cache != null ? cache.get(key) : null;
	}
	
	public static void evictPreview(int id) {
		if (cache != null) {
			cache.removeFromDirectory(DiskBitmapCache.getCacheFile(AvatarsApplication.getInstance(), "stickers_preview"), String.valueOf(id));
		}
	}
	
	static {
		File dir = DiskBitmapCache.getCacheFile(AvatarsApplication.getInstance(), "stickers_preview");
		// Limit is 15 × 1024 × 1024 = 15,728,640 bytes.
		cache = DiskBitmapCache.create(AvatarsApplication.getInstance(), dir, 15 * 1024 * 1024);
	}

	public StickerPreview(int id, String path, ResourceGroups group, int packId, boolean premium) {
		this.id = id;
		this.packId = packId;
		this.path = path;
		this.group = group;
		this.premium = premium;
	}
	
	public static void cachePreview(String key, Bitmap src) {
		// An existing key is kept, so a newer bitmap for the same id is not written.
		if (cache != null && !cache.contains(key)) {
			cache.put(key, src);
		}
	}
	
	public ResourceGroups getGroup() {
		return group;
	}

	public void cacheBitmap(Bitmap bmp) {
		if (bmp != null) {
			StickerPreview.cachePreview(String.valueOf(id), bmp);
		}
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean isCached() {
		return cache != null ? cache.contains(String.valueOf(id)) : false;	
	}
	
	public Bitmap getBitmap() {
		return getCachedBitmap(String.valueOf(id));
	}
	
	public int getId() {
		return id;
	}
	
	public int getPackId() {
		return packId;
	}
	
	public boolean isPremium() {
		return premium;
	}
}

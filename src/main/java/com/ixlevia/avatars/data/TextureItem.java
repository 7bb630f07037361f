/*
 * One texture entry: id, owning pack, file name and full path, the package path joined directly to
 * the file name. Thumbnails live in a 10 MB disk cache under "tex_thumbnails2" shared by all
 * items; the static initializer first deletes any "tex_thumbnails" directory, ignoring failures.
 * Equality and hash use only id and pack.
 */
package com.ixlevia.avatars.data;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.utils.DiskBitmapCache;
import com.ixlevia.avatars.utils.FileUtils;

import java.io.File;

public class TextureItem {

	private int id;
	private String path;
	private String name;
	private int pack;
	private boolean big;
	
	private static DiskBitmapCache cache;
	
	static {
		try {
			File oldThumbDir = DiskBitmapCache.getCacheFile(AvatarsApplication.getInstance(), "tex_thumbnails");
			if (oldThumbDir.exists()) {
				FileUtils.deleteRecursively(oldThumbDir);
			}
		} catch (Exception e) {}
		File thumbDir = DiskBitmapCache.getCacheFile(AvatarsApplication.getInstance(), "tex_thumbnails2");
		cache = DiskBitmapCache.create(AvatarsApplication.getInstance(), thumbDir, 10 * 1024 * 1024);
	}
	
	public TextureItem(int id, String packagePath, String fileName, int pack) {
		this.id = id;
		this.pack = pack;
		// No separator is added, so packagePath must end with "/", as the registries build it.
		this.path = packagePath + fileName;
		this.name = fileName;
	}
	
	public static void evictThumbnail(int id) {
		if (cache != null) {
			// Removes the file named by the decimal id from the same directory the cache was
			// created on.
			cache.removeFromDirectory(DiskBitmapCache.getCacheFile(AvatarsApplication.getInstance(), "tex_thumbnails2"), String.valueOf(id));
		}
	}
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	
	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}
		if (another == null) {
			return false;
		}
		if (getClass() != another.getClass()) {
			return false;
		}
		TextureItem other = (TextureItem) another;
		if (id != other.id) {
			return false;
		}
		if (pack != other.pack) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// E.g. id 100 in pack 100 gives (100 + 31) × 31 + 100 = 4161.
		int result = id + 31;
		result = 31 * result + pack;
		return result;
	}
	
	@Override
	public String toString() {
		return "Texture [id=" + id + ", pack=" + pack + ", path=" + path + ", big=" + big + "]";
	}
}

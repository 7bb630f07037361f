/*
 * Singleton table of flag textures keyed by item id, built from the one registered pack, 100,
 * whose items take ids 100 to 195. At construction it loads each installed pack in
 * PackageRepository.defaultIds, and each resource group becomes a TextureItem named after its
 * first resource. getFlagName, getFolderName and getFlagPath resolve an id in that span directly
 * from the package's file groups, whatever is loaded. unloadPack removes the ids and evicts their
 * cached thumbnails.
 */
package com.ixlevia.avatars.data;

import java.util.HashMap;
import java.util.List;

public class FlagRegistry {
	private HashMap<Integer, int[]> packRanges;
	
	private HashMap<Integer, TextureItem> items;

	private static final FlagRegistry INSTANCE = new FlagRegistry();
	
	private FlagRegistry() {
		packRanges = new HashMap<Integer, int[]>();
		packRanges.put(100, new int[] {100, 195});
		
		// Must be created before preloadPacks, which fills it.
		items = new HashMap<Integer, TextureItem>();
		preloadPacks();
	}
	
	public static FlagRegistry getInstance() {
		return INSTANCE;
	}
	
	private void loadPackItems(int startId, int id) {
		PackageInfo packageInfo = PackageRepository.getInstance().getPackage(id);
        List<ResourceGroups> packWithTextures =  packageInfo.getFileGroups();
        
        String path = packageInfo.getPackagePath() + packageInfo.getSku() + "/";
        
        for (ResourceGroups g : packWithTextures) {
        	// Only the first resource of the group's first entry names the texture.
        	TextureItem item = new TextureItem(startId++, path, g.getGroup(0).getResourceName(0), id);
        	putItem(item);
        }
	}
	
	protected void removeItem(int id) {
		if (items.containsKey(id)) {
			items.remove(id);
			TextureItem.evictThumbnail(id);
		}
	}
	
	protected void putItem(TextureItem item) {
        // The first entry for an id wins; reloading does not overwrite it.
        if (!items.containsKey(item.getId())) {
        	items.put(item.getId(), item);
        }
    }

	
	private void preloadPacks() {
		for (int id : PackageRepository.defaultIds) {
			if (PackageRepository.getInstance().isInstalled(id)) {
				loadPack(id);
			}
		}
	}
	
	public TextureItem getItem(int index) {
		return items.get(index);
	}
	
	public void loadPack(int id) {
		int[] range = packRanges.get(id);
		if (range == null) {
			throw new AssertionError("Please add parameters for pack: " + id);
		}
		loadPackItems(range[0], id);
	}
	
	public int[] getRange(int id) {
		return packRanges.get(id);
	}
	
	public String getFlagName(int index) {
		if (index >= 100 && index <= 195) {
			PackageInfo packageInfo = PackageRepository.getInstance().getPackage(100);
	        List<ResourceGroups> packWithTextures =  packageInfo.getFileGroups();
	        // Group position is index minus 100, so id 105 maps to the sixth file group; an index
	        // past the group count throws from List.get.
	        ResourceGroups g = packWithTextures.get(index - 100);
	        return g.getGroup(0).getResourceName(0);
		}
		return null;
	}
	
	public String getFolderName(int index) {
		return index >= 100 && index <= 195 ? "flags" : null;
	}
	
	/**
	 * Built as package path + "flags/" + flag name. Returns null when no package has the folder's
	 * sku or the flag has no name.
	 */
	public String getFlagPath(int index) {
		String folder = getFolderName(index);
		String path = null;
		// The package is looked up by the folder name "flags" as its sku, not by pack id.
		PackageInfo info = PackageRepository.getInstance().findBySku(folder);
		if (info != null) {
			try {
				path = info.getPackagePath();
				path = path + folder + "/" + getFlagName(index);
			} catch (Exception e) {
				// A name lookup that throws, e.g. too few groups, yields null instead of
				// propagating.
				path = null;
			}
		}
		return path;
	}

	public void unloadPack(int id) {
		// Unknown ids are ignored, unlike loadPack which throws.
		int[] range = packRanges.get(id);
		if (range == null) {
			return;
		}
		for (int i = range[0]; i <= range[1]; i++) {
			removeItem(i);
		}
	}

}

/*
 * Maps sticker pack ids to fixed, inclusive item-id ranges and keeps a singleton table of
 * StickerPreview entries keyed by item id. At construction it loads every installed pack listed in
 * PackageRepository.homeIds, numbering each pack's resource groups upward from its range start.
 * unloadPack drops every id in the range and evicts the cached preview image for each.
 * findPackForItem and indexInPack turn an item id back into its pack and its offset within that
 * pack.
 */
package com.ixlevia.avatars.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarPackRegistry {
	private static final AvatarPackRegistry INSTANCE = new AvatarPackRegistry();
	/**
	 * Pack id to {first, last} item id, both ends inclusive; a pack with no entry here cannot be
	 * loaded.
	 */
	private HashMap<Integer, int[]> packRanges;
	
	private HashMap<Integer, StickerPreview> items;
	
	private AvatarPackRegistry() {
		packRanges = new HashMap<>();
		packRanges.put(104, new int[] {100, 115});
		packRanges.put(105, new int[] {200, 211});
		packRanges.put(106, new int[] {300, 316});
		packRanges.put(108, new int[] {500, 511});
		packRanges.put(109, new int[] {600, 618});
		packRanges.put(110, new int[] {700, 713});
		packRanges.put(111, new int[] {800, 813});
		packRanges.put(112, new int[] {900, 915});
		packRanges.put(113, new int[] {1000, 1011});
		packRanges.put(114, new int[] {1100, 1124});
		packRanges.put(115, new int[] {1200, 1225});
		packRanges.put(116, new int[] {1300, 1311});
		packRanges.put(117, new int[] {1400, 1411});
		packRanges.put(118, new int[] {1500, 1511});
		packRanges.put(119, new int[] {1600, 1613});
		packRanges.put(120, new int[] {1700, 1711});
		packRanges.put(121, new int[] {1800, 1811});
		packRanges.put(122, new int[] {1900, 1919});
		packRanges.put(123, new int[] {2000, 2015});
		packRanges.put(124, new int[] {2100, 2112});
		packRanges.put(125, new int[] {2200, 2211});
		packRanges.put(126, new int[] {2300, 2311});
		packRanges.put(127, new int[] {2400, 2415});
		packRanges.put(128, new int[] {2500, 2512});
		packRanges.put(129, new int[] {2600, 2612});
		packRanges.put(130, new int[] {2700, 2716});
		packRanges.put(131, new int[] {2800, 2816});
		packRanges.put(132, new int[] {2900, 2913});
		packRanges.put(133, new int[] {3000, 3013});
		packRanges.put(134, new int[] {3100, 3111});
		packRanges.put(135, new int[] {3200, 3214});
		packRanges.put(136, new int[] {3300, 3314});
		packRanges.put(137, new int[] {3400, 3414});
		packRanges.put(138, new int[] {3500, 3514});
		packRanges.put(139, new int[] {3600, 3627});
		packRanges.put(140, new int[] {3700, 3711});
		packRanges.put(141, new int[] {3800, 3815});
		
		// Must exist before preloadPacks runs, because loading fills it.
		items = new HashMap<>();
		preloadPacks();
	}
	
	private void loadPackItems(int startId, int id) {
		PackageInfo packageInfo = PackageRepository.getInstance().getPackage(id);
        List<ResourceGroups> packWithPreview =  packageInfo.getFileGroups();
        String sku = packageInfo.getSku();
        
        String path = packageInfo.getPackagePath() + sku + "/";
        
        // the first three previews of a locked pack are marked premium
        int len = packageInfo.isLocked() ? 3 : 0;
    	int pos = 0;
        for (ResourceGroups g : packWithPreview) {
        	// Ids run upward from startId in file-group order, so the third group of pack 104 gets
        	// id 102.
        	StickerPreview item = new StickerPreview(startId++, path, g, id, pos++ < len);
        	putItem(item);
        }
	}
	
	private void putItem(StickerPreview item) {
        // An id already present keeps its first preview; reloading a pack does not replace
        // entries.
        if (!items.containsKey(item.getId())) {
        	items.put(item.getId(), item);
        }
    }
	
	public static AvatarPackRegistry getInstance() {
		return INSTANCE;
	}
	
	private void preloadPacks() {
		for (int id : PackageRepository.homeIds) {
			PackageInfo pack = PackageRepository.getInstance().getPackage(id);
			if (pack.isInstalled()) {
				loadPack(id);
			}
		}
	}
	
	private void removeItem(int id) {
		if (items.containsKey(id)) {
			items.remove(id);
			StickerPreview.evictPreview(id);
		}
	}
	
	public void loadPack(int id) {
		int[] range = packRanges.get(id);
		if (range == null) {
			// An unregistered pack id is an error here, whereas unloadPack silently ignores it.
			throw new AssertionError("Please add parameters for pack: " + id);
		}
		loadPackItems(range[0], id);
	}
	
	public StickerPreview getItem(int index) {
		return items.get(index);
	}
	
	public int[] getRange(int id) {
		return packRanges.get(id);
	}

	public void unloadPack(int id) {
		int[] range = packRanges.get(id);
		if (range == null) {
			return;
		}
		for (int i = range[0]; i <= range[1]; i++) {
			removeItem(i);
		}
	}

	public int findPackForItem(int stickerId) {
		// Linear scan over every range; the ranges in the table do not overlap, so at most one
		// pack matches, and -1 means none.
		for (Map.Entry<Integer, int[]> entry : packRanges.entrySet()) {
			int[] range = entry.getValue();
			for (int i = range[0]; i <= range [1]; i++) {
				if (stickerId == i) {
					return entry.getKey();
				}
			}
		}
		return -1;
	}

	/**
	 * Offset is found by counting from the range start; e.g. 203 in pack 105 (200 to 211) gives 3.
	 * Unknown ids give 0, the same as a first item.
	 */
	public int indexInPack(int stickerIndex) {
		int packId = findPackForItem(stickerIndex);
		if (packId == -1) {
			return 0;
		}
		int pos = 0;
		int[] range = getRange(packId);
		for (int i = range[0]; i <= range[1]; i++) {
			if (stickerIndex == i) {
				return pos;
			}
			pos++;
		} 
		return 0;
	}
	
}

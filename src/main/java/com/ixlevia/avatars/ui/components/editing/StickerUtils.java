/*
 * Static helpers for lists of stickers. They match stickers to history cookies, collect the ids of
 * usable stickers, sync crop values between each StickerState and its cookies, drop every sticker
 * of a pack together with its history, and load a sticker's bitmaps and blend modes. loadBitmaps
 * sets the bitmaps first; crop overlays are then built from them by BitmapBatchTask when a crop is
 * present. releaseOverlays, updateAll and applyCropChanges recycle and replace or clear those
 * overlays when the crop changes.
 */
package com.ixlevia.avatars.ui.components.editing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.SparseIntArray;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.Resource;
import com.ixlevia.avatars.data.StickerPreview;
import com.ixlevia.avatars.data.ViewCookieHistoryItem;
import com.ixlevia.avatars.utils.AvatarBitmapUtils;
import com.ixlevia.avatars.utils.Callback;
import com.ixlevia.avatars.utils.HistoryManager;
import com.ixlevia.photostudio.algorithm.BitmapBatchTask;
import com.larvalabs.svgandroid.ViewCookies;
import com.larvalabs.svgandroid.StickerState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class StickerUtils {
    public static SparseIntArray buildCropMap(StickerState ss) {
        SparseIntArray map = new SparseIntArray();
        // The layer index goes under a key separate from 1 to 4, which hold the crop left, top,
        // right and bottom.
        map.put(0x80000000, ss.getLayerIndex());

        map.put(1, ss.getCropLeft());
        map.put(2, ss.getCropTop());
        map.put(3, ss.getCropRight());
        map.put(4, ss.getCropBottom());

        return map;
    }

    /**
     * Returns the first sticker whose getLayerIndex() and getUid() equal the cookies' getId() and
     * getIdWeight(). Returns null for
     * a null vector or when nothing matches.
     */
    public static StickerState findMatching(Vector<StickerState> stickers, ViewCookies target) {
        if (stickers == null) {
            return null;
        }

        for (StickerState ss : stickers) {
            if (ss.getLayerIndex() == target.getId() && ss.getUid() == target.getIdWeight()) {
                return ss;
            }
        }

        return null;
    }

    public static List<Integer> collectIds(Iterator<StickerState> it) {
        List<Integer> ids = new ArrayList<Integer>();
        collectIds(it, ids);
        return ids;
    }

    /**
     * Appends the layer index of each sticker whose preview is not premium and whose pack is
     * installed. It skips ids already in the list, including entries that were in the list before
     * the call.
     */
    public static void collectIds(Iterator<StickerState> it, List<Integer> ids) {
        while (it.hasNext()) {
            StickerState ss = it.next();
            StickerPreview sp = AvatarPackRegistry.getInstance().getItem(ss.getLayerIndex());

            if (!sp.isPremium()) {
                if (PackageRepository.getInstance().getPackage(sp.getPackId()).isInstalled() && !ids.contains(ss.getLayerIndex())) {
                    ids.add(ss.getLayerIndex());
                }
            }
        }
    }

    /**
     * Every sticker has its crop synced from its cookies, and changed stickers also have their
     * overlays rebuilt or released.
     */
    public static void updateAll(Vector<StickerState> stickers) {
        for (StickerState ss : stickers) {
            if (ss.isChanged()) {
                ss.syncCropFromCookies();
                releaseOverlays(ss);
                continue;
            }
            ss.syncCropFromCookies();
        }
    }

    public static void removeStickersOfPack(int packId, Vector<StickerState> stickers, final HistoryManager manager) {
        // The pack's id range includes both ends, so a range of {100, 199} drops both id 100 and
        // id 199.
        int[] range = AvatarPackRegistry.getInstance().getRange(packId);

        Iterator<StickerState> it = stickers.iterator();
        while (it.hasNext()) {
            final StickerState ss = it.next();
            int id = ss.getLayerIndex();

            if (id >= range[0] && id <= range[1]) {
                // Removing through the iterator keeps the loop valid. The history items with the
                // same layer index and uid are then purged, so undo or redo cannot bring the
                // sticker back.
                it.remove();

                manager.removeMatching(new HistoryManager.Filter() {
                    @Override
                    public boolean matches(HistoryManager.HistoryItem item) {
                        if (!(item instanceof ViewCookieHistoryItem)) {
                            return false;
                        }

                        ViewCookies vc = ((ViewCookieHistoryItem) item).getViewCookies();

                        return vc.getId() == ss.getLayerIndex() && vc.getIdWeight() == ss.getUid();
                    }
                });
            }
        }
    }

    public static void loadBitmaps(Context context, StickerState ss, int width, int height) {
        List<Resource> resources = ss.getResources();
        int count = resources.size();
        PorterDuffXfermode[] modes = new PorterDuffXfermode[count];
        Bitmap[] bitmaps = new Bitmap[count];

        int i = 0;

        for (Resource res : resources) {
            String path = res.getFileName();
            // get() blocks the calling thread until the bitmap is decoded; disk caching is off and
            // ARGB_8888 is requested.
            FutureTarget<Bitmap> target = Glide.with(context)
                    .load(ss.getPath() + path)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .into(width, height);

            try {
                bitmaps[i] = target.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The blend mode is taken from the resource file name; the longest name found wins,
            // so "src_over" is not read as "src"
            String found = "";
            for (PorterDuff.Mode mode : PorterDuff.Mode.values()) {
                String name = mode.toString().toLowerCase();

                if (path.contains(name) && name.length() > found.length()) {
                    found = name;
                    modes[i] = new PorterDuffXfermode(mode);
                }
            }
            ++i;
        }

        // The bitmaps are set before BitmapBatchTask receives the sticker; a file name that
        // contains no mode name leaves its xfermode null.
        ss.setBitmaps(bitmaps);

        if (ss.hasCrop()) {
            ss.setOverlays(new BitmapBatchTask(ss).processBitmaps());
        }

        ss.setXfermodes(modes);
    }

    /**
     * The crop edges are read before pushCropToCookies() runs, and those earlier values are passed to
     * differsFromCrop(...). The
     * callback fires only when that call returns true.
     */
    public static void applyCropChanges(Vector<StickerState> stickers, Callback<StickerState> callback) {
        for (int i = 0; i < stickers.size(); ++i) {
            StickerState ss = stickers.get(i);

            int left = ss.getCookies().getCropLeft();
            int top = ss.getCookies().getCropTop();
            int right = ss.getCookies().getCropRight();
            int bottom = ss.getCookies().getCropBottom();

            ss.pushCropToCookies();

            // A sticker left without a crop loses its overlays, which are recycled before the
            // reference is cleared.
            if (!ss.hasCrop()) {
                AvatarBitmapUtils.recycleAll(ss.getOverlays());
                ss.setOverlays(null);
            }

            if (ss.differsFromCrop(left, top, right, bottom)) {
                callback.onResult(ss);
            }
        }
    }

    public static boolean isAvailable(int id) {
        StickerPreview sp = AvatarPackRegistry.getInstance().getItem(id);

        if (sp == null) {
            return false;
        }

        // Unknown ids and premium previews are never available; any other preview is available
        // exactly when its pack is installed.
        if (!sp.isPremium()) {
            return PackageRepository.getInstance().getPackage(sp.getPackId()).isInstalled();
        }

        return false;
    }

    public static boolean isUnavailable(int id) {
        return !isAvailable(id);
    }

    /**
     * Only top, right and bottom are compared, so two crops that differ only in left count as the
     * same.
     */
    public static boolean sameCrop(int top, int right, int bottom, int otherTop, int otherRight, int otherBottom) {
        return top == otherTop && right == otherRight && bottom == otherBottom;
    }

    public static boolean sameCrop(ViewCookies origin, ViewCookies copy) {
        return sameCrop(
                origin.getCropTop(),
                origin.getCropRight(),
                origin.getCropBottom(),
                copy.getCropTop(),
                copy.getCropRight(),
                copy.getCropBottom()
        );
    }

    /**
     * Returns false and changes nothing when getBitmaps() is null or empty. Otherwise the old
     * getOverlays() bitmaps are recycled. They are replaced by a fresh batch when hasCrop() is true,
     * and cleared to null when it is not.
     */
    public static boolean releaseOverlays(StickerState ss) {
        Bitmap[] bitmaps = ss.getBitmaps();

        if (bitmaps == null || bitmaps.length == 0) {
            return false;
        }

        // The new batch is built before the old overlays are recycled.
        if (ss.hasCrop()) {
            BitmapBatchTask task = new BitmapBatchTask(ss);
            Bitmap[] newOverlays = task.processBitmaps();

            if (ss.getOverlays() != null) {
                AvatarBitmapUtils.recycleAll(ss.getOverlays());
            }

            ss.setOverlays(newOverlays);
        }
        else if (ss.getOverlays() != null) {
            AvatarBitmapUtils.recycleAll(ss.getOverlays());
            ss.setOverlays(null);
        }

        return true;
    }
}

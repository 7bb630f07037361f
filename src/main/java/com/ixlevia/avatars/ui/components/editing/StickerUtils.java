package com.ixlevia.avatars.ui.components.editing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.SparseIntArray;

import com.bumptech.glide.g.a_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
import com.larvalabs.svgandroid.e;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers that keep the sticker vector in step with packs, history entries, overlay bitmaps
 * and crop values.
 */
public class StickerUtils {
    public static SparseIntArray buildCropMap(e ss) {
        SparseIntArray map = new SparseIntArray();
        // 0x80000000 is Integer.MIN_VALUE, so this key never collides with keys 1 to 4.
        map.put(0x80000000, ss.c());

        map.put(1, ss.p());
        map.put(2, ss.q());
        map.put(3, ss.r());
        map.put(4, ss.s());

        return map;
    }

    /**
     * Returns the first sticker whose c() and d() equal the cookies' o() and C(). Returns null for
     * a null vector or when nothing matches.
     */
    public static e findMatching(Vector<e> stickers, ViewCookies target) {
        if (stickers == null) {
            return null;
        }

        for (e ss : stickers) {
            if (ss.c() == target.o() && ss.d() == target.C()) {
                return ss;
            }
        }

        return null;
    }

    public static List<Integer> collectIds(Iterator<e> it) {
        List<Integer> missingIds = new ArrayList<Integer>();
        collectIds(it, missingIds);
        return missingIds;
    }

    /**
     * Adds each value at most once, and only for non-premium items whose package is installed.
     * getItem must return non-null for every sticker passed in.
     */
    public static void collectIds(Iterator<e> it, List<Integer> ids) {
        while (it.hasNext()) {
            e ss = it.next();
            StickerPreview sp = AvatarPackRegistry.getInstance().getItem(ss.c());

            if (!sp.isPremium()) {
                if (PackageRepository.getInstance().getPackage(sp.getPosition()).isInstalled() && !ids.contains(ss.c())) {
                    ids.add(ss.c());
                }
            }
        }
    }

    public static void updateAll(Vector<e> stickers) {
        for (e ss : stickers) {
            if (ss.b()) {
                ss.A();
                releaseOverlays(ss);
                continue;
            }
            ss.A();
        }
    }

    /**
     * The range from getRange is inclusive at both ends. Removing through the iterator avoids
     * ConcurrentModificationException. The history entries with the same cookie values are removed
     * as well.
     */
    public static void removeStickersOfPack(int packId, Vector<e> stickers, final HistoryManager manager) {
        int[] stickersOfPack = AvatarPackRegistry.getInstance().getRange(packId);

        Iterator<e> it = stickers.iterator();
        while (it.hasNext()) {
            final e ss = it.next();
            int id = ss.c();

            if (id >= stickersOfPack[0] && id <= stickersOfPack[1]) {
                it.remove();

                manager.removeMatching(new HistoryManager.Filter() {
                    @Override
                    public boolean matches(HistoryManager.HistoryItem item) {
                        if (!(item instanceof ViewCookieHistoryItem)) {
                            return false;
                        }

                        ViewCookies vc = ((ViewCookieHistoryItem) item).getViewCookies();

                        return vc.o() == ss.c() && vc.C() == ss.d();
                    }
                });
            }
        }
    }

    /**
     * Decodes one ARGB_8888 bitmap per resource at width x height without the disk cache. Index i
     * stays aligned across the resources, bitmaps and modes.
     */
    public static void loadBitmaps(Context context, e ss, int width, int height) {
        List<Resource> resources = ss.w();
        int count = resources.size();
        PorterDuffXfermode[] modes = new PorterDuffXfermode[count];
        Bitmap[] bitmaps = new Bitmap[count];

        int i = 0;

        for (Resource res : resources) {
            String path = res.getFileName();
            a_2<Bitmap> target = g_2.b(context)
                    .a(ss.h() + path)
                    .l()
                    .a(DiskCacheStrategy.NONE)
                    .a(DecodeFormat.PREFER_ARGB_8888)
                    .c(width, height);

            try {
                bitmaps[i] = target.get();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The blend mode is taken from the resource file name
            for (PorterDuff.Mode mode : PorterDuff.Mode.values()) {
                String name = mode.toString().toLowerCase();

                if (path.contains(name)) {
                    modes[i] = new PorterDuffXfermode(mode);
                    break;
                }
            }
            ++i;
        }

        ss.a(bitmaps);

        if (ss.a()) {
            ss.b(new BitmapBatchTask(ss).processBitmaps());
        }

        ss.a(modes);
    }

    /**
     * The crop edges are read before z() runs, and those earlier values are passed to a(...). The
     * callback fires only when that call returns true.
     */
    public static void applyCropChanges(Vector<e> stickers, Callback<e> callback) {
        for (int i = 0; i < stickers.size(); ++i) {
            e ss = stickers.get(i);

            int left = ss.e().p();
            int top = ss.e().q();
            int right = ss.e().r();
            int bottom = ss.e().s();

            ss.z();

            if (!ss.a()) {
                AvatarBitmapUtils.recycleAll(ss.v());
                ss.b(null);
            }

            if (ss.a(left, top, right, bottom)) {
                callback.onResult(ss);
            }
        }
    }

    /**
     * Returns true only for a known, non-premium item whose package is installed. Unknown and
     * premium ids give false.
     */
    public static boolean isAvailable(int id) {
        StickerPreview sp = AvatarPackRegistry.getInstance().getItem(id);

        if (sp == null) {
            return false;
        }

        if (!sp.isPremium()) {
            return PackageRepository.getInstance().getPackage(sp.getPosition()).isInstalled();
        }

        return false;
    }

    public static boolean sameCrop(int left, int top, int bottom, int left_, int top_, int bottom_) {
        return left == left_ && top == top_ && bottom == bottom_;
    }

    public static boolean sameCrop(ViewCookies origin, ViewCookies copy) {
        return sameCrop(
                origin.q(),
                origin.r(),
                origin.s(),
                copy.q(),
                copy.r(),
                copy.s()
        );
    }

    /**
     * Returns false and changes nothing when t() is null or empty. Otherwise the old v() bitmaps
     * are recycled. They are replaced by a fresh batch when a() is true, and cleared to null when
     * it is not.
     */
    public static boolean releaseOverlays(e ss) {
        Bitmap[] bitmaps = ss.t();

        if (bitmaps == null || bitmaps.length == 0) {
            return false;
        }

        if (ss.a()) {
            BitmapBatchTask task = new BitmapBatchTask(ss);
            Bitmap[] newOverlays = task.processBitmaps();

            if (ss.v() != null) {
                AvatarBitmapUtils.recycleAll(ss.v());
            }

            ss.b(newOverlays);
        }
        else if (ss.v() != null) {
            AvatarBitmapUtils.recycleAll(ss.v());
            ss.b(null);
        }

        return true;
    }
}

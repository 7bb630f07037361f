/*
 * Checks that removing entries frees their space in a size-bounded DiskBitmapCache. One 16x16
 * bitmap is stored in an unbounded probe cache to learn its file size. A second cache, sized for
 * two and a half such files, takes two entries, both are removed through removeFromDirectory, and
 * a third entry must still be present after its put.
 */
package com.ixlevia.avatars.utils;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixlevia.avatars.core.AvatarsApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiskBitmapCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void removedEntriesStopCountingSoNewOnesStay() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        File probe = folder.newFolder("probe");
        DiskBitmapCache.create(AvatarsApplication.getInstance(), probe, Long.MAX_VALUE).put("0", bitmap);
        long size = new File(DiskBitmapCache.buildCacheFilePath(probe, "0")).length();
        File dir = folder.newFolder("previews");
        // room for two entries
        DiskBitmapCache cache = DiskBitmapCache.create(AvatarsApplication.getInstance(), dir, size * 5 / 2);
        // Example: with a 1000 byte file the limit is 2500, so entries 1 and 2 fill 2000; if their
        // removal were still counted, entry 3 would bring the total to 3000, over the limit.
        cache.put("1", bitmap);
        cache.put("2", bitmap);
        cache.removeFromDirectory(dir, "1");
        cache.removeFromDirectory(dir, "2");
        cache.put("3", bitmap);
        // size > 0 also shows that the probe really wrote a file, so the limit above was not zero.
        assertTrue(size > 0 && cache.contains("3"));
    }
}

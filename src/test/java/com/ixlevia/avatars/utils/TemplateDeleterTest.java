/*
 * Installs pack 104 through PackTestSupport and loads it into AvatarPackRegistry so that item 100
 * is registered. It then runs a TemplateDeleter over the pack and waits for onFinish. Afterwards
 * the progress must have ended at 100 without going backwards, and the pack's folder under the
 * storage root must be gone. Item 100 must no longer be registered, and the pack must read as not
 * installed both in memory and as stored.
 */
package com.ixlevia.avatars.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TemplateDeleterTest {

    @Test
    public void removalDeletesTheFilesUnloadsAndStoresThePackAsNotInstalled() throws Exception {
        PackageInfo pack = PackTestSupport.install(104);
        AvatarPackRegistry.getInstance().loadPack(104);
        assertNotNull(AvatarPackRegistry.getInstance().getItem(100));

        // A copy-on-write list and a latch let the test thread read the progress and the
        // completion whichever thread reports them.
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        TemplateDeleter deleter = new TemplateDeleter(AvatarsApplication.getInstance(), pack, new ProgressCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int value) {
                progress.add(value);
            }

            @Override
            public void onFinish(boolean isSuccess) {
                finished.countDown();
            }
        });
        pack.setSelected(true);
        deleter.start();
        // Waits up to 10 seconds; false means onFinish never came.
        assertTrue(finished.await(10, TimeUnit.SECONDS));

        // Throws rather than fails if no progress was ever reported, since the index would be -1.
        assertEquals(100, progress.get(progress.size() - 1).intValue());
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertFalse(new File(PackTestSupport.storageRoot() + "animal").exists());
        assertNull(AvatarPackRegistry.getInstance().getItem(100));
        assertFalse(pack.isInstalled());
        // Reads the stored record afresh, so this checks what was saved and not only the in-memory
        // pack.
        assertFalse(PackTestSupport.stored(104).isInstalled());
    }
}

/*
 * Downloads pack 104 from the local server with two overlapping requests. It then checks the order
 * of the broadcasts, the unpacked files and the stored install flag. It also checks the pack's
 * items in AvatarPackRegistry and ThemesStore.
 */
package com.ixlevia.avatars.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.AvatarTemplate;
import com.ixlevia.avatars.data.Operation;
import com.ixlevia.avatars.data.ThemesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import cdn.CdnServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Test
    public void downloadUnpacksStoresAndLoadsThePack() throws Exception {
        CdnServer server = PackTestSupport.serve(PackTestSupport.archives());
        // the second request comes while the first download runs, and starts none
        List<Intent> events = PackTestSupport.download(104, 2);
        server.stop();

        // The expected order is one event with key 1, then progress events with key 2, then a
        // final event with key 3.
        assertEquals(1, events.get(0).getIntExtra("INTERNAL_CODE_KEY", 0));
        assertEquals(3, events.get(events.size() - 1).getIntExtra("INTERNAL_CODE_KEY", 0));
        int last = -1;
        // Every middle event names pack 104, and its data never decreases, starting from a floor
        // of -1.
        for (Intent event : events.subList(1, events.size() - 1)) {
            assertEquals(2, event.getIntExtra("INTERNAL_CODE_KEY", 0));
            assertEquals(104, event.getIntExtra("INTERNAL_CODE_PACK_ID", 0));
            assertTrue(event.getIntExtra("INTERNAL_CODE_DATA", -1) >= last);
            last = event.getIntExtra("INTERNAL_CODE_DATA", -1);
        }
        assertTrue(events.size() > 2);

        // A file from the archive must now exist in the animal folder under the storage root.
        assertTrue(new File(PackTestSupport.storageRoot() + "animal/s1m_700_1300_1300_1700_multiply.png").isFile());
        assertTrue(PackTestSupport.stored(104).isInstalled());
        assertNotNull(AvatarPackRegistry.getInstance().getItem(100));
        assertEquals("animal", new File(AvatarPackRegistry.getInstance().getItem(102).getPath()).getName());
        AvatarTemplate template = ThemesStore.getInstance().getTheme(200).getTemplates().get(101);
        // The template's first operation is a type 25 sticker whose value is item 101, the case
        // that OperationApplier draws from AvatarPackRegistry.
        Operation sticker = template.getOperations().get(0);
        assertEquals(25, sticker.getType());
        assertEquals(101, sticker.getValue());
    }
}

/*
 * Checks app start-up under Robolectric. The pack list must be loaded, and packs installed through
 * PackTestSupport must survive a rebuilt PackageRepository. The registries and ThemesStore must
 * expose the expected items, templates and theme order.
 */
package com.ixlevia.avatars.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.data.AvatarPackRegistry;
import com.ixlevia.avatars.data.FlagRegistry;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.data.ThemesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startsWithThePackListAndTheInstalledPacksOfPackStore() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), AvatarsApplication.getInstance());
        // All 42 ids from 100 to 141 must be known before anything is installed.
        for (int id = 100; id <= 141; id++) {
            assertNotNull("pack " + id, PackageRepository.getInstance().getPackage(id));
        }
        PackTestSupport.install(104);
        PackTestSupport.install(100);

        // the next start reads the packs back from PackStore
        Field instance = PackageRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertTrue(PackageRepository.getInstance().isInstalled(104));

        assertNotNull(AvatarPackRegistry.getInstance().getItem(102));
        assertNull(AvatarPackRegistry.getInstance().getItem(103));
        assertNull(AvatarPackRegistry.getInstance().getItem(200));
        assertEquals("flag_1.jpg", FlagRegistry.getInstance().getItem(101).getName());
        ThemesStore themes = ThemesStore.getInstance();
        assertEquals(3, themes.getTheme(200).getTemplates().size());
        assertEquals(6, themes.getTheme(2400).getTemplates().size());
        assertEquals(4, themes.getTheme(2600).getTemplates().size());
        // The first key of the themes map must be 100, so iteration order is part of what is
        // checked.
        assertEquals(100, themes.getThemes().keySet().iterator().next().intValue());
    }
}

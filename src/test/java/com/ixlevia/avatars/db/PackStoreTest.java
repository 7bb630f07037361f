/*
 * Checks that a pack's lock state is stored encrypted and depends on the UID setting. The test
 * stores a locked and an open pack, reads them back through a new PackStore and inspects the raw
 * lock column. It then switches the user.
 */
package com.ixlevia.avatars.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class PackStoreTest {

    @Test
    public void theLockStateReadsBackEncryptedPerUser() throws Exception {
        PackageInfo locked = PackageRepository.getInstance().getPackage(139);
        PackageInfo open = PackageRepository.getInstance().getPackage(104);
        assertTrue(locked.isLocked());
        PackageRepository.storeFullPackage(locked);
        PackageRepository.storeFullPackage(open);

        // stored reads through a newly opened PackStore, not through the repository held in
        // memory.
        assertTrue(PackTestSupport.stored(139).isLocked());
        assertFalse(PackTestSupport.stored(104).isLocked());
        try (Cursor row = PackStore.getInstance().queryPack(139)) {
            row.moveToFirst();
            // The raw column must not hold the plain word and must be uppercase hexadecimal of at
            // least 16 characters.
            String cipher = row.getString(row.getColumnIndex("lock"));
            assertNotEquals("locked", cipher);
            assertTrue(cipher.matches("[0-9A-F]{16,}"));
        }

        // another user's key can't read the lock; the pack the list marks locked stays locked
        AvatarsApplication.getInstance().getSettings().setString("UID", "another user");
        assertFalse(PackTestSupport.stored(139).isLocked());
        // A new repository built through the private constructor must still report 139 as locked
        // after the user switch.
        Constructor<PackageRepository> fresh = PackageRepository.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        assertTrue(fresh.newInstance().getPackage(139).isLocked());
    }
}

package com.ixlevia.avatars.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PackStoreTest {

    @Test
    public void theLockStateReadsBackEncryptedPerUser() throws Exception {
        PackageInfo locked = PackageRepository.getInstance().getPackage(139);
        PackageInfo open = PackageRepository.getInstance().getPackage(104);
        assertTrue(locked.isLocked());
        PackageRepository.storeFullPackage(locked);
        PackageRepository.storeFullPackage(open);

        assertTrue(PackTestSupport.stored(139).isLocked());
        assertFalse(PackTestSupport.stored(104).isLocked());
        try (Cursor row = PackStore.getInstance().queryPack(139)) {
            row.moveToFirst();
            String cipher = row.getString(row.getColumnIndex("lock"));
            assertNotEquals("locked", cipher);
            assertTrue(cipher.matches("[0-9A-F]{16,}"));
        }
    }
}

/*
 * Checks two failure paths of a pack download: an archive the server lacks, and an archive whose
 * length differs. Both must end with a broadcast of code key 4 and leave the pack uninstalled.
 */
package com.ixlevia.avatars.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.ixlevia.avatars.PackTestSupport;
import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import cdn.CdnServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadErrorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Intent lastEvent(List<Intent> events) {
        // Returns the final broadcast of a download; an empty list throws
        // IndexOutOfBoundsException.
        return events.get(events.size() - 1);
    }

    @Test
    public void aMissingArchiveReportsTheHttpStatus() throws Exception {
        CdnServer server = PackTestSupport.serve(PackTestSupport.archives());
        // The served folder has no archive for pack 138, so the request ends with HTTP status 404.
        List<Intent> events = PackTestSupport.download(138);
        server.stop();

        assertEquals(4, lastEvent(events).getIntExtra("INTERNAL_CODE_KEY", 0));
        assertEquals(404, lastEvent(events).getIntExtra("INTERNAL_CODE_DATA", 0));
        String error = AvatarsApplication.getInstance().getString(R.string.download_server_error);
        // The toast joins the server error text, the status in parentheses, a newline and the
        // terminate_apps text.
        assertEquals(error + "(404)\n" + AvatarsApplication.getInstance().getString(R.string.terminate_apps),
                ShadowToast.getTextOfLatestToast());
        assertFalse(PackageRepository.getInstance().isInstalled(138));
        // Afterwards neither the repository nor the database knows the pack.
        assertNull(PackTestSupport.stored(138));
    }

    @Test
    public void anArchiveOfAnotherLengthIsNotInstalled() throws Exception {
        File archive = folder.newFile("fantasy_animal.zip");
        try (FileOutputStream out = new FileOutputStream(archive)) {
            out.write(Files.readAllBytes(new File(PackTestSupport.archives(), "fantasy_animal.zip").toPath()));
            // One extra zero byte makes this copy one byte longer than the real archive.
            out.write(0);
        }
        // Only the temporary folder is served, so the lengthened copy is what the app downloads.
        CdnServer server = PackTestSupport.serve(folder.getRoot());
        List<Intent> events = PackTestSupport.download(105);
        server.stop();

        assertEquals(4, lastEvent(events).getIntExtra("INTERNAL_CODE_KEY", 0));
        // Here the data is -1 rather than an HTTP status.
        assertEquals(-1, lastEvent(events).getIntExtra("INTERNAL_CODE_DATA", 0));
        assertFalse(PackageRepository.getInstance().isInstalled(105));
        assertFalse(new File(PackTestSupport.storageRoot() + "fantasy_animal").exists());
    }
}

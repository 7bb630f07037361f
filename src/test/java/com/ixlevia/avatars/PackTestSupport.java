/*
 * Test helpers that drive packs through the app's own code. serve starts a local CDN server on an
 * archive folder and stores its address in the app settings. download asks DownloadManager for a
 * pack and collects the resulting broadcasts, while install skips the network and unpacks the
 * archive directly. await pumps the main looper until a condition holds, and stored reads a pack
 * back through a new PackStore; callers run serve before download and stop the server themselves.
 */
package com.ixlevia.avatars;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.db.PackStore;
import com.ixlevia.avatars.download.DownloadManager;
import com.ixlevia.avatars.download.ZipUnpacker;
import com.ixlevia.avatars.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import cdn.CdnServer;

/** Runs packs the way the app does: against the pack server stand-in, on the app's storage. */
public final class PackTestSupport {

    /**
     * The broadcast action whose intents download collects.
     */
    public static final String ACTION = "com.ixlevia.avatars.net.DownloadManager.ACTION_CODE_DOWNLOAD_SERVICE";

    public static File archives() {
        // Taken from the cdn.folder system property; if the property is unset, the File
        // constructor throws NullPointerException.
        return new File(System.getProperty("cdn.folder"));
    }

    /** Serves the folder's archives and points the app's CDN setting at them. */
    public static CdnServer serve(File folder) throws Exception {
        CdnServer server = new CdnServer(folder);
        AvatarsApplication.getInstance().getSettings().setString("CDN_BASE_URL", server.start());
        return server;
    }

    public static String storageRoot() throws Exception {
        // Ends in a separator so callers can append names directly.
        return FileUtils.getStorageRoot(AvatarsApplication.getInstance()) + File.separator;
    }

    public static List<Intent> download(int packId) throws Exception {
        return download(packId, 1);
    }

    /** Asks for the pack as many times, waits for the download to end and gives the broadcasts sent, in order. */
    public static List<Intent> download(int packId, int requests) throws Exception {
        final List<Intent> events = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        };
        Context app = AvatarsApplication.getInstance();
        // The receiver is registered before the requests, so no broadcast of this download is
        // missed.
        app.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        for (int i = 0; i < requests; i++) {
            DownloadManager.getInstance().startDownload(packId);
        }
        // Polls every 20 ms for up to 30 s; once the deadline passes it returns whatever arrived,
        // without failing.
        long end = System.currentTimeMillis() + 30000;
        while (DownloadManager.getInstance().isDownloading(packId) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Delivers broadcasts still queued on the main looper before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        return events;
    }

    /** Unpacks the pack's archive into the storage root and stores the pack as installed. */
    public static PackageInfo install(int packId) throws Exception {
        PackageInfo info = PackageRepository.getInstance().getPackage(packId);
        // The archive is looked up by the pack's SKU plus .zip in the archives folder.
        try (InputStream in = new FileInputStream(new File(archives(), info.getSku() + ".zip"))) {
            new ZipUnpacker(storageRoot(), in).unpack();
        }
        info.setPackagePath(storageRoot());
        info.setInstalled(true);
        PackageRepository.storeFullPackage(info);
        return info;
    }

    /** Runs the main looper until the condition holds (work on other threads posts to it). */
    public static void await(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // As a do-while, the condition is checked at least once; if it never holds, AssertionError
        // is thrown after 20 s.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The packs as a freshly opened PackStore reads them from the database. */
    public static PackageInfo stored(int packId) throws Exception {
        // The constructor is private, so reflection builds a newly opened store; null means no
        // stored pack has that id.
        Constructor<PackStore> open = PackStore.class.getDeclaredConstructor();
        open.setAccessible(true);
        for (PackageInfo info : open.newInstance().getAllPacks()) {
            if (info.getId() == packId) {
                return info;
            }
        }
        return null;
    }
}

/*
 * Holds the process-wide Application instance. It is set in onCreate, and the static helpers use
 * it for resources while PackageRepository uses it to read assets. onCreate must run before any
 * helper that touches instance, or they throw NullPointerException. Building PackageRepository at
 * start means the pack list is parsed at launch, so an unreadable list fails there.
 */
package com.ixlevia.avatars.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;
import com.ixlevia.avatars.utils.AppSettings;

import java.io.File;

public class AvatarsApplication extends Application {

    private static AvatarsApplication instance;

    private AppSettings settings;

    public static AvatarsApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        settings = new AppSettings(this);
        // Builds the repository now. Its constructor reads packs.json through getContext, which
        // depends on instance being set two lines above.
        PackageRepository.getInstance();
    }

    public AppSettings getSettings() {
        return settings;
    }

    /**
     * Returns the same AppSettings object as getSettings.
     */
    public AppSettings getPreferences() {
        return settings;
    }

    /**
     * The texture of the first file group of pack 100.
     */
    public String getDefaultTextureName() {
        PackageInfo textures = PackageRepository.getInstance().getPackage(100);
        // Throws NullPointerException when the pack list holds no pack 100, and
        // IndexOutOfBoundsException when that pack has no file groups.
        return textures.getFileGroups().get(0).getGroup(0).getResourceName(0);
    }

    /**
     * Side of a rendered avatar in pixels.
     */
    public static int getAvatarSize() {
        return 512;
    }

    public static float getBrushPreviewSize() {
        // Converts 48 dp to pixels; at density 2.0 it returns 96.0.
        return 48 * instance.getResources().getDisplayMetrics().density;
    }

    public static boolean isTablet() {
        // A smallest width of 600 dp or more counts as a tablet, whatever the orientation.
        return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPathAccessible(String path) {
        // A missing file also gives false.
        return new File(path).canRead();
    }

    public static void logUnsupported() {
        Log.w("AvatarsApplication", "storage paths are not resolved on this platform");
    }

    public static void setFileTimestamp(String absolutePath, long timestamp) {
        new File(absolutePath).setLastModified(timestamp);
    }

    /**
     * Mount points are taken only when they exist.
     */
    public static boolean skipStorageCheck() {
        return false;
    }

    public static boolean supportsDocumentProvider() {
        // KitKat is API level 19.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

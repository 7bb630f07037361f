/*
 * Holds one shared session whose selected package is set by the static selectTemplate, which looks
 * the package up by id in PackageRepository.
 */
package com.ixlevia.avatars.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.data.PackageRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class AvatarSession {

    private static final String TAG = "AvatarSession";

    private static final AvatarSession instance = new AvatarSession();

    private PackageInfo template;

    private int avatarSize;

    private Map<Integer, ImageView> viewsById;
    private Map<Integer, Bitmap> bitmapCache;


    private AvatarSession() {
        avatarSize = AvatarsApplication.getAvatarSize();
        viewsById = new WeakHashMap<Integer, ImageView>();
        bitmapCache = new HashMap<Integer, Bitmap>();
    }

    /**
     * Each call replaces the selection on the shared instance.
     */
    public static void selectTemplate(int id) {
        instance.template = PackageRepository.getInstance().getPackage(id);
    }

}

/*
 * A lazily built singleton. Its constructor parses assets/packs.json into PackageInfo objects
 * keyed by id, gives each the storage root as its path, then lays over them the installed,
 * wasInstalled, locked and path values PackStore saved. storeFullPackage writes a pack's current
 * state back to PackStore so it survives the next load. A read failure aborts construction with
 * IllegalStateException and leaves instance null, so the next getInstance tries the whole load
 * again.
 */
package com.ixlevia.avatars.data;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.db.PackStore;
import com.ixlevia.avatars.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The packs of the pack list (assets/packs.json), with the install and lock state PackStore
 * keeps for them.
 */
public class PackageRepository {

    /**
     * The ids isHomePackage accepts. The array is public and not final, so writes by other code
     * change its answers.
     */
    public static int[] homeIds = {104, 105, 106, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120,
            121, 122, 123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141};

    public static int[] defaultIds = {100};

    private static PackageRepository instance;

    /**
     * LinkedHashMap keeps packs.json order for findBySku. A repeated id keeps its first position
     * but takes the later entry's values.
     */
    private final Map<Integer, PackageInfo> packages = new LinkedHashMap<>();

    /**
     * synchronized so two threads calling first cannot build two repositories.
     */
    public static synchronized PackageRepository getInstance() {
        if (instance == null) {
            instance = new PackageRepository();
        }
        return instance;
    }

    private PackageRepository() {
        try (InputStream in = AvatarsApplication.getContext().getAssets().open("packs.json")) {
            // The \A delimiter makes the whole stream one token. An empty file makes next() throw
            // NoSuchElementException, which the catch below does not cover.
            JSONArray list = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("packs");
            // The storage root the packs are unpacked to, unless PackStore holds another.
            String root = FileUtils.getStorageRoot(AvatarsApplication.getContext()) + File.separator;
            for (int i = 0; i < list.length(); i++) {
                PackageInfo info = readPackage(list.getJSONObject(i));
                info.setPackagePath(root);
                packages.put(info.getId(), info);
            }
        } catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
            // Wraps checked failures so callers of getInstance need not catch them.
            throw new IllegalStateException("pack list unreadable", e);
        }
        // Stored rows whose id the list no longer has are ignored.
        for (PackageInfo stored : PackStore.getInstance().getAllPacks()) {
            PackageInfo info = packages.get(stored.getId());
            if (info != null) {
                // installed and wasInstalled come only from the store; packs with no stored row
                // keep false.
                info.setInstalled(stored.isInstalled());
                info.setWasInstalled(stored.isWasInstalled());
                // Nothing unlocks a pack the list marks locked.
                info.setLocked(info.isLocked() || stored.isLocked());
                // An empty or null stored path keeps the storage root set above.
                if (!TextUtils.isEmpty(stored.getPackagePath())) {
                    info.setPackagePath(stored.getPackagePath());
                }
            }
        }
    }

    /**
     * "files" lists the pack's file groups; each is a list of parts, each part a list of file names.
     */
    private static PackageInfo readPackage(JSONObject json) throws JSONException {
        // Any missing key throws JSONException and aborts the whole load. Example:
        // "files":[[["a.png","b.png"],["c.png"]]] gives one ResourceGroups with two parts, the
        // first holding a.png and b.png, the second c.png.
        PackageInfo info = new PackageInfo(json.getInt("id"), json.getString("url"), json.getString("sku"), json.getInt("size"));
        info.setLocked(json.getBoolean("locked"));
        info.setDownloadable(json.getBoolean("downloadable"));
        JSONArray previews = json.getJSONArray("previews");
        for (int i = 0; i < previews.length(); i++) {
            info.getPreviews().add(previews.getString(i));
        }
        JSONArray files = json.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            ResourceGroups groups = new ResourceGroups();
            JSONArray parts = files.getJSONArray(i);
            for (int j = 0; j < parts.length(); j++) {
                ResourceGroup group = new ResourceGroup();
                JSONArray names = parts.getJSONArray(j);
                for (int k = 0; k < names.length(); k++) {
                    // Every name is added with 0 and false.
                    group.addResource(names.getString(k), 0, false);
                }
                groups.addGroup(group);
            }
            info.getFileGroups().add(groups);
        }
        return info;
    }

    /**
     * Null for an id the pack list does not hold.
     */
    public PackageInfo getPackage(int packId) {
        return packages.get(packId);
    }

    public boolean isInstalled(int packId) {
        PackageInfo info = getPackage(packId);
        return info != null && info.isInstalled();
    }

    /**
     * Scans in list order and returns the first match. A null sku finds nothing, since
     * equals(null) is false.
     */
    public PackageInfo findBySku(String sku) {
        for (PackageInfo info : packages.values()) {
            if (info.getSku().equals(sku)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Before removal: the pack is remembered as once installed.
     */
    public void resetPackage(PackageInfo info) {
        // Only the in-memory flag changes; storeFullPackage must be called to keep it.
        info.setWasInstalled(true);
    }

    public static boolean isHomePackage(int packId) {
        for (int id : homeIds) {
            if (id == packId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The texture pack 100 and the photo packs 101 to 103.
     */
    public static boolean isAssetPackage(int packId) {
        // Inclusive bounds: 100 and 103 give true, 99 and 104 false.
        return packId >= 100 && packId <= 103;
    }

    /**
     * The pack's background image, relative to the assets.
     */
    public static String getBackgroundPath(int packId) {
        // Throws NullPointerException for an id the list lacks. A pack with sku "forest" gives
        // "backgrounds/forest.png".
        return "backgrounds/" + getInstance().getPackage(packId).getSku() + ".png";
    }

    public static void storeFullPackage(PackageInfo info) {
        // Saves every field, including the byte count, so a partial download is recorded as it
        // stands.
        PackStore.getInstance().savePack(info.getId(), info.getUrl(), info.getSku(), info.getPackagePath(),
                info.getSize(), info.isInstalled(), info.isWasInstalled(), info.isLocked(), info.getReceivedBytes());
    }
}

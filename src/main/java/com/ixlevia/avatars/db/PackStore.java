/*
 * Keeps the install, download and lock state of avatar packs in a private SQLite table keyed by
 * pack_id, through one eagerly created instance that holds the open database. The constructor
 * creates the table and adds was_installed to a table created without it; readers repeat that
 * check and re-query when it adds the column. savePack inserts or updates a row; the lock flag is
 * stored as "locked" or "unlocked" encrypted by ContextCipher with the sku as salt, and only
 * getAllPacks decrypts it.
 */
package com.ixlevia.avatars.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ixlevia.avatars.core.AvatarsApplication;
import com.ixlevia.avatars.data.PackageInfo;
import com.ixlevia.avatars.crypto.ContextCipher;
import com.ixlevia.avatars.utils.Analytics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PackStore {

    /**
     * Built when the class loads, so AvatarsApplication.getContext() must already return a context
     * by the first getInstance call.
     */
    private final static PackStore instance = new PackStore();
    private Context context;
    private SQLiteDatabase database;

    public static PackStore getInstance() {
        return instance;
    }

    private PackStore() {
        context = AvatarsApplication.getContext();
        database = context.openOrCreateDatabase("avatars_packages", Context.MODE_PRIVATE, null);
        // pack_id has no unique constraint; one row per pack relies on savePack calling hasPack
        // before inserting.
        database.execSQL("create table if not exists avatars_packages(_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_id int, url text, sku text, size int, install int, was_installed int DEFAULT 0, lock text, bytes_count int,path text);");
        Cursor c = database.query("avatars_packages", null, null, null, null, null, null);
        addWasInstalledColumn(c);
        if (c != null) {
            c.close();
        }
    }

    /**
     * Returns true when the column was just added or a duplicate-column error shows it exists,
     * telling callers their cursor lacks it and must be re-queried; false for a null cursor, a
     * column already listed, or another SQL failure.
     */
    private boolean addWasInstalledColumn(Cursor c) {
        if (c == null || Arrays.asList(c.getColumnNames()).contains("was_installed")) return false;
        try {
            database.execSQL("ALTER TABLE avatars_packages ADD COLUMN was_installed int DEFAULT 0");
            return true;
        } catch (SQLException e) {
            Analytics.logException(getClass().getSimpleName(), e);

            String message = e.getMessage();
            if (message != null && message.contains("duplicate column name")) {
                return true;
            }
            return false;
        }
    }

    /**
     * Rewrites every row with this pack_id; an encryption failure stores an empty lock value.
     */
    private void updatePack(int packId, String url, String sku, String path, int size, boolean isInstalled, boolean wasInstalled, boolean isLocked, int bytesCounter) {
        String query = "UPDATE avatars_packages SET "
                + "url = ?, "
                + "path = ?, "
                + "sku = ?, "
                + "size = ?, "
                + "install = ?, "
                + "was_installed = ?, "
                + "lock = ?, "
                + "bytes_count = ?"
                + " WHERE pack_id = ?";
        database.execSQL(query, new Object[]{url, path, sku, size, isInstalled ? 1 : 0, wasInstalled ? 1 : 0,
                ContextCipher.encrypt(context, (isLocked ? "locked" : "unlocked"), sku), bytesCounter, packId});
    }

    public Cursor queryPack(int pack_id) {
        return database.query("avatars_packages", null, "pack_id=?",
                new String[]{String.valueOf(pack_id)}, null, null, null);
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell whether the row was written.
     */
    public void savePack(int packId, String url, String sku, String path, int size, boolean isInstalled, boolean wasInstalled,
                         boolean isLocked, int bytesCounter) {
        try {
            if (!hasPack(packId)) {
                ContentValues v = new ContentValues();
                v.put("pack_id", packId);
                v.put("url", url);
                v.put("sku", sku);
                v.put("size", size);
                v.put("install", isInstalled ? 1 : 0);
                v.put("was_installed", wasInstalled ? 1 : 0);
                v.put("path", path);
                // The stored value depends on the user id and sku, so it decrypts only while both
                // stay the same; otherwise getAllPacks reads it as unlocked.
                v.put("lock", ContextCipher.encrypt(context, (isLocked ? "locked" : "unlocked"), sku));
                v.put("bytes_count", bytesCounter);
                database.insert("avatars_packages", null, v);
            } else {
                updatePack(packId, url, sku, path, size, isInstalled, wasInstalled, isLocked, bytesCounter);
            }
        } catch (Exception e) {
            Analytics.logException(getClass().getSimpleName(), e);
        }
    }

    /**
     * Copies was_installed, install, bytes_count and path into pack and leaves pack unchanged when
     * no row exists; the lock column is not read.
     */
    public void loadPackState(PackageInfo pack) {
        Cursor c = queryPack(pack.getId());
        if (addWasInstalledColumn(c)) {
            c.close();
            c = queryPack(pack.getId());
        }

        if (c != null) {
            if (c.moveToFirst()) {
                int was_install_idx = c.getColumnIndex("was_installed");
                // An index of -1 means the column is still missing, so the flag is left as it was.
                if (was_install_idx != -1) {
                    pack.setWasInstalled(c.getInt(was_install_idx) == 1);
                }
                pack.setInstalled(c.getInt(c.getColumnIndex("install")) == 1);
                pack.setReceivedBytes(c.getInt(c.getColumnIndex("bytes_count")));
                pack.setPackagePath(c.getString(c.getColumnIndex("path")));
            }
            c.close();
        }
    }

    public Cursor queryAll() {
        return database.query("avatars_packages", null, null, null, null, null, null);
    }

    public boolean hasPack(int packId) {
        Cursor c = queryPack(packId);
        boolean result;
        if (c != null) {
            result = c.moveToFirst();
            c.close();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Builds one PackageInfo per row from pack_id, sku, install, was_installed, lock and path; a
     * row that throws is logged with its message and skipped while the rest are still returned.
     */
    public Vector<PackageInfo> getAllPacks() {
        Vector<PackageInfo> result = new Vector<PackageInfo>();
        Cursor cursor = queryAll();
        if (addWasInstalledColumn(cursor)) {
            cursor.close();
            cursor = queryAll();
        }

        int pId = cursor.getColumnIndex("pack_id");
        if (cursor.moveToFirst()) {
            do {
                try {

                    PackageInfo info = new PackageInfo(cursor.getInt(pId), "",
                            cursor.getString(cursor.getColumnIndex("sku")), 0);
                    info.setInstalled(cursor.getInt(cursor.getColumnIndex("install")) == 1);

                    int was_install_idx = cursor.getColumnIndex("was_installed");
                    if (was_install_idx != -1) {
                        info.setWasInstalled(cursor.getInt(was_install_idx) == 1);
                    }

                    // A null lock, or one written under another user or sku, makes decrypt return
                    // an empty string, so the pack is treated as unlocked.
                    String lockState = ContextCipher.decrypt(context, cursor.getString(cursor.getColumnIndex("lock")), info.getSku());
                    info.setLocked(lockState.equals("locked"));
                    info.setPackagePath(cursor.getString(cursor.getColumnIndex("path")));
                    Analytics.log("getAllPacks", info.getSku() + " was installed " + info.isWasInstalled());
                    result.addElement(info);
                } catch (Exception e) {
                    Analytics.logException(getClass().getSimpleName(), e);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("exception", e.toString());
                    params.put("msg", e.getMessage());
                    Analytics.logEvent("PACK_STORE", params);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

}

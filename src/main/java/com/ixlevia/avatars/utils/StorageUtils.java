/*
 * Lists the storage volumes the app could use: the primary external storage first when it is
 * mounted, then removable volumes found by scanning /proc/mounts. Each volume becomes a
 * StorageInfo with its path, read-only and removable flags, and a number that orders removable
 * cards and feeds getDescription's label. findSdCardPath runs the same mount scan but stops at the
 * first mount point that qualifies.
 */
package com.ixlevia.avatars.utils;

import android.content.res.Resources;
import android.os.Environment;

import com.ixlevia.avatars.R;
import com.ixlevia.avatars.core.AvatarsApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class StorageUtils {

    public static class StorageInfo {

        public final String path;
        public final boolean readOnly;
        public final boolean removable;
        /**
         * Removable volumes are numbered 1, 2 and so on in discovery order; non-removable ones get
         * -1.
         */
        public final int number;

        StorageInfo(String path, boolean readOnly, boolean removable, int number) {
            this.path = path;
            this.readOnly = readOnly;
            this.removable = removable;
            this.number = number;
        }

        /**
         * Builds a label from string resources: the internal label, or the SD card label with the
         * number added only when it is above 1, followed by the read-only label when that applies.
         * A read-only removable volume numbered 2 reads as the SD card label, " 2", then the
         * read-only label.
         */
        public String getDescription(Resources res) {
            StringBuilder description = new StringBuilder();
            if (!removable) {
                description.append(res.getString(R.string.storage_internal));
            }
            else {
                if (number > 1) {
                    description.append(res.getString(R.string.storage_sd_card) + " " + number);
                }
                else {
                    description.append(res.getString(R.string.storage_sd_card));
                }
            }
            if (readOnly) {
                description.append(" " + res.getString(R.string.storage_read_only));
            }
            return description.toString();
        }

        @Override
        public String toString() {
            return "Storage info, path = " + path + " readonly: " + readOnly + " removable: " + removable + " number: " + number;
        }
    }

    public static List<StorageInfo> listStorages() {
        List<StorageInfo> storageList = new ArrayList<StorageInfo>();


        String pathStorage0 = Environment.getExternalStorageDirectory().getPath();

        boolean storage0IsRemovable = Environment.isExternalStorageRemovable();
        String storage0State = Environment.getExternalStorageState();

        // Both mounted states count as mounted; read-only is recorded separately.
        boolean storage0Mounted = (storage0State.equals(Environment.MEDIA_MOUNTED) || storage0State.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
        boolean storage0RO = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY);

        int nextNumber = 1;
        HashSet<String> alreadyDetected = new HashSet<String>();
        if (storage0Mounted) {
            // Recording the primary path keeps the mount scan from listing it again.
            alreadyDetected.add(pathStorage0);
            storageList.add(
                    0, new StorageInfo(
                            pathStorage0,
                            storage0RO,
                            storage0IsRemovable,
                            storage0IsRemovable ? nextNumber++ : -1)
            );
        }

        // Adding additional external storages listed in /proc/mounts
        while (true) {
            // Every path through the loop body ends in a break, so the file is read at most once.
            // The finally block closes it on each path.
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = br.readLine()) != null) {
                    // A cheap text filter runs first. Only candidate lines are split, into device,
                    // mount point, file system and comma-separated options.
                    if ((line.contains("vfat") || line.contains("/mnt"))) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        String device = tokens.nextToken(); //device
                        String mount = tokens.nextToken(); //mount point
                        if (alreadyDetected.contains(mount)) {
                            continue;
                        }
                        String fileSystem = tokens.nextToken(); //file system
                        List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                        // The volume is read-only when the options include ro.
                        boolean readonly = flags.contains("ro");

                        // Only vold block devices count, and lines that name secure, asec, obb,
                        // device-mapper or tmpfs mounts are excluded.
                        if (line.contains("/dev/block/vold")) {
                            if (!line.contains("/mnt/secure") &&
                                    !line.contains("/mnt/asec") &&
                                    !line.contains("/mnt/obb") &&
                                    !line.contains("/dev/mapper") &&
                                    !line.contains("tmpfs")) {
                                // skipStorageCheck lets a mount be listed without checking that
                                // its directory exists.
                                if (AvatarsApplication.skipStorageCheck() || new File(mount).exists()) {
                                    alreadyDetected.add(mount);
                                    storageList.add(new StorageInfo(mount, readonly, true, nextNumber++));
                                }
                            }
                        }
                    }
                }
                break;
            }
            catch (FileNotFoundException e) {
                // A missing or unreadable mounts file ends the scan and keeps any primary entry
                // already added.
                e.printStackTrace();
                break;
            }
            catch (IOException e) {
                e.printStackTrace();
                break;
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }

        return storageList;
    }

    /**
     * Returns the first mount point that passes the same filters and whose directory exists, or
     * null. Unlike listStorages, it does not skip the primary storage path or honor
     * skipStorageCheck.
     */
    public static String findSdCardPath() {

        Environment.getExternalStorageDirectory().getPath();
        while (true) {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = br.readLine()) != null) {
                    if ((line.contains("vfat") || line.contains("/mnt"))) {
                        StringTokenizer tokens = new StringTokenizer(line, " ");
                        String device = tokens.nextToken(); //device
                        String mount = tokens.nextToken(); //mount point
                        String fileSystem = tokens.nextToken(); //file system
                        List<String> flags = Arrays.asList(tokens.nextToken().split(",")); //flags
                        boolean readonly = flags.contains("ro");

                        if (line.contains("/dev/block/vold")) {
                            if (!line.contains("/mnt/secure") &&
                                    !line.contains("/mnt/asec") &&
                                    !line.contains("/mnt/obb") &&
                                    !line.contains("/dev/mapper") &&
                                    !line.contains("tmpfs")) {
                                if (new File(mount).exists()) {
                                    return mount;
                                }
                            }
                        }
                    }
                }
                break;
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                break;
            }
            catch (IOException e) {
                e.printStackTrace();
                break;
            }
            catch (Exception e) {
                // Any other exception, such as a matching line with fewer than four fields, ends
                // the scan, and null is returned.
                e.printStackTrace();
                break;
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    }
                    catch (IOException e) {
                    }
                }
            }
        }

        return null;
    }

}

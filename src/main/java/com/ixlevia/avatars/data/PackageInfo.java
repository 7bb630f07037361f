/*
 * A mutable record of one pack. id, url, sku and size come from the pack list and never change.
 * The path, install, lock, download and progress values are set by PackageRepository from
 * PackStore and written back through storeFullPackage. fileGroups keeps the list's nesting: one
 * ResourceGroups per file group.
 */
package com.ixlevia.avatars.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One downloadable pack: what the pack list says of it, and its install state.
 */
public class PackageInfo {

    private int id;
    private String url;
    private String sku;
    private int size;
    /**
     * Empty until PackageRepository sets the storage root, so a new PackageInfo has no usable
     * path.
     */
    private String packagePath = "";
    /**
     * Both lists are returned live by their getters; readPackage fills them that way.
     */
    private List<ResourceGroups> fileGroups = new ArrayList<>();
    private List<String> previews = new ArrayList<>();
    private boolean installed;
    /**
     * Stays true after removal once resetPackage sets it, while installed describes the present
     * state.
     */
    private boolean wasInstalled;
    private boolean locked;
    private boolean downloadable;
    private boolean selected;
    /**
     * Held as an int, the same range as size.
     */
    private int receivedBytes;

    public PackageInfo(int id, String url, String sku, int size) {
        this.id = id;
        this.url = url;
        this.sku = sku;
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public String getSku() {
        return sku;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The expected archive size in bytes.
     */
    public int getSize() {
        return size;
    }

    /**
     * The storage root the pack is unpacked in, ending with "/"; its files are in root + sku.
     */
    public String getPackagePath() {
        return packagePath;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    public List<ResourceGroups> getFileGroups() {
        return fileGroups;
    }

    public List<String> getPreviews() {
        return previews;
    }

    /**
     * Index of the file group that holds the name, or -1.
     */
    public int findFileIndex(String fileName) {
        // A linear scan in group order, so a name found in two groups gives the lower index.
        for (int i = 0; i < fileGroups.size(); i++) {
            if (fileGroups.get(i).containsResource(fileName)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isWasInstalled() {
        return wasInstalled;
    }

    public void setWasInstalled(boolean wasInstalled) {
        this.wasInstalled = wasInstalled;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getReceivedBytes() {
        return receivedBytes;
    }

    public void setReceivedBytes(int receivedBytes) {
        this.receivedBytes = receivedBytes;
    }
}

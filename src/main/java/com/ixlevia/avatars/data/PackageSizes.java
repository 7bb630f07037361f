/*
 * A stateless eager singleton that reads a pack's size from PackageRepository as a long. An id the
 * list lacks throws NullPointerException.
 */
package com.ixlevia.avatars.data;

/**
 * Answers the archive size the pack list expects for a pack.
 */
public class PackageSizes {

    private static final PackageSizes instance = new PackageSizes();

    public static PackageSizes getInstance() {
        return instance;
    }

    public long getArchiveSize(int packId) {
        return PackageRepository.getInstance().getPackage(packId).getSize();
    }
}

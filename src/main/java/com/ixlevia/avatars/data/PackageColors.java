package com.ixlevia.avatars.data;

/**
 * Answers the archive size the pack list expects for a pack.
 */
public class PackageColors {

    private static final PackageColors instance = new PackageColors();

    public static PackageColors getInstance() {
        return instance;
    }

    public long getColor(int packId) {
        return PackageRepository.getInstance().getPackage(packId).getSize();
    }
}

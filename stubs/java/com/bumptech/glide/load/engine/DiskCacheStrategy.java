// Stand-in for the image loader's disk cache option.
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy {
    NONE
}

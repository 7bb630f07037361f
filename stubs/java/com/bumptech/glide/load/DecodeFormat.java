// Stand-in for the image loader's decode format option.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}

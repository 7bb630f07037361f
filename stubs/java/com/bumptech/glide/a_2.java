// Stand-in for the image loader's request builder (called by its short name). The options are
// accepted and do not change the decode.
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class a_2<ModelType, TranscodeType> {

    private final Context context;
    private final String model;

    a_2(Context context, String model) {
        this.context = context;
        this.model = model;
    }

    /** load(path): a file path or file:///android_asset/... */
    public a_2<ModelType, TranscodeType> a(String path) {
        return new a_2<>(context, path);
    }

    /** fromString() */
    public a_2<ModelType, TranscodeType> g() {
        return this;
    }

    /** asBitmap() */
    public a_2<ModelType, TranscodeType> l() {
        return this;
    }

    /** skipMemoryCache(boolean) */
    public a_2<ModelType, TranscodeType> a(boolean skip) {
        return this;
    }

    /** diskCacheStrategy(strategy) */
    public a_2<ModelType, TranscodeType> a(DiskCacheStrategy strategy) {
        return this;
    }

    /** format(format) */
    public a_2<ModelType, TranscodeType> a(DecodeFormat format) {
        return this;
    }

    /** into(width, height): a target whose get() decodes at that size. */
    public com.bumptech.glide.g.a_2<TranscodeType> c(int width, int height) {
        return new com.bumptech.glide.g.a_2<>(context, model, width, height);
    }
}

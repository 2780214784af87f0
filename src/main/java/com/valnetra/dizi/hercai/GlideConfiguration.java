/*
 * A Glide module that only adjusts the builder's options and adds nothing to the Glide instance.
 */
package com.valnetra.dizi.hercai;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer ARGB_8888 when decoding images.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * The empty body leaves Glide's registered loaders and decoders exactly as Glide set them up.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}

package com.valnetra.dizi.hercai;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Only the decode preference is set on the builder here.
     */
    @Override
    public final void a(f_2 builder) {
        // Prefer ARGB_8888 when decoding images.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

package com.mivorio.dev455392.app968899;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder applyOptions) {
        // Decodes images in full 32-bit colour instead of a reduced format.
        applyOptions.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}

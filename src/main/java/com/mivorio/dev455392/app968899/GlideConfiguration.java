/*
 * A Glide module that asks Glide to prefer decoding bitmaps as 32-bit ARGB_8888, trading memory
 * for colour depth. registerComponents is empty, so no loaders are added or replaced.
 */
package com.mivorio.dev455392.app968899;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}

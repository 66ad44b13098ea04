/*
 * A Glide module that asks for 32-bit ARGB_8888 decodes instead of Glide's default format and
 * registers no extra components.
 */
package com.evviTro;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Custom Glide configuration.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // request 32-bit decodes
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}

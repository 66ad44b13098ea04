package com.evviTro;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;

/**
 * Custom Glide configuration.
 */
public class GlideConfiguration implements a {
    /**
     * Only the decode format is changed; other builder defaults stay.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // request 32-bit decodes
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}

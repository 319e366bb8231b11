package com.cynelia.maulidnabimp3offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * Changes only the decode-format preference and leaves other builder settings alone.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer 32-bit ARGB_8888 bitmaps when decoding.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}

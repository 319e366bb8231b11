/*
 * A Glide module that only tunes decoding: applyOptions sets the preferred bitmap format on the
 * builder, and registerComponents adds nothing, so Glide's default components stay in place.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer 32-bit ARGB_8888 bitmaps when decoding.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}

/*
 * Checks that Glide's ManifestParser finds exactly one GlideModule, GlideConfiguration, and that
 * applying that module's options to a fresh GlideBuilder sets its decode format to
 * PREFER_ARGB_8888.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndItPrefersArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module is expected, so no other manifest module applies options of its own
        // as well.
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());

        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The builder's format is read from its private decodeFormat field by reflection; if the
        // field is absent, the test fails with NoSuchFieldException.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}

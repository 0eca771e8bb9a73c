/*
 * Checks that Glide, started from the Robolectric application, takes the app's configuration from
 * the manifest and decodes as ARGB_8888.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideTakesTheManifestModuleAndDecodesArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication()); // Glide's default is PREFER_RGB_565
        try {
            // getDecodeFormat is called by name through ReflectionHelpers.
            assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
        } finally {
            // tearDown clears the Glide singleton, so later tests build a fresh instance.
            ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
        }
    }
}
